// Stand-in for Stream chat's Message and Attachment models (stream-chat-android-client 4.x).
package io.getstream.chat.android.client.models

import java.util.Date

data class Message(
    var id: String = "",
    var cid: String = "",
    var text: String = "",
    var attachments: MutableList<Attachment> = mutableListOf(),
    var type: String = "",
    var user: User = User(),
    var createdAt: Date? = null,
    var updatedAt: Date? = null,
    var extraData: MutableMap<String, Any> = mutableMapOf()
)

data class Attachment(
    var type: String? = null,
    var imageUrl: String? = null,
    var thumbUrl: String? = null,
    var title: String? = null,
    var text: String? = null,
    var extraData: MutableMap<String, Any> = mutableMapOf()
)
