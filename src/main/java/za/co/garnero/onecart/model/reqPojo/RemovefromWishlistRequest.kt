/*
 * Wishlist category ID is inferred as Int here, not String as in the product variant.
 */
package za.co.garnero.onecart.model.reqPojo

class RemovefromWishlistRequest {

    var wishlistcatID = 0
}
