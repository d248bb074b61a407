// Stand-in plumbing for Stream chat's client (stream-chat-android-client 4.x): the REST exchange with the chat
// service (services/chat/ below the server in the system property onecart.servicesUrl) and the mapping of its
// JSON answers onto the models.
package io.getstream.chat.android.client.api

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.getstream.chat.android.client.errors.ChatError
import io.getstream.chat.android.client.errors.ChatException
import io.getstream.chat.android.client.events.ChatEvent
import io.getstream.chat.android.client.events.MessageReadEvent
import io.getstream.chat.android.client.events.NewMessageEvent
import io.getstream.chat.android.client.events.TypingStartEvent
import io.getstream.chat.android.client.events.TypingStopEvent
import io.getstream.chat.android.client.events.UnknownEvent
import io.getstream.chat.android.client.events.UserStartWatchingEvent
import io.getstream.chat.android.client.events.UserStopWatchingEvent
import io.getstream.chat.android.client.models.Attachment
import io.getstream.chat.android.client.models.Channel
import io.getstream.chat.android.client.models.ChannelUserRead
import io.getstream.chat.android.client.models.Device
import io.getstream.chat.android.client.models.Member
import io.getstream.chat.android.client.models.Message
import io.getstream.chat.android.client.models.User
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

internal class ChatApi(private val apiKey: String) {

    /** One call to the chat service; answers its JSON object or throws a ChatException with the service's message. */
    fun request(
        method: String,
        path: String,
        token: String?,
        body: JsonElement? = null,
        query: Map<String, String> = emptyMap()
    ): JsonObject {
        if (token == null) throw ChatException(ChatError("No user is connected to chat"))
        val root = System.getProperty("onecart.servicesUrl", "http://localhost:8080/")
        val params = LinkedHashMap(query)
        params["api_key"] = apiKey
        val url = URL((if (root.endsWith("/")) root else "$root/") + "services/chat/" + path + "?" +
                params.entries.joinToString("&") { encode(it.key) + "=" + encode(it.value) })
        try {
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Authorization", token)
                connection.setRequestProperty("stream-auth-type", "jwt")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = connection.responseCode
                val stream = if (code >= 400) connection.errorStream else connection.inputStream
                val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                val json = parse(text)
                if (code !in 200..299) {
                    throw ChatException(ChatError(ChatJson.str(json, "message") ?: "The chat service answered HTTP $code"))
                }
                return json
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            throw ChatException(ChatError("Could not reach the chat service: ${e.message}", e))
        }
    }

    private fun parse(text: String): JsonObject = try {
        val element = JsonParser().parse(text)
        if (element.isJsonObject) element.asJsonObject else JsonObject()
    } catch (e: RuntimeException) {
        JsonObject()
    }

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    companion object {
        private val GSON = Gson()

        fun toJson(value: Any): JsonElement = GSON.toJsonTree(value)

        /** "messaging:order-7" -> ("messaging", "order-7"), or an error for a cid without both parts. */
        fun cidParts(cid: String): Pair<String, String> {
            val parts = cid.split(":", limit = 2)
            if (parts.size != 2 || parts[0].isBlank() || parts[1].isBlank()) {
                throw ChatException(ChatError("Not a channel cid (type:id): \"$cid\""))
            }
            return parts[0] to parts[1]
        }

        /** "messaging:order-7" -> "channels/messaging/order-7/". */
        fun channelPath(cid: String): String {
            val (type, id) = cidParts(cid)
            return "channels/" + URLEncoder.encode(type, "UTF-8").replace("+", "%20") + "/" +
                    URLEncoder.encode(id, "UTF-8").replace("+", "%20") + "/"
        }
    }
}

/** The chat service's JSON as models. */
internal object ChatJson {

    private val USER_FIELDS = setOf("id", "role", "online", "created_at", "updated_at", "last_active", "devices",
            "unread_count", "total_unread_count", "unread_channels", "banned", "invisible")
    private val ISO = Regex("""(\d{4})-(\d\d)-(\d\d)T(\d\d):(\d\d):(\d\d)(?:\.(\d{1,9}))?(Z|[+-]\d\d:?\d\d)?""")

    fun user(o: JsonObject?): User {
        if (o == null) return User()
        val user = User(
            id = str(o, "id") ?: "",
            role = str(o, "role") ?: "",
            online = bool(o, "online"),
            createdAt = date(str(o, "created_at")),
            updatedAt = date(str(o, "updated_at")),
            lastActive = date(str(o, "last_active")),
            devices = objects(o, "devices").map { device(it) }.toMutableList(),
            totalUnreadCount = int(o, "total_unread_count"),
            unreadChannels = int(o, "unread_channels")
        )
        for ((key, value) in o.entrySet()) {
            if (key in USER_FIELDS || !value.isJsonPrimitive) continue
            val p = value.asJsonPrimitive
            user.extraData[key] = when {
                p.isBoolean -> p.asBoolean
                p.isNumber -> p.asDouble
                else -> p.asString
            }
        }
        return user
    }

    fun device(o: JsonObject) = Device(id = str(o, "id") ?: "", pushProvider = str(o, "push_provider") ?: "firebase")

