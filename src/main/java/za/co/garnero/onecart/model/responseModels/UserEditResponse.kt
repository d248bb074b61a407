/*
 * Holds a user's editable names and phone, and imageURL stays null until set.
 */
package za.co.garnero.onecart.model.responseModels

open class UserEditResponse {
    var fname: String = ""
    var sname: String = ""
    var phone: String = ""
    var imageURL: String? = null
}
