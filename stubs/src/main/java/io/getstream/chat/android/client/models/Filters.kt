// Stand-in for Stream chat's Filters (stream-chat-android-client 4.x): builds Stream filter conditions.
package io.getstream.chat.android.client.models

import io.getstream.chat.android.client.utils.FilterObject

object Filters {

    fun and(vararg filters: FilterObject): FilterObject = FilterObject(mapOf("\$and" to filters.map { it.data }))

    fun `in`(fieldName: String, values: List<Any>): FilterObject = FilterObject(mapOf(fieldName to mapOf("\$in" to values)))

    fun nin(fieldName: String, values: List<Any>): FilterObject = FilterObject(mapOf(fieldName to mapOf("\$nin" to values)))
}
