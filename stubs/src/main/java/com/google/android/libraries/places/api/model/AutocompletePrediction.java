// Stand-in for Google Places SDK 2.x AutocompletePrediction: a place id and its description, with the
// matched parts of the query styled by the CharacterStyle given.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.ArrayList;
import java.util.List;

public final class AutocompletePrediction {
    private final String placeId;
    private final String fullText;
    private final List<int[]> matched;

    /** matched: {offset, length} of each part of fullText that matched the query. */
    public AutocompletePrediction(String placeId, String fullText, List<int[]> matched) {
        this.placeId = placeId;
        this.fullText = fullText == null ? "" : fullText;
        this.matched = new ArrayList<>(matched);
    }

    public String getPlaceId() {
        return placeId;
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        SpannableString text = new SpannableString(fullText);
        if (matchStyle != null) {
            for (int[] m : matched) {
                int start = Math.max(0, Math.min(m[0], fullText.length()));
                int end = Math.max(start, Math.min(m[0] + m[1], fullText.length()));
                if (end > start) text.setSpan(CharacterStyle.wrap(matchStyle), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    @Override
    public String toString() {
        return fullText;
    }
}
