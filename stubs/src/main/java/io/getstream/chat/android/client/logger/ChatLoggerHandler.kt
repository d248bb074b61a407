// Stand-in for Stream chat's ChatLoggerHandler (stream-chat-android-client 4.x): the app's logger plugs in here.
// The client's log level is left at its default (nothing), so the client hands it no lines.
package io.getstream.chat.android.client.logger

interface ChatLoggerHandler {
    fun logT(throwable: Throwable) {}
    fun logT(tag: Any, throwable: Throwable) {}
    fun logI(tag: Any, message: String) {}
    fun logD(tag: Any, message: String) {}
    fun logW(tag: Any, message: String) {}
    fun logE(tag: Any, message: String) {}
    fun logE(tag: Any, message: String, throwable: Throwable) {}
}
