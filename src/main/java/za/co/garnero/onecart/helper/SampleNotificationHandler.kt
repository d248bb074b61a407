package za.co.garnero.onecart.helper

import android.content.Context

import io.getstream.chat.android.client.notifications.handler.ChatNotificationHandler
import io.getstream.chat.android.client.notifications.handler.NotificationConfig

/**
 * The chat client's push handler, reading chat pushes with the Firebase message keys of the given
 * config.
 */
class SampleNotificationHandler(context: Context, notificationConfig: NotificationConfig) :
    ChatNotificationHandler(context, notificationConfig)
