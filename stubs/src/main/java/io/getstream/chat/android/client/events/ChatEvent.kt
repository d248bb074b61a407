// Stand-in for Stream chat's events (stream-chat-android-client 4.x): what the chat service reports about a
// channel (read from its events endpoint while the user is connected).
package io.getstream.chat.android.client.events

import io.getstream.chat.android.client.models.Message
import io.getstream.chat.android.client.models.User
import java.util.Date

abstract class ChatEvent internal constructor(val type: String, val createdAt: Date, val cid: String?)

class UserStartWatchingEvent internal constructor(type: String, createdAt: Date, cid: String, val user: User) :
    ChatEvent(type, createdAt, cid)

class UserStopWatchingEvent internal constructor(type: String, createdAt: Date, cid: String, val user: User) :
    ChatEvent(type, createdAt, cid)

class NewMessageEvent internal constructor(type: String, createdAt: Date, cid: String, val user: User, val message: Message) :
    ChatEvent(type, createdAt, cid)

class MessageReadEvent internal constructor(type: String, createdAt: Date, cid: String, val user: User) :
    ChatEvent(type, createdAt, cid)

class TypingStartEvent internal constructor(type: String, createdAt: Date, cid: String, val user: User) :
    ChatEvent(type, createdAt, cid)

class TypingStopEvent internal constructor(type: String, createdAt: Date, cid: String, val user: User) :
    ChatEvent(type, createdAt, cid)

/** Any other event type. */
class UnknownEvent internal constructor(type: String, createdAt: Date, cid: String?, val user: User?) :
    ChatEvent(type, createdAt, cid)