    fun message(o: JsonObject?): Message {
        if (o == null) return Message()
        return Message(
            id = str(o, "id") ?: "",
            cid = str(o, "cid") ?: "",
            text = str(o, "text") ?: "",
            attachments = objects(o, "attachments").map {
                Attachment(type = str(it, "type"), imageUrl = str(it, "image_url"), thumbUrl = str(it, "thumb_url"),
                        title = str(it, "title"), text = str(it, "text"))
            }.toMutableList(),
            type = str(o, "type") ?: "regular",
            user = user(obj(o, "user")),
            createdAt = date(str(o, "created_at")),
            updatedAt = date(str(o, "updated_at"))
        )
    }

    fun member(o: JsonObject) = Member(
        user = user(obj(o, "user")),
        role = str(o, "role"),
        createdAt = date(str(o, "created_at")),
        updatedAt = date(str(o, "updated_at"))
    )

    fun read(o: JsonObject) = ChannelUserRead(
        user = user(obj(o, "user")),
        lastRead = date(str(o, "last_read")),
        unreadMessages = int(o, "unread_messages")
    )

    /** A ChannelState answer {channel, messages, members, read, watcher_count, watchers} as a Channel. */
    fun channel(state: JsonObject, currentUserId: String?): Channel {
        val c = obj(state, "channel") ?: JsonObject()
        val reads = objects(state, "read").map { read(it) }
        val channel = Channel(
            cid = str(c, "cid") ?: "",
            id = str(c, "id") ?: "",
            type = str(c, "type") ?: "",
            watcherCount = int(state, "watcher_count"),
            frozen = bool(c, "frozen"),
            lastMessageAt = date(str(c, "last_message_at")),
            createdAt = date(str(c, "created_at")),
            updatedAt = date(str(c, "updated_at")),
            memberCount = int(c, "member_count"),
            messages = objects(state, "messages").map { message(it) }.toMutableList(),
            members = objects(state, "members").map { member(it) }.toMutableList(),
            watchers = objects(state, "watchers").map { user(it) }.toMutableList(),
            read = reads.toMutableList(),
            unreadCount = reads.firstOrNull { it.user.id == currentUserId }?.unreadMessages
        )
        str(c, "name")?.let { channel.extraData["name"] = it }
        return channel
    }

    fun event(o: JsonObject): ChatEvent {
        val type = str(o, "type") ?: ""
        val createdAt = date(str(o, "created_at")) ?: Date()
        val cid = str(o, "cid")
        val user = obj(o, "user")?.let { user(it) }
        if (cid == null || user == null) return UnknownEvent(type, createdAt, cid, user)
        return when (type) {
            "message.new" -> NewMessageEvent(type, createdAt, cid, user, message(obj(o, "message")))
            "message.read" -> MessageReadEvent(type, createdAt, cid, user)
            "typing.start" -> TypingStartEvent(type, createdAt, cid, user)
            "typing.stop" -> TypingStopEvent(type, createdAt, cid, user)
            "user.watching.start" -> UserStartWatchingEvent(type, createdAt, cid, user)
            "user.watching.stop" -> UserStopWatchingEvent(type, createdAt, cid, user)
            else -> UnknownEvent(type, createdAt, cid, user)
        }
    }

    /** An ISO-8601 time (as the service writes them, e.g. 2024-05-01T10:15:30.123Z) as a Date. */
    fun date(text: String?): Date? {
        val m = ISO.matchEntire(text?.trim() ?: return null) ?: return null
        val g = m.groupValues
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.clear()
        calendar.set(g[1].toInt(), g[2].toInt() - 1, g[3].toInt(), g[4].toInt(), g[5].toInt(), g[6].toInt())
        calendar.set(Calendar.MILLISECOND, if (g[7].isEmpty()) 0 else g[7].padEnd(3, '0').take(3).toInt())
        var millis = calendar.timeInMillis
        val zone = g[8]
        if (zone.isNotEmpty() && zone != "Z") {
            val digits = zone.substring(1).replace(":", "")
            val offset = (digits.substring(0, 2).toInt() * 60 + digits.substring(2, 4).toInt()) * 60_000L
            millis -= if (zone[0] == '+') offset else -offset
        }
        return Date(millis)
    }

    fun str(o: JsonObject, name: String): String? {
        val value = o.get(name)
        return if (value == null || value.isJsonNull || !value.isJsonPrimitive) null else value.asString
    }

    fun int(o: JsonObject, name: String): Int = str(o, name)?.toDoubleOrNull()?.toInt() ?: 0

    private fun bool(o: JsonObject, name: String): Boolean = str(o, name) == "true"

    fun obj(o: JsonObject, name: String): JsonObject? {
        val value = o.get(name)
        return if (value != null && value.isJsonObject) value.asJsonObject else null
    }

    fun objects(o: JsonObject, name: String): List<JsonObject> {
        val value = o.get(name)
        val array = if (value != null && value.isJsonArray) value.asJsonArray else JsonArray()
        return array.filter { it.isJsonObject }.map { it.asJsonObject }
    }
}
