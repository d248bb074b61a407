/*
 * Shows a centred, title-less popup with a coupon's title and message and an OK button that closes
 * it. All setup runs from the constructor, so creating an instance is enough to display it. The
 * text is filled in after show(), on the dialog that is already visible.
 */
package za.co.garnero.onecart.custom.coupon

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.StrictMode
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.model.responseModels.Coupon
import za.co.garnero.onecart.ui.BaseActivity

class CouponDialog(
    val context: BaseActivity,
    private val coupon: Coupon
) : Dialog(context) {

    var scalIn: Animation? = null
    var scalOut: Animation? = null
    /**
     * Placeholder until init() replaces it with the inflated coupon layout.
     */
    var view: View = View(context)

    /**
     * Runs during construction, so the dialog is configured and shown before the constructor
     * returns.
     */
    init {
        init()
    }

    private fun init() {

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        view = LayoutInflater.from(context).inflate(R.layout.dialog_coupon_layout, null)
        setContentView(view)
        setCanceledOnTouchOutside(false)
        setCancelable(true)

        // Starts from a copy of the window's current attributes so only size and gravity change;
        // WRAP_CONTENT sizes the window to the inflated layout.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(window!!.attributes)
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.gravity = Gravity.CENTER
        // Removes the window's default background so only the layout's own drawing shows.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.attributes = layoutParams
        // Touches outside the window pass to the windows behind it, and WATCH_OUTSIDE_TOUCH also
        // reports them to this dialog as ACTION_OUTSIDE events.
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )

        // The policy applies to the calling thread and stays in place after the dialog closes.
        val policy: StrictMode.ThreadPolicy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        scalIn = AnimationUtils.loadAnimation(context, R.anim.scale_in_dialog)
        scalOut = AnimationUtils.loadAnimation(context, R.anim.scale_out_dialog)
        show()

        // The safe call skips the assignment when the id is not found in the content view.
        findViewById<TextView>(R.id.txtCouponTitle)?.text = coupon.couponTitle
        findViewById<TextView>(R.id.txtCouponDescription)?.text = coupon.couponMessage

        findViewById<TextView>(R.id.txt_ok)?.setOnClickListener {
            dismiss()
        }
    }

}
