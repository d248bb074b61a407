/*
 * Contract for fetching one page of orders as a Promise typed by an Order list and a String; the
 * refresh flag defaults to false when callers omit it.
 */
package za.co.garnero.onecart.helper.orders

import za.co.garnero.onecart.helper.Promise
import za.co.garnero.onecart.model.responseModels.orders.Order

interface CurrentCompletedOrdersMediator {
    fun getOrders(page: Int, perPage: Int, refresh: Boolean = false): Promise<List<Order>, String>
}
