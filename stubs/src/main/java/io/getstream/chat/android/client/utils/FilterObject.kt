// Stand-in for Stream chat's FilterObject (stream-chat-android-client 4.x): a query filter, sent as Stream's
// filter_conditions JSON (built by models.Filters).
package io.getstream.chat.android.client.utils

class FilterObject internal constructor(internal val data: Map<String, Any>)
