// Stand-in for Algolia InstantSearch Android (2.x API): a highlighted text as plain and highlighted tokens.
package com.algolia.instantsearch.core.highlighting

data class HighlightToken(val content: String, val highlighted: Boolean)

data class HighlightedString(val original: String, val tokens: List<HighlightToken>) {

    val highlightedTokens: List<String>
        get() = tokens.filter { it.highlighted }.map { it.content }

    companion object {
        /** Splits a highlighted value such as "<em>ba</em>nana" at its tags; an unclosed tag runs to the end. */
        fun of(markup: String, preTag: String = "<em>", postTag: String = "</em>"): HighlightedString {
            val tokens = mutableListOf<HighlightToken>()
            var index = 0
            while (index < markup.length) {
                val start = markup.indexOf(preTag, index)
                if (start < 0) {
                    tokens += HighlightToken(markup.substring(index), false)
                    break
                }
                if (start > index) tokens += HighlightToken(markup.substring(index, start), false)
                val contentStart = start + preTag.length
                val end = markup.indexOf(postTag, contentStart).let { if (it < 0) markup.length else it }
                if (end > contentStart) tokens += HighlightToken(markup.substring(contentStart, end), true)
                index = if (end >= markup.length) markup.length else end + postTag.length
            }
            return HighlightedString(tokens.joinToString("") { it.content }, tokens)
        }
    }
}
