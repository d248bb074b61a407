// Stand-in for Stream chat's Result (stream-chat-android-client 4.x): the data of a call, or its error.
package io.getstream.chat.android.client.utils

import io.getstream.chat.android.client.errors.ChatError

class Result<T : Any> private constructor(private val value: T?, private val chatError: ChatError?) {

    val isSuccess: Boolean
        get() = chatError == null

    fun data(): T = value ?: throw IllegalStateException("The call failed: ${chatError?.message}")

    fun error(): ChatError = chatError ?: throw IllegalStateException("The call succeeded; it has no error")

    internal companion object {
        fun <T : Any> success(value: T): Result<T> = Result(value, null)
        fun <T : Any> failure(error: ChatError): Result<T> = Result(null, error)
    }
}
