/*
 * Wraps a list of completed orders, empty by default, with a message string.
 */
package za.co.garnero.onecart.model.responseModels.orders

open class CompletedOrdersResponse {

    var details: List<CompletedOrder> = arrayListOf()
    var message: String = ""
}
