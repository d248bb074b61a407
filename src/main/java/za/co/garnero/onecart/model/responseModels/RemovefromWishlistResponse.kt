/*
 * Carries a message and a status, both defaulting to empty strings.
 */
package za.co.garnero.onecart.model.responseModels

class RemovefromWishlistResponse {
    var message: String = ""
    var status: String = ""
}
