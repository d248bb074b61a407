/*
 * Holds one wish list category ID as a string, which is empty by default.
 */
package za.co.garnero.onecart.model.reqPojo

open class GetWishListRequest {
    var wishlistcatID: String = ""
}
