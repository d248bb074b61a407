package za.co.garnero.onecart.model.responseModels

/**
 * The cart lines that a shopping list of the checked name would hold; empty when the cart is.
 */
open class CheckWishlistCatResp {
    var results: List<Any> = mutableListOf()
}
