/*
 * Shows a confirmation popup and, when the user confirms, asks AddressService to delete one
 * customer address. Building the dialog configures it, loads its scale animations, shows it and
 * wires its buttons, so creating an instance is enough to display it. On success it returns the
 * stored list position to the caller through OnItemClickYes. On a 401 it clears the session, cart
 * and address and moves to sign-in. Progress display goes through the owning BaseActivity, and
 * most UI calls check isFinishing first.
 */
package za.co.garnero.onecart.custom

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.StrictMode
import android.util.DisplayMetrics
import android.util.Log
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
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.EmptyBodyResponse
import za.co.garnero.onecart.model.serviceController.AddressService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * pos is never read by the dialog itself; it is passed back unchanged to onItemClickYes so the
 * caller can drop the matching row, while addressID is the value sent to the server.
 */
class RemoveCustomerAddressDialog(val context: BaseActivity,
                                  val pos: Int,
                                  val addressID: Int,
                                  val onItemClickYes: OnItemClickYes
) : Dialog(context) {

    /**
     * Placeholder view, replaced by the inflated layout in init(); the scale-out animation on
     * cancel and on outside touch runs on this view.
     */
    var view :View = View(context)
    var scalIn: Animation? = null
    var scalOut: Animation? = null

    init {
        init()
    }

    private fun init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // Inflated with no parent, and the window below is sized WRAP_CONTENT, so the layout's own
        // dimensions decide the popup size.
        this.view = LayoutInflater.from(context).inflate(R.layout.dialog_remove_customer_address, null)

        setContentView(view)
        setCanceledOnTouchOutside(true)
        setCancelable(true)

        val displaymetrics = DisplayMetrics()
        context.windowManager.defaultDisplay.getMetrics(displaymetrics)
        val screenWidth = displaymetrics.widthPixels

        val lp = WindowManager.LayoutParams()
        // Starts from the window's current attributes and changes only size and gravity.
        lp.copyFrom(window!!.attributes)

        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER

        // A transparent window background means only the inflated layout is drawn.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.attributes = lp
        // Let touches outside the dialog reach the activity and report them to onTouchEvent
        window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window!!.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
        // Replaces the calling thread's StrictMode policy with one that permits every operation.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)


        scalIn = AnimationUtils.loadAnimation(context, R.anim.scale_in_dialog)
        scalOut = AnimationUtils.loadAnimation(context, R.anim.scale_out_dialog)

        // The dialog is shown here, during construction, and the listeners below are attached to
        // the dialog that is already showing.
        show()

        // A cancel, from the back key or an outside touch allowed by setCanceledOnTouchOutside,
        // first plays the scale-out animation; the listener below dismisses once it ends.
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


        // Close, No and the outer layout all dismiss at once, without the scale-out animation.
        findViewById<TfTextView>(R.id.txtRemoveWishListDialogClose).setOnClickListener {
            dismiss()
        }
        findViewById<TfTextView>(R.id.btnNo_Remove_cutomer_address).setOnClickListener {
            dismiss()
        }

        findViewById<LinearLayout>(R.id.llRemoveCutAdd).setOnClickListener {
            dismiss()
        }

        findViewById<TfTextView>(R.id.btnYes_Remove_cutomer_address).setOnClickListener {
            // With no connection, only an info toast is shown; the dialog stays open and no
            // request is sent.
            if (!Functions.isConnected(context)) {
                val error = context.getString(R.string.internet_connection)
                Functions.showToast(context, error, MDToast.TYPE_INFO)
            } else {
                if (!context.isFinishing)
                    context.showProgress()

                // The stored session value goes with the request; the server's 401 reply below is
                // how an expired session is detected.
                val session = PrefUtils.getSESSION(context)

                AddressService.removeAddress(
                    context = context,
                    session = session,
                    addressID = addressID,
                    onRemoveAddress = object : AddressService.OnRemoveAddress{
                        // Any failure hides the progress indicator and closes the dialog; the
                        // address list is left unchanged.
                        override fun onError(t: Throwable) {
                            if (!context.isFinishing)
                                context.closeProgress()

                            dismiss()

                            Log.e("[REM_ADDRESS_DIALOG_-]", t.message ?: "")
                            t.printStackTrace()
                        }

                        override fun onSuccess(
                            response: BaseResponseServerless<EmptyBodyResponse>,
                            status: Int
                        ) {
                            if (!context.isFinishing)
                                context.closeProgress()

                            // The HTTP status picks the branch: for example 204 falls in 200..299
                            // and removes the item, 401 signs the user out, and 500 only shows a
                            // toast.
                            when(status){
                                in 200..299 -> {
                                    onItemClickYes.onItemClickYes(pos)
                                    dismiss()
                                    Functions.showToast(
                                        context,
                                        response.message ?: "Successfully removed address",
                                        MDToast.TYPE_SUCCESS
                                    )
                                }
                                401 -> {
                                    // These steps clear the session flag, cart and saved address
                                    // before the sign-in screen opens, and the current activity is
                                    // then finished.
                                    PrefUtils.setSessionValid(context, false)
                                    SharedPrefManager.setCartData(context, null)
                                    PrefUtils.setADDRESS(context, "")

                                    SignInActivity.launchActivity(context, "add_location", false)

                                    context.finish()
                                    dismiss()

                                    Functions.showToast(
                                        context,
                                        response.message ?: context.getString(R.string.session_time_out),
                                        MDToast.TYPE_ERROR
                                    )
                                }
                                else -> {
                                    // In this branch the dialog stays open, so the user can try
                                    // again.
                                    if (!context.isFinishing){
                                        Functions.showToast(
                                            context,
                                            response.message ?: "Something went wrong, couldn't add the address",
                                            MDToast.TYPE_ERROR
                                        )
                                    }
                                }
                            }

                        }
                    }
                )
            }
        }
    }

    /**
     * Reached for touches outside the window because of the FLAG_WATCH_OUTSIDE_TOUCH flag; the
     * animation starts, but dismiss() runs right away, and returning true consumes the event.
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
     * Implemented by the screen that owns the list; it is called only after a 2xx reply, with the
     * position given to the constructor.
     */
    interface OnItemClickYes{
        fun onItemClickYes(pos : Int)
    }
}
