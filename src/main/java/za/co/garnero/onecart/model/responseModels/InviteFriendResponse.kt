/*
 * Carries three strings, two messages and an invite link, all empty by default.
 */
package za.co.garnero.onecart.model.responseModels

open class InviteFriendResponse {
    var orderSuccessMessage: String = ""
    var socialMessage: String = ""
    var invitelink: String = ""
}
