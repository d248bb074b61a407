// Stand-in for Stream chat's User model and its name extension (stream-chat-android-client 4.x).
package io.getstream.chat.android.client.models

import java.util.Date

data class User(
    var id: String = "",
    var role: String = "",
    var online: Boolean = false,
    var createdAt: Date? = null,
    var updatedAt: Date? = null,
    var lastActive: Date? = null,
    var devices: List<Device> = mutableListOf(),
    var totalUnreadCount: Int = 0,
    var unreadChannels: Int = 0,
    var extraData: MutableMap<String, Any> = mutableMapOf()
)

/** The user's name, kept in extraData["name"] as Stream does. */
var User.name: String
    get() = extraData["name"] as? String ?: ""
    set(value) {
        extraData["name"] = value
    }
