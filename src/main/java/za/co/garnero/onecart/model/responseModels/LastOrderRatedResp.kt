/*
 * Holds a last-order result as four strings, needsToTip being text, not Boolean.
 */
package za.co.garnero.onecart.model.responseModels

open class LastOrderRatedResp {
    var message: String = ""
    var orderID: String = ""
    var needsToTip: String = ""
    var status: String = ""

}
