// Stand-in for Stream chat's push notification handler and its config (stream-chat-android-client 4.x).
// The app's own FirebaseMessagingService shows pushes, so the handler only has to be there to extend.
package io.getstream.chat.android.client.notifications.handler

import android.content.Context

data class NotificationConfig(
    val firebaseMessageIdKey: String = "message_id",
    val firebaseChannelIdKey: String = "channel_id",
    val firebaseChannelTypeKey: String = "channel_type"
)

open class ChatNotificationHandler(context: Context, config: NotificationConfig = NotificationConfig())
