/*
 * Pairs an Int wishlistID, default zero, with a String mallID, default empty.
 */
package za.co.garnero.onecart.model.reqPojo

open class WishlistToCartRequest {
    var wishlistID: Int = 0
    var mallID:String=""
}
