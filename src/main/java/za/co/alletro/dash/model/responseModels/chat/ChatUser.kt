package za.co.alletro.dash.model.responseModels.chat

/**
 * The chat identity the backend issues for the signed-in customer, with the token to connect it.
 */
open class ChatUser {
    var userID: String = ""
    var name: String = ""
    var token: String = ""
}
