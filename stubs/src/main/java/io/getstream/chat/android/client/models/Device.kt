// Stand-in for Stream chat's Device and ConnectionData models (stream-chat-android-client 4.x).
package io.getstream.chat.android.client.models

/** A push device: its id is the Firebase token. */
data class Device(var id: String = "", var pushProvider: String = "firebase")

/** What connectUser answers: the connected user (with devices and unread counts) and the connection's id. */
data class ConnectionData(val user: User, val connectionId: String)
