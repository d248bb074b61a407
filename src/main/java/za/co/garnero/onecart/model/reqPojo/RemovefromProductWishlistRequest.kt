/*
 * Store ID is inferred as Int, while product and wishlist category IDs are inferred as String.
 */
package za.co.garnero.onecart.model.reqPojo

open class RemovefromProductWishlistRequest {
    var storeID=0

    var productID=""

    var wishlistcatID=""

}
