/*
 * Carries a status string and a details string, both empty by default.
 */
package za.co.garnero.onecart.model.responseModels

open class OzowResponse {
    var status: String = ""
    var details: String = ""
}
