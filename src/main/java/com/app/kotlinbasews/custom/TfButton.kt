package com.app.kotlinbasews.custom

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import za.co.garnero.onecart.R
import za.co.garnero.onecart.helper.Functions

/**
 * Button that applies the bold or regular font from Functions, chosen by the isBold flag of the
 * TfTextView attributes; like TfTextView, the layout editor preview keeps the default typeface.
 */
class TfButton : AppCompatButton {

    private var isBold = false

    constructor(context: Context) : super(context) {
        if (!isInEditMode) {
            init()
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (!isInEditMode) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.TfTextView, 0, 0)
            try {
                isBold = a.getBoolean(R.styleable.TfTextView_isBold, false)
            } finally {
                a.recycle()
            }
            init()
        }
    }

    private fun init() {
        try {
            typeface = if (isBold) Functions.getBoldFont(context) else Functions.getRegularFont(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
