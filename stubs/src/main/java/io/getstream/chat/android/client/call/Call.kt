// Stand-in for Stream chat's Call (stream-chat-android-client 4.x): a request run off the main thread by
// enqueue, its Result handed to the callback on the main thread; execute runs it on the calling thread.
package io.getstream.chat.android.client.call

import android.os.Handler
import android.os.Looper
import io.getstream.chat.android.client.errors.ChatError
import io.getstream.chat.android.client.errors.ChatException
import io.getstream.chat.android.client.utils.Result
import java.util.concurrent.Executor

interface Call<T : Any> {

    fun execute(): Result<T>

    fun enqueue(callback: Callback<T>)

    fun enqueue()

    fun interface Callback<T : Any> {
        fun onResult(result: Result<T>)
    }
}

/** Runs work on the executor given; work answers the data or throws (a ChatException for a reported error). */
internal class ChatCall<T : Any>(private val executor: Executor, private val work: () -> T) : Call<T> {

    override fun execute(): Result<T> = try {
        Result.success(work())
    } catch (e: ChatException) {
        Result.failure(e.error)
    } catch (e: Exception) {
        Result.failure(ChatError(e.message ?: e.toString(), e))
    }

    override fun enqueue(callback: Call.Callback<T>) {
        executor.execute {
            val result = execute()
            MainThread.post { callback.onResult(result) }
        }
    }

    override fun enqueue() {
        executor.execute { execute() }
    }
}

internal object MainThread {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun post(action: () -> Unit) {
        handler.post(action)
    }

    fun postDelayed(delayMs: Long, action: () -> Unit) {
        handler.postDelayed(action, delayMs)
    }
}
