package za.co.garnero.onecart.custom

import android.content.Context
import android.text.Editable
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

import za.co.garnero.onecart.helper.Functions

/**
 * Applies the regular font in the code constructors; the layout editor preview keeps the default
 * typeface.
 */
open class TfEditText : AppCompatEditText {

    private var _ctx: Context? = null

    constructor(context: Context) : super(context) {
        if (!isInEditMode) {
            _ctx = context
            init()
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (!isInEditMode) {
            _ctx = context
            init()
        }
    }

    /**
     * Never null, so callers read the text without a null check; an empty text stands in for the
     * moment during construction when the view has none yet.
     */
    override fun getText(): Editable = super.getText() ?: Editable.Factory.getInstance().newEditable("")

    private fun init() {
        // Any failure to load the font is printed and ignored, leaving the default typeface.
        try {
            val tf = _ctx?.let { Functions.getRegularFont(it) }
            typeface = tf
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
