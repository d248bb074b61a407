// Stand-in for Algolia InstantSearch Android (2.x API): a HighlightedString as text with its highlights spanned.
package com.algolia.instantsearch.helper.android.highlighting

import android.graphics.Typeface
import android.text.ParcelableSpan
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.CharacterStyle
import android.text.style.StyleSpan
import com.algolia.instantsearch.core.highlighting.HighlightedString

fun HighlightedString.toSpannedString(span: ParcelableSpan = StyleSpan(Typeface.BOLD)): SpannedString {
    val builder = SpannableStringBuilder()
    tokens.forEach { token ->
        val start = builder.length
        builder.append(token.content)
        if (token.highlighted && token.content.isNotEmpty()) {
            val what: Any = if (span is CharacterStyle) CharacterStyle.wrap(span) else span
            builder.setSpan(what, start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
    return SpannedString(builder)
}
