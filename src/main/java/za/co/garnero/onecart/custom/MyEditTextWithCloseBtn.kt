package za.co.garnero.onecart.custom

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.content.ContextCompat

/**
 * A TfEditText with a clear button at its end, shown while the field has focus and holds text;
 * tapping the button empties the field.
 */
class MyEditTextWithCloseBtn : TfEditText {

    private var clearButton: Drawable? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        clearButton = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel)?.mutate()
        clearButton?.let {
            val size = (lineHeight).coerceAtLeast(1)
            it.setBounds(0, 0, size, size)
        }
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateClearButton()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        updateClearButton()
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        updateClearButton()
    }

    private fun updateClearButton() {
        val drawables = compoundDrawablesRelative
        val end = if (hasFocus() && !text.isNullOrEmpty()) clearButton else null
        if (drawables[2] !== end) {
            setCompoundDrawablesRelative(drawables[0], drawables[1], end, drawables[3])
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val button = compoundDrawablesRelative[2]
        if (button != null && event.action == MotionEvent.ACTION_UP) {
            val onButton = if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                event.x <= paddingStart + button.bounds.width()
            } else {
                event.x >= width - paddingEnd - button.bounds.width()
            }
            if (onButton) {
                setText("")
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
