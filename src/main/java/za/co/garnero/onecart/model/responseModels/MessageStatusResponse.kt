/*
 * Carries a message and a status string, both empty by default.
 */
package za.co.garnero.onecart.model.responseModels

open class MessageStatusResponse {
    var message: String = ""
    var status: String = ""

}
