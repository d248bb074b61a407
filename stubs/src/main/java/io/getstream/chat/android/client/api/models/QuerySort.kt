// Stand-in for Stream chat's QuerySort (stream-chat-android-client 4.x). The app only passes an empty sort,
// which leaves the service's default order (channels: last message first).
package io.getstream.chat.android.client.api.models

class QuerySort<T : Any>
