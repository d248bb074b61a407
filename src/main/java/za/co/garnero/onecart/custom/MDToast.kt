package za.co.garnero.onecart.custom

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import za.co.garnero.onecart.R

/**
 * A toast whose look follows its type: a coloured dot (blue info, green success, yellow warning,
 * red error) in front of the message on a rounded white card. The type comes before the duration
 * in makeText, and the durations are Toast's own.
 */
class MDToast(context: Context) : Toast(context) {

    var type: Int = TYPE_INFO
        private set

    companion object {
        const val TYPE_INFO = 0
        const val TYPE_SUCCESS = 1
        const val TYPE_WARNING = 2
        const val TYPE_ERROR = 3

        const val LENGTH_SHORT = Toast.LENGTH_SHORT
        const val LENGTH_LONG = Toast.LENGTH_LONG

        /**
         * Builds the toast without showing it. A null message shows as an empty toast; a duration
         * other than LENGTH_LONG is short.
         */
        fun makeText(context: Context, message: String?, type: Int = TYPE_INFO, duration: Int = LENGTH_SHORT): MDToast {
            val toast = MDToast(context)
            toast.type = type
            toast.duration = if (duration == LENGTH_LONG) LENGTH_LONG else LENGTH_SHORT

            val density = context.resources.displayMetrics.density
            fun dp(value: Int) = (value * density).toInt()

            val layout = LinearLayout(context)
            layout.orientation = LinearLayout.HORIZONTAL
            layout.gravity = Gravity.CENTER_VERTICAL
            layout.setPadding(dp(16), dp(12), dp(16), dp(12))
            layout.background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(24).toFloat()
                setStroke(dp(1), dotColor(context, type))
            }

            val dot = ImageView(context)
            dot.setImageDrawable(
                when (type) {
                    TYPE_SUCCESS -> ContextCompat.getDrawable(context, R.drawable.custom_toast_success_background)
                    TYPE_ERROR -> ContextCompat.getDrawable(context, R.drawable.custom_toast_error_background)
                    else -> GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(dotColor(context, type))
                        setSize(dp(10), dp(10))
                    }
                }
            )
            layout.addView(dot, LinearLayout.LayoutParams(dp(10), dp(10)).apply { marginEnd = dp(10) })

            val text = TextView(context)
            text.id = android.R.id.message
            text.text = message ?: ""
            text.setTextColor(ContextCompat.getColor(context, R.color.black))
            layout.addView(text, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            @Suppress("DEPRECATION")
            toast.view = layout
            toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, dp(64))
            return toast
        }

        private fun dotColor(context: Context, type: Int): Int = ContextCompat.getColor(
            context,
            when (type) {
                TYPE_SUCCESS -> R.color.green
                TYPE_WARNING -> R.color.yellow
                TYPE_ERROR -> R.color.dark_red
                else -> R.color.lightBlue
            }
        )
    }
}
