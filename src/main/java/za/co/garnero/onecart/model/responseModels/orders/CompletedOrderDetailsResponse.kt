/*
 * Wraps one completed order's details, which default to an empty instance, with a message that may
 * be null.
 */
package za.co.garnero.onecart.model.responseModels.orders

open class CompletedOrderDetailsResponse {

    var details: CompletedOrderDetails = CompletedOrderDetails()
    var message: String? = ""
}
