/*
 * Holds one coupon code string, which stays empty until the caller sets it.
 */
package za.co.garnero.onecart.model.reqPojo

open class CouponReq {
    var couponCode: String = ""
}
