/*
 * Shows a centred dialog, sized to its content, with a fee message above a list of delivery fees
 * for each mall. The constructor sets the message, shows the dialog and wires the same
 * cancel-to-scale-out-to-dismiss flow as the other dialogs. It then fills a RecyclerView through
 * DeliveryFeeAdapter. The adapter gets the stored mall records keyed by mall id, together with a
 * copy of the fee map. The close button and the root layout dismiss the dialog at once.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.DeliveryFeeAdapter
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.responseModels.GetAddressMalls
import za.co.garnero.onecart.ui.BaseActivity

/**
 * deliveryFeeBreakdowns is handed to the adapter as a new mutable copy, so the adapter never
 * receives this map itself.
 */
class DeliveryFeeDialog(private val activity: BaseActivity, var deliveryFeeBreakdowns: Map<String, Double>, val feeMessage: String) : Dialog(activity) {

    var scalIn: Animation? = null
    var scalOut: Animation? = null
    var view: View = View(activity)

    init {
        init()
    }

    private fun init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        view = LayoutInflater.from(activity).inflate(R.layout.dialog_delivery_fee, null)
        setContentView(view)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(window!!.attributes)
        // WRAP_CONTENT sizes the window to the inflated layout.
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.attributes = lp
        window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window!!.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)

        scalIn = AnimationUtils.loadAnimation(activity, R.anim.scale_in_dialog)
        scalOut = AnimationUtils.loadAnimation(activity, R.anim.scale_out_dialog)

        // The message is set before show(), so it is already present when the dialog appears.
        findViewById<TfTextView>(R.id.txtDeliveryInfo).text = feeMessage

        show()

        // Cancelling (back key or outside touch) starts the scale-out; the listener below
        // dismisses when it ends.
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


        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        // The list is populated after show() and after the listeners are in place.
        initialiseView()

        findViewById<TfTextView>(R.id.txtDeliveryFeeClose_Order).setOnClickListener { dismiss() }

        findViewById<LinearLayout>(R.id.llDeliveryFee).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Builds a map from mall id to stored address record and passes it, with the fee map, to a new
     * DeliveryFeeAdapter on a vertical LinearLayoutManager.
     */
    private fun initialiseView() {
        // A null result from SharedPrefManager becomes an empty list, so the adapter then gets an
        // empty map.
        val addresses = SharedPrefManager.getAddressLocations(activity) ?: listOf()
        var mapAddresses: MutableMap<Int, GetAddressMalls> = mutableMapOf()

        // When two records share a mallID, the later one in the list replaces the earlier.
        for (address in addresses) {
            mapAddresses[address.mallID] = address
        }

        findViewById<RecyclerView>(R.id.rvDelivery_fee).layoutManager = LinearLayoutManager(activity)
        findViewById<RecyclerView>(R.id.rvDelivery_fee).adapter = DeliveryFeeAdapter(activity, mapAddresses, deliveryFeeBreakdowns.toMutableMap())
    }

    /**
     * ACTION_OUTSIDE arrives because of WATCH_OUTSIDE_TOUCH. The dialog is dismissed immediately
     * rather than at the animation's end, and every other event returns false.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            view.startAnimation(scalOut)
            dismiss()
            return true
        }
        return false
    }


    val context: BaseActivity
        get() {
            return activity
        }

}
