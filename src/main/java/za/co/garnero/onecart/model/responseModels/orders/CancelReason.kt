/*
 * Holds one cancellation reason, an identifier and its text, both defaulting to empty strings.
 */
package za.co.garnero.onecart.model.responseModels.orders

open class CancelReason {

    var reasonID: String = ""
    var reason: String = ""
}
