/*
 * Holds a user's profile and savings figures as mutable properties.
 */
package za.co.garnero.onecart.model.responseModels

open class UserResponse {
    var fname: String = ""
    var sname: String = ""
    var customerID: Int = 0
    /**
     * It is nullable but starts as empty, so null appears only if assigned.
     */
    var email: String? = ""
    var phone: String = ""
    var imageURL: String? = null
    /**
     * Starts as an all-zero time string, not empty.
     */
    var timeSaved : String? = "00:00:00"
    var distanceSaved : Double = 0.0
    var deviceAppVersion : String? = ""
}
