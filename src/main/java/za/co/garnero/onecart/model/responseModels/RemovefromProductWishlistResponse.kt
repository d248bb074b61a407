/*
 * A message and status pair, each starting as an empty string.
 */
package za.co.garnero.onecart.model.responseModels

class RemovefromProductWishlistResponse {
    var message: String = ""
    var status: String = ""
}
