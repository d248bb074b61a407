// Stand-in for Stream chat's channel models (stream-chat-android-client 4.x): Channel, Member, ChannelUserRead
// and the typing state. The channel's name is extraData["name"], as Stream keeps it.
package io.getstream.chat.android.client.models

import java.util.Date

data class Channel(
    var cid: String = "",
    var id: String = "",
    var type: String = "",
    var watcherCount: Int = 0,
    var frozen: Boolean = false,
    var lastMessageAt: Date? = null,
    var createdAt: Date? = null,
    var updatedAt: Date? = null,
    var memberCount: Int = 0,
    var messages: List<Message> = mutableListOf(),
    var members: List<Member> = mutableListOf(),
    var watchers: List<User> = mutableListOf(),
    var read: List<ChannelUserRead> = mutableListOf(),
    var unreadCount: Int? = null,
    var extraData: MutableMap<String, Any> = mutableMapOf()
)

data class Member(
    var user: User = User(),
    var role: String? = null,
    var createdAt: Date? = null,
    var updatedAt: Date? = null
)

/** Up to when a member has read the channel, and how many messages they have not read. */
data class ChannelUserRead(
    var user: User = User(),
    var lastRead: Date? = null,
    var unreadMessages: Int = 0
)

/** Who is typing in a channel now (other than the connected user). */
data class TypingEvent(val channelId: String, val users: List<User>)
