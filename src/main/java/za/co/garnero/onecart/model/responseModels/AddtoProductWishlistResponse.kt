/*
 * Mutable message and status reply; both fields start as empty strings.
 */
package za.co.garnero.onecart.model.responseModels

open class AddtoProductWishlistResponse {

    var message: String = ""

    var status: String = ""

}
