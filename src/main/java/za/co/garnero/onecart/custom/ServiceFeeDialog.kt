/*
 * Builds, configures and shows a centred popup carrying the given fee message as soon as it is
 * constructed, so callers only need to create it. The constructor inflates the layout, makes the
 * window wrap its content over a transparent background, loads the scale animations, fills in the
 * text and shows the dialog. Closing then takes one of two routes. Cancelling (the close button or
 * back) plays the scale-out animation, whose end listener dismisses. An outside touch or a tap on
 * the layout container dismisses at once.
 */
package za.co.garnero.onecart.custom

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.StrictMode
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import za.co.garnero.onecart.R
import za.co.garnero.onecart.ui.BaseActivity

class ServiceFeeDialog(val activity: BaseActivity, val serviceFeeMessage: String) :
    Dialog(activity) {

    var scalIn: Animation? = null
    var scalOut: Animation? = null
    var view: View = View(activity)

    init {
        init()
    }

    private fun init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val inflater = LayoutInflater.from(activity)
        view = inflater.inflate(R.layout.dialog_service_fee, null)
        setContentView(view)

        setCanceledOnTouchOutside(true)
        setCancelable(true)

        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(window!!.attributes)
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.attributes = lp
        // Together with FLAG_WATCH_OUTSIDE_TOUCH below, touches outside the dialog pass through to
        // the windows behind it, and the dialog receives a single ACTION_OUTSIDE event, handled in
        // onTouchEvent.
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )
        val thread = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(thread)
        scalIn = AnimationUtils.loadAnimation(activity, R.anim.scale_in_dialog)
        scalOut =
            AnimationUtils.loadAnimation(activity, R.anim.scale_out_dialog)

        findViewById<TfTextView>(R.id.txtInfo).text = serviceFeeMessage

        // Shown here, before the listeners below are attached, so the dialog is already visible
        // when the constructor returns.
        show()


        // Cancelling only starts the scale-out animation; the actual dismiss happens in the
        // animation's end listener.
        setOnCancelListener {
            view.startAnimation(scalOut)
        }
        scalOut!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                dismiss()
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })

        // onBackPressed cancels the dialog because it is cancelable, so the close button takes the
        // animated cancel path.
        findViewById<TfTextView>(R.id.txtServiceFeeClose_Order).setOnClickListener {
            onBackPressed()
        }

        // Tapping the container dismisses immediately, with no animation.
        findViewById<LinearLayout>(R.id.llServiceFee).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Overrides without calling super, so outside touches are handled only here, and every other
     * event returns false.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            view.startAnimation(scalOut)
            dismiss()
            return true
        }
        return false
    }
}
