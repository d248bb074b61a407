/*
 * Stores the text of the watched field in currText on each onTextChanged and compares each new
 * value with the one seen before; the other two callbacks do nothing.
 */
package za.co.garnero.onecart.fragments

import android.text.Editable
import android.text.TextWatcher

internal class CategoryTextWatcher : TextWatcher {
    private var currText: String? = null

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The comparison is skipped on the first call, while currText is still null.
        if (currText != null && currText != s.toString()) {
            val vIsUpdated: Boolean = s.toString().startsWith("Categories (")
        }
        currText = s.toString()
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
