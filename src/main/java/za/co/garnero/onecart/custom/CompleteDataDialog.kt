/*
 * Builds and immediately shows a full-screen, untitled dialog with the money breakdown of one
 * order: order id, service and delivery fees, total, optional food-forward and tip amounts, and
 * delivery date. All setup runs from the constructor, so creating an instance is enough to display
 * it. Data comes from the completed-order response when it is non-null, otherwise from the
 * customer order record; if both are null, the inflated layout keeps its own texts. Closing either
 * runs the scale-out animation, whose end listener calls dismiss(), or dismisses at once.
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
import android.widget.RelativeLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Locale
import za.co.garnero.onecart.R
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.model.responseModels.GetCustomerOrderDetailsResponse
import za.co.garnero.onecart.model.responseModels.orders.CompletedOrderDetailsResponse
import za.co.garnero.onecart.ui.BaseActivity

/**
 * completedOrderDetailsResponse takes precedence: customerOrdersList is read only when the first
 * argument is null.
 */
class CompleteDataDialog(private val activity: BaseActivity, private val completedOrderDetailsResponse: CompletedOrderDetailsResponse?, private val customerOrdersList: GetCustomerOrderDetailsResponse?) : Dialog(activity) {

    var scalIn: Animation? = null
    var scalOut: Animation? = null
    /**
     * Placeholder until init() replaces it with the inflated layout; the scale-out animation runs
     * on this view.
     */
    var view: View = View(activity)

    init {
        init()
    }

    private fun init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        view = LayoutInflater.from(activity).inflate(R.layout.dialog_complete_data, null)
        setContentView(view)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val lp = WindowManager.LayoutParams()
        // Starts from the current window attributes so that only size and gravity change.
        lp.copyFrom(window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.attributes = lp
        // NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it.
        // WATCH_OUTSIDE_TOUCH still delivers an ACTION_OUTSIDE event for them, which onTouchEvent
        // handles.
        window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window!!.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)

        scalIn = AnimationUtils.loadAnimation(activity, R.anim.scale_in_dialog)
        scalOut = AnimationUtils.loadAnimation(activity, R.anim.scale_out_dialog)
        show()

        // Cancelling (back key, close button or outside touch while cancelable) starts the
        // scale-out on the content view.
        setOnCancelListener {
            view.startAnimation(scalOut)


        }
        scalOut!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            // Ends every scale-out started by the cancel listener or onTouchEvent with a dismiss.
            override fun onAnimationEnd(animation: Animation) {
                dismiss()


            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })


        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        show()

        // The quoted 'Z' is matched as literal text, not as a zone, so the time is read in the
        // device's default zone. For example, "...T14:30:00Z" is shown as "... 14:30", with the
        // seconds dropped.
        val dbFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
        val deliveryFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)

        if (completedOrderDetailsResponse != null) {

            // txtDisCount is not set in this branch, so it keeps the layout's text.
            findViewById<TfTextView>(R.id.txtOrderId1_details).text = completedOrderDetailsResponse.details.orderID
            findViewById<TextView>(R.id.txtServiceFee).text = "R" + Functions.formatNumber(completedOrderDetailsResponse.details.serviceFee)
            findViewById<TextView>(R.id.txtDeliveryFee).text = "R" + Functions.formatNumber(completedOrderDetailsResponse.details.deliveryFee)
            findViewById<TextView>(R.id.txtTotalAmount).text = "R" + Functions.formatNumber(completedOrderDetailsResponse.details.total)


            // Only an exact 0.0 hides the row; any other value, including a negative one, is
            // shown.
            if (completedOrderDetailsResponse.details.food_forward == 0.0) {
                findViewById<RelativeLayout>(R.id.foodForwardLayout).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.foodForwardAmount).text = "R" + Functions.formatNumber(completedOrderDetailsResponse.details.food_forward)
            }

            if (completedOrderDetailsResponse.details.tip == 0.0) {
                findViewById<RelativeLayout>(R.id.tipLayout).visibility = View.GONE
            } else {
                // Safe call: if the layout has no txtTipAmount, nothing is written.
                findViewById<TextView>(R.id.txtTipAmount)?.let {
                    it.text = "R" + Functions.formatNumber(completedOrderDetailsResponse.details.tip)
                }
            }

            // Any exception from parsing, such as a string whose start does not match dbFormat,
            // falls back to showing the raw delivery date.
            try {

                val deliverydateInFormat = dbFormat.parse(completedOrderDetailsResponse.details.deliveryDate)
                val date = deliveryFormat.format(deliverydateInFormat)
                findViewById<TextView>(R.id.txtDeliveyDate).text = date // delivery
            } catch (ex: Exception) {

                findViewById<TextView>(R.id.txtDeliveyDate).text = completedOrderDetailsResponse.details.deliveryDate
            }


        } else if (customerOrdersList != null) {
            // This branch shows the numeric ID as the order id and net_amount as the total, and it
            // also fills the discount row.
            findViewById<TfTextView>(R.id.txtOrderId1_details).text = customerOrdersList.ID.toString()
            findViewById<TextView>(R.id.txtDisCount).text = "R" + Functions.formatNumber(customerOrdersList.discount_amount)
            findViewById<TextView>(R.id.txtServiceFee).text = "R" + Functions.formatNumber(customerOrdersList.service_fee)
            findViewById<TextView>(R.id.txtDeliveryFee).text = "R" + Functions.formatNumber(customerOrdersList.delivery_charges)
            findViewById<TextView>(R.id.txtTotalAmount).text = "R" + Functions.formatNumber(customerOrdersList.net_amount)


            if (customerOrdersList.food_forward == 0.0) {
                findViewById<RelativeLayout>(R.id.foodForwardLayout).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.foodForwardAmount).text = "R" + Functions.formatNumber(customerOrdersList.food_forward)
            }

            if (customerOrdersList.tip == 0.0) {
                findViewById<RelativeLayout>(R.id.tipLayout).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.txtTipAmount)?.let {
                    it.text = "R" + Functions.formatNumber(customerOrdersList.tip)
                }
            }

            // Same fallback as the completed-order branch: an unparseable deliverydate is shown as
            // received.
            try {
                val dtdate = dbFormat.parse(customerOrdersList.deliverydate)
                val dsdate = deliveryFormat.format(dtdate)
                findViewById<TextView>(R.id.txtDeliveyDate).text = dsdate
            } catch (ex: Exception) {

                findViewById<TextView>(R.id.txtDeliveyDate).text = customerOrdersList.deliverydate
            }
        }



        // Goes through Dialog.onBackPressed, which cancels the cancelable dialog, so the cancel
        // listener's scale-out runs.
        findViewById<TfTextView>(R.id.txtClose_Order).setOnClickListener {
            onBackPressed()


        }

        // A tap on the root layout dismisses at once, without the animation.
        findViewById<LinearLayout>(R.id.llCompleteData).setOnClickListener {
            dismiss()

        }


    }




    /**
     * Starts the scale-out but dismisses in the same call, so the window closes without waiting
     * for the animation to end. Returns false for every other action, leaving it unhandled.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            view.startAnimation(scalOut)
            dismiss()
            return true
        }
        return false
    }


    /**
     * Returns the activity passed to the constructor, typed as BaseActivity.
     */
    val context: BaseActivity
        get() {
            return activity
        }

}
