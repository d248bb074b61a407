/*
 * Immutable message and status pair; both must be passed, as neither has a default.
 */
package za.co.garnero.onecart.model.responseModels

data class AddtoWishlistResponse(

    val message   : String,
    val status    : String

)
