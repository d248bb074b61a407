// Stand-in for Stream chat's ChatClient (stream-chat-android-client 4.5–4.11): builder, connecting a user with
// the token the app's backend issued, push devices and channels, over the chat service's REST API. The service
// has no websocket, so while a user is connected the client polls its events endpoint and hands the events to
// its subscribers on the main thread.
package io.getstream.chat.android.client

import android.content.Context
import com.google.gson.JsonObject
import io.getstream.chat.android.client.api.ChatApi
import io.getstream.chat.android.client.api.ChatJson
import io.getstream.chat.android.client.call.Call
import io.getstream.chat.android.client.call.ChatCall
import io.getstream.chat.android.client.call.MainThread
import io.getstream.chat.android.client.channel.ChannelClient
import io.getstream.chat.android.client.events.ChatEvent
import io.getstream.chat.android.client.logger.ChatLoggerHandler
import io.getstream.chat.android.client.models.Channel
import io.getstream.chat.android.client.models.ConnectionData
import io.getstream.chat.android.client.models.Device
import io.getstream.chat.android.client.models.User
import io.getstream.chat.android.client.models.name
import io.getstream.chat.android.client.notifications.handler.ChatNotificationHandler
import io.getstream.chat.android.client.utils.FilterObject
import io.getstream.chat.android.client.utils.observable.Disposable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class ChatClient private constructor(
    apiKey: String,
    internal val appContext: Context,
    internal val loggerHandler: ChatLoggerHandler?,
    internal val notificationHandler: ChatNotificationHandler?
) {

    internal val api = ChatApi(apiKey)

    /** Runs this client's requests one after another, so a disconnect reaches the service before a new connect. */
    internal val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "stream-chat-client").apply { isDaemon = true }
    }

    @Volatile
    internal var token: String? = null

    @Volatile
    internal var currentUser: User? = null

    /** Bumped by each connect and disconnect; a poller runs while it holds the connection it started for. */
    private val connection = AtomicInteger()
    private val listeners = CopyOnWriteArrayList<(ChatEvent) -> Unit>()

    class Builder(private val apiKey: String, private val appContext: Context) {
        private var loggerHandler: ChatLoggerHandler? = null
        private var notificationHandler: ChatNotificationHandler? = null

        fun loggerHandler(loggerHandler: ChatLoggerHandler): Builder = apply { this.loggerHandler = loggerHandler }

        fun notifications(notificationsHandler: ChatNotificationHandler): Builder =
            apply { this.notificationHandler = notificationsHandler }

        fun build(): ChatClient = ChatClient(apiKey, appContext.applicationContext ?: appContext, loggerHandler, notificationHandler)
    }

    /** Connects the user with the token issued for them; from then on the service's events reach the subscribers. */
    fun connectUser(user: User, token: String): Call<ConnectionData> = ChatCall(executor) {
        val attempt = connection.incrementAndGet()
        this.token = token
        this.currentUser = user
        val details = JsonObject()
        details.addProperty("id", user.id)
        if (user.name.isNotEmpty()) details.addProperty("name", user.name)
        val body = JsonObject()
        body.add("user_details", details)
        val answer = try {
            api.request("POST", "connect", token, body)
        } catch (e: Exception) {
            if (connection.get() == attempt) {
                this.token = null
                this.currentUser = null
            }
            throw e
        }
        val me = ChatJson.user(ChatJson.obj(answer, "me") ?: details)
        if (connection.get() == attempt) currentUser = me
        startPolling(attempt, token, latestEventSeq(token))
        ConnectionData(me, ChatJson.str(answer, "connection_id") ?: "")
    }

    /** Drops the connected user (the service marks them offline) and stops reading events. */
    fun disconnect() {
        val oldToken = token ?: return
        connection.incrementAndGet()
        token = null
        currentUser = null
        executor.execute {
            try {
                api.request("POST", "disconnect", oldToken, JsonObject())
            } catch (e: Exception) {
                // Already offline as far as this client is concerned.
            }
        }
    }

    /** The connected user's push devices. */
    val devices: Call<List<Device>>
        get() = ChatCall(executor) {
            ChatJson.objects(api.request("GET", "devices", token), "devices").map { ChatJson.device(it) }
        }

    fun addDevice(firebaseToken: String): Call<Unit> = ChatCall(executor) {
        val body = JsonObject()
        body.addProperty("id", firebaseToken)
        body.addProperty("push_provider", "firebase")
        api.request("POST", "devices", token, body)
        Unit
    }

    fun deleteDevice(deviceId: String): Call<Unit> = ChatCall(executor) {
        api.request("DELETE", "devices", token, query = mapOf("id" to deviceId))
        Unit
    }

    fun channel(cid: String): ChannelClient = ChannelClient(this, cid)

    // Used by ChatDomain and ChannelClient.

    internal fun queryChannelsNow(filter: FilterObject, limit: Int, offset: Int, messageLimit: Int, presence: Boolean): List<Channel> {
        val body = JsonObject()
        body.add("filter_conditions", ChatApi.toJson(filter.data))
        body.addProperty("limit", limit)
        body.addProperty("offset", offset)
        body.addProperty("message_limit", messageLimit)
        body.addProperty("watch", true)
        body.addProperty("state", true)
        body.addProperty("presence", presence)
        val userId = currentUser?.id
        return ChatJson.objects(api.request("POST", "channels", token, body), "channels").map { ChatJson.channel(it, userId) }
    }

    internal fun subscribe(listener: (ChatEvent) -> Unit): Disposable {
        listeners.add(listener)
        return Disposable { listeners.remove(listener) }
    }

    private fun latestEventSeq(token: String): Long = try {
        ChatJson.objects(api.request("GET", "events", token, query = mapOf("after" to "0")), "events")
            .maxOfOrNull { ChatJson.str(it, "seq")?.toLongOrNull() ?: 0L } ?: 0L
    } catch (e: Exception) {
        0L
    }

    /** Reads the events after seq while the connection lasts, and hands each to the subscribers on the main thread. */
    private fun startPolling(attempt: Int, token: String, seq: Long) {
        Thread({
            var after = seq
            while (connection.get() == attempt) {
                try {
                    val events = ChatJson.objects(api.request("GET", "events", token, query = mapOf("after" to after.toString())), "events")
                    for (json in events) {
                        after = maxOf(after, ChatJson.str(json, "seq")?.toLongOrNull() ?: after)
                        val event = ChatJson.event(json)
                        MainThread.post {
                            if (connection.get() == attempt) listeners.forEach { it(event) }
                        }
                    }
                } catch (e: Exception) {
                    // The service is unreachable for now; try again at the next poll.
                }
                try {
                    Thread.sleep(POLL_MS)
                } catch (e: InterruptedException) {
                    return@Thread
                }
            }
        }, "stream-chat-events").apply { isDaemon = true }.start()
    }

    private companion object {
        const val POLL_MS = 1_000L
    }
}
