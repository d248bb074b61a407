/*
 * Pairs an optional message with an optional ChatUser; both default to null.
 */
package za.co.garnero.onecart.model.responseModels.chat

import za.co.alletro.dash.model.responseModels.chat.ChatUser

class ChatUserResponse(var message: String? = null, var details: ChatUser? = null)
