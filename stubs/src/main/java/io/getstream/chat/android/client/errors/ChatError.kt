// Stand-in for Stream chat's ChatError (stream-chat-android-client 4.x): what a failed call reports.
package io.getstream.chat.android.client.errors

open class ChatError(
    val message: String? = null,
    val cause: Throwable? = null
)

/** Carries a ChatError out of the stand-in's network and parsing code. */
internal class ChatException(val error: ChatError) : Exception(error.message, error.cause)
