/*
 * Name and phone default to empty strings, while imageURL stays null unless set.
 */
package za.co.garnero.onecart.model.reqPojo

open class UpdateProfileRequest {
    var fname: String = ""
    var sname: String = ""
    var phone: String = ""
    var imageURL: String?= null
}
