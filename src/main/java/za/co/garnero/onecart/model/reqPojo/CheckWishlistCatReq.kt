package za.co.garnero.onecart.model.reqPojo

/**
 * The shopping-list name to check, typed in the cart.
 */
open class CheckWishlistCatReq(var categoryName: String = "")
