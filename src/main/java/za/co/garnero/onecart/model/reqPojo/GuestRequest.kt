/*
 * Mutable request body carrying device details and an optional previous guest session.
 */
package za.co.garnero.onecart.model.reqPojo

open class GuestRequest {

    /**
     * Null rather than empty when there is no earlier guest session.
     */
    var previousGuestSession: String? = null

    var deviceName: String = ""

    var deviceOS: String = ""

    var deviceToken: String = ""

    var deviceAppVersion: String = ""
}
