/*
 * Holds an order ID and a mutable list of current vendor orders.
 */
package za.co.garnero.onecart.model.responseModels

open class GetCustomerLastOrderIDResponse {
    var ID : Long = 0
    var all_current_orders : MutableList<VendorOrder> = mutableListOf()
}
