package za.co.garnero.onecart.helper

import android.util.Log

import io.getstream.chat.android.client.logger.ChatLoggerHandler

/**
 * Takes the chat client's log lines and writes them to the device log, under the client's own tag.
 */
object FirebaseLogger : ChatLoggerHandler {

    private const val TAG = "[CHAT_CLIENT]"

    override fun logT(throwable: Throwable) {
        Log.e(TAG, throwable.message ?: "", throwable)
    }

    override fun logT(tag: Any, throwable: Throwable) {
        Log.e(TAG, "$tag: ${throwable.message ?: ""}", throwable)
    }

    override fun logI(tag: Any, message: String) {
        Log.i(TAG, "$tag: $message")
    }

    override fun logD(tag: Any, message: String) {
        Log.d(TAG, "$tag: $message")
    }

    override fun logW(tag: Any, message: String) {
        Log.w(TAG, "$tag: $message")
    }

    override fun logE(tag: Any, message: String) {
        Log.e(TAG, "$tag: $message")
    }

    override fun logE(tag: Any, message: String, throwable: Throwable) {
        Log.e(TAG, "$tag: $message", throwable)
    }
}
