/*
 * Gives a text view either a bold or a regular custom typeface from the Functions helpers, picked
 * from an XML boolean or later through setBold. Font work is skipped in the layout editor preview.
 */
package za.co.garnero.onecart.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.helper.Functions

class TfTextView : AppCompatTextView {

    private var isBold = false
    private var ctx: Context? = null

    constructor(context: Context) : super(context) {
        // In the layout editor preview nothing runs, so ctx stays null and the default typeface
        // stays.
        if (!isInEditMode) {
            ctx = context
            // Custom font
            init()
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (!isInEditMode) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.TfTextView, 0, 0)
            try {
                // Index 0 is the first attribute of the TfTextView styleable; when it is absent,
                // false selects the regular font.
                isBold = a.getBoolean(0, false)
            } finally {
                a.recycle()
            }

            ctx = context
            // Custom font
            init()
        }
    }

    /**
     * Unlike init, this has no try/catch, so a font-loading exception reaches the caller; with ctx
     * null the typeface becomes null.
     */
    fun setBold(isBold: Boolean) {
        this.isBold = isBold
        if (isBold) {// Custom font
            typeface = if(ctx!=null){Functions.getBoldFont(ctx!!)}else{null}
        } else {// Custom font
            typeface = if(ctx!=null){Functions.getRegularFont(ctx!!)}else{null}
        }
    }

    private fun init() {
        try {
            if (isBold) {// Custom font
                typeface = if(ctx!=null){Functions.getBoldFont(ctx!!)}else{null}
            } else {// Custom font
                typeface = if(ctx!=null){Functions.getRegularFont(ctx!!)}else{null}
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
