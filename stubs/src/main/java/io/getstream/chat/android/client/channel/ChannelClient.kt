// Stand-in for Stream chat's ChannelClient (stream-chat-android-client 4.x): one channel's calls (members, typing,
// read state, watching, messages) and its events, against the chat service.
package io.getstream.chat.android.client.channel

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.client.api.ChatApi
import io.getstream.chat.android.client.api.ChatJson
import io.getstream.chat.android.client.api.models.QuerySort
import io.getstream.chat.android.client.call.Call
import io.getstream.chat.android.client.call.ChatCall
import io.getstream.chat.android.client.events.ChatEvent
import io.getstream.chat.android.client.models.Channel
import io.getstream.chat.android.client.models.Member
import io.getstream.chat.android.client.models.Message
import io.getstream.chat.android.client.utils.FilterObject
import io.getstream.chat.android.client.utils.observable.Disposable
import java.util.UUID

class ChannelClient internal constructor(private val client: ChatClient, private val cid: String) {

    /** The channel's members that match the filter (the service filters on id and name). */
    fun queryMembers(offset: Int, limit: Int, filter: FilterObject, sort: QuerySort<Member>): Call<List<Member>> =
        ChatCall(client.executor) {
            val (type, id) = ChatApi.cidParts(cid)
            val payload = JsonObject()
            payload.addProperty("type", type)
            payload.addProperty("id", id)
            payload.add("filter_conditions", ChatApi.toJson(filter.data))
            payload.addProperty("limit", limit)
            payload.addProperty("offset", offset)
            val answer = client.api.request("GET", "members", client.token, query = mapOf("payload" to payload.toString()))
            ChatJson.objects(answer, "members").map { ChatJson.member(it) }
        }

    /** Tells the channel the user is typing. */
    fun keystroke(): Call<ChatEvent> = sendEvent("typing.start")

    /** Tells the channel the user stopped typing. */
    fun stopTyping(): Call<ChatEvent> = sendEvent("typing.stop")

    /** Marks everything in the channel read for the user. */
    fun markRead(): Call<Unit> = ChatCall(client.executor) {
        client.api.request("POST", ChatApi.channelPath(cid) + "read", client.token, JsonObject())
        Unit
    }

    /** Hands this channel's events to the listener, on the main thread, while the user is connected. */
    fun subscribe(listener: (ChatEvent) -> Unit): Disposable = client.subscribe { event ->
        if (event.cid == cid) listener(event)
    }

    private fun sendEvent(type: String): Call<ChatEvent> = ChatCall(client.executor) {
        val event = JsonObject()
        event.addProperty("type", type)
        val body = JsonObject()
        body.add("event", event)
        val answer = client.api.request("POST", ChatApi.channelPath(cid) + "event", client.token, body)
        ChatJson.event(ChatJson.obj(answer, "event") ?: JsonObject())
    }

    // Used by ChatDomain, on its own threads.

    /** Gets the channel's state with its last messages and starts watching it. */
    internal fun watchNow(messageLimit: Int): Channel {
        val messages = JsonObject()
        messages.addProperty("limit", messageLimit)
        val body = JsonObject()
        body.add("data", JsonObject())
        body.addProperty("watch", true)
        body.addProperty("state", true)
        body.add("messages", messages)
        return ChatJson.channel(client.api.request("POST", ChatApi.channelPath(cid) + "query", client.token, body), client.currentUser?.id)
    }

    /** Sends a message (its text and image attachments); answers the message as stored. */
    internal fun sendMessageNow(message: Message): Message {
        val sent = JsonObject()
        sent.addProperty("id", message.id.ifBlank { (client.currentUser?.id ?: "user") + "-" + UUID.randomUUID() })
        sent.addProperty("text", message.text)
        val attachments = JsonArray()
        for (a in message.attachments) {
            val attachment = JsonObject()
            attachment.addProperty("type", a.type ?: "image")
            a.imageUrl?.let { attachment.addProperty("image_url", it) }
            a.thumbUrl?.let { attachment.addProperty("thumb_url", it) }
            a.title?.let { attachment.addProperty("title", it) }
            a.text?.let { attachment.addProperty("text", it) }
            attachments.add(attachment)
        }
        sent.add("attachments", attachments)
        val body = JsonObject()
        body.add("message", sent)
        val answer = client.api.request("POST", ChatApi.channelPath(cid) + "message", client.token, body)
        return ChatJson.message(ChatJson.obj(answer, "message"))
    }
}
