// Stand-in for Stream chat's offline RetryPolicy (stream-chat-android-offline 4.x, livedata package): decides
// whether and after how long ChatDomain tries a failed call again (attempt 1 is the first retry).
package io.getstream.chat.android.livedata.utils

import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.client.errors.ChatError
import java.io.IOException

interface RetryPolicy {
    fun shouldRetry(client: ChatClient, attempt: Int, error: ChatError): Boolean

    /** Milliseconds to wait before the retry. */
    fun retryTimeout(client: ChatClient, attempt: Int, error: ChatError): Int
}

/** Until the app sets its own: network failures are tried up to three times in all, waiting longer each time. */
internal object DefaultRetryPolicy : RetryPolicy {
    override fun shouldRetry(client: ChatClient, attempt: Int, error: ChatError) = attempt < 3 && error.cause is IOException

    override fun retryTimeout(client: ChatClient, attempt: Int, error: ChatError) = 1_000 * attempt
}
