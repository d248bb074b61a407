/*
 * Carries only a mallID, kept as a String that defaults to empty.
 */
package za.co.garnero.onecart.model.reqPojo

open class WishlistOnlyProductIDReq {
    var mallID: String = ""
}
