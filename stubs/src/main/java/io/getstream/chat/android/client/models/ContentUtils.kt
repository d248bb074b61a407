// Stand-in for Stream chat's ContentUtils (stream-chat-android-client 4.x), as the app calls it:
// ContentUtils.getName(channel).
package io.getstream.chat.android.client.models

object ContentUtils {

    /** The channel's name; else its members' names; else its id. */
    @JvmStatic
    fun getName(channel: Channel): String {
        val name = channel.extraData["name"] as? String
        if (!name.isNullOrBlank()) return name
        val members = channel.members.map { it.user.name }.filter { it.isNotBlank() }
        return if (members.isNotEmpty()) members.joinToString(", ") else channel.id
    }
}
