/*
 * Holds the old, new and confirmation passwords as strings, all empty by default.
 */
package za.co.garnero.onecart.model.reqPojo

open class ChangePasswordRequest {
    var confirmpassword: String = ""
    var oldpassword: String = ""
    var password: String = ""
}
