/*
 * Holds an order's identifier and net amount, both zero until set.
 */
package za.co.garnero.onecart.model.responseModels

open class CreateOrderResponse {
    var netAmount: Double = 0.0
    var orderID: Int = 0
}
