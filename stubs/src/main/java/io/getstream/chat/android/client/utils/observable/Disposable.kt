// Stand-in for Stream chat's Disposable (stream-chat-android-client 4.x): ends an event subscription.
package io.getstream.chat.android.client.utils.observable

fun interface Disposable {
    fun dispose()
}
