/*
 * Holds store, mall, product and wish list category IDs; only storeID is numeric, the others are
 * strings.
 */
package za.co.garnero.onecart.model.reqPojo

open class AddtoProductWishListRequest{
    var storeID: Int = 0
    var mallID: String = ""
    var productID: String = ""
    var wishlistcatID: String = ""
}
