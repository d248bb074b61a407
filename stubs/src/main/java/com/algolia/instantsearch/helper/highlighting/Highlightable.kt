// Stand-in for Algolia InstantSearch Android (2.x API): a record with Algolia's _highlightResult, read per attribute.
package com.algolia.instantsearch.helper.highlighting

import com.algolia.instantsearch.core.highlighting.HighlightedString
import com.algolia.search.model.Attribute
import kotlinx.serialization.json.JsonObject

interface Highlightable {

    val _highlightResult: JsonObject?

    /** The highlighted value of the attribute (a dotted path such as "vendor.name" reaches nested ones), if any. */
    fun getHighlight(key: Attribute, preTag: String = "<em>", postTag: String = "</em>"): HighlightedString? {
        var node: JsonObject? = _highlightResult
        key.raw.split('.').forEach { part -> node = node?.getObjectOrNull(part) }
        val value = node?.getPrimitiveOrNull("value")?.contentOrNull ?: return null
        return HighlightedString.of(value, preTag, postTag)
    }
}
