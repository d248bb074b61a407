/*
 * Mutable holder for a customer's contact, device and referral details; every property starts as
 * an empty string or zero, so a no-argument instance is fully initialised.
 */
package za.co.garnero.onecart.model.responseModels

open class ContactDetail {
    var altEmail: String = ""
    var altPhone: String = ""
    var device_app_version: String = ""
    var device_name: String = ""
    var device_os: String = ""
    var device_token: String = ""
    var completedorderID: Int = 0
    var email: String = ""
    var fname: String = ""
    var guide_status: String = ""
    var ownRefCode: String = ""
    var phone: String = ""
    var sname: String = ""
    var usedRefCode: String = ""

    var coupon_code: String = ""
    var textbefore: String = ""
    var fbshare: String = ""
    var ref_link: String = ""
    /**
     * distance_saved alone is nullable, so readers must handle null here.
     */
    var distance_saved: String? = ""
    var time_saved: String = ""
}
