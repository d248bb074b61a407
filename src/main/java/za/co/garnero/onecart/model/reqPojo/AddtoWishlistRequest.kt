/*
 * Holds a single category name, which stays empty until the caller sets it.
 */
package za.co.garnero.onecart.model.reqPojo

open class AddtoWishlistRequest{
    var categoryName: String = ""
}
