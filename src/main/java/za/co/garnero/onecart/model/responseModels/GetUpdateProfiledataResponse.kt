/*
 * Holds a user's profile as mutable strings that each start empty: names, contact details,
 * referral codes, image URLs, and saved distance and time kept as text.
 */
package za.co.garnero.onecart.model.responseModels

open class GetUpdateProfiledataResponse {


    var altEmail: String = ""
    var altPhone: String = ""
    var email: String = ""
    var fname: String = ""
    var guide_status: String = ""
    var ownRefCode: String = ""

    var phone: String = ""

    var sname: String = ""
    var usedRefCode: String = ""
    var image_url: String = ""
    var distance_saved: String = ""
    var time_saved: String = ""
    var mobile_image_url: String = ""
}
