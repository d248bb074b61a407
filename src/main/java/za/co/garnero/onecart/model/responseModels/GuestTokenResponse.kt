/*
 * Carries a single guest token string that stays empty until set.
 */
package za.co.garnero.onecart.model.responseModels

open class GuestTokenResponse {
    var guestToken: String = ""
}
