/*
 * Shows a centered confirmation dialog that, when confirmed, asks CartService to clear the server
 * cart for the stored session and then acts on the returned HTTP status. Construction runs init,
 * which inflates the layout, sizes the window, loads the scale animations and shows the dialog at
 * once. Cancelling plays the scale-out animation, whose end listener dismisses. Confirming shows
 * progress and sends the clear request. The callback then clears local cart data and notifies the
 * caller, or handles an expired session by sending the user to sign-in.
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
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * The activity supplies the context, window metrics and progress UI, and onChangeAddress is
 * notified after the local cart is cleared.
 */
class MakeCartDeleteDialog(val baseActivity: BaseActivity, val onChangeAddress: OnChangeAddress) : Dialog(baseActivity) {

    /**
     * Placeholder that init replaces with the inflated layout; the scale-out animation runs on it.
     */
    var view: View = View(baseActivity)
    var scalIn: Animation? = null
    var scalOut: Animation? = null

    /**
     * Runs setup from the constructor, so creating the dialog also shows it.
     */
    init { init() }

    interface OnChangeAddress {
        fun onChangeAddress()
    }

    private fun init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Inflated with a null root, so the root's layout params are ignored and the window params
        // set below decide the size.
        view = LayoutInflater.from(baseActivity).inflate(R.layout.dialog_make_cart_delete, null)
        setContentView(view)
        // Back presses and outside touches both cancel, which fires the cancel listener below.
        setCanceledOnTouchOutside(true)
        setCancelable(true)

        // Get screen size
        val displayMetrics = DisplayMetrics()
        baseActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels

        // Calculate the LayoutParams
        val params = WindowManager.LayoutParams()
        // Copies the current window attributes so only width, height and gravity change, giving a
        // wrap-content dialog centred on screen.
        params.copyFrom(window!!.attributes)
        params.width = WindowManager.LayoutParams.WRAP_CONTENT
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.gravity = Gravity.CENTER
        // A transparent background leaves only the layout's own drawing visible.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.attributes = params

        // NOT_TOUCH_MODAL passes touches outside the dialog to windows behind it, and
        // WATCH_OUTSIDE_TOUCH makes onTouchEvent receive them as ACTION_OUTSIDE.
        window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window!!.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)

        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        // Set animation
        scalIn = AnimationUtils.loadAnimation(baseActivity, R.anim.scale_in_dialog)
        scalOut = AnimationUtils.loadAnimation(baseActivity, R.anim.scale_out_dialog)
        show()

        // Cancelling only starts the scale-out animation here; the listener attached next
        // dismisses when it ends.
        setOnCancelListener {
            view.startAnimation(scalOut)
        }
        scalOut!!.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                dismiss()
            }
        })

        // These lookups work here because setContentView has already attached the layout.
        val txtCancel						= findViewById<TfTextView>(R.id.txtCancel)
        val llMakeCartDelete                = findViewById<LinearLayout>(R.id.llMakeCartDelete)
        val txtChangeAdd                    = findViewById<TfTextView>(R.id.txtChangeAdd)

        // The cancel text and the llMakeCartDelete container both dismiss at once, without the
        // animation.
        txtCancel.setOnClickListener {view -> dismiss()}
        llMakeCartDelete.setOnClickListener {view -> dismiss()}

        txtChangeAdd.setOnClickListener {

            // Shows ProgressDialog
            if (!baseActivity.isFinishing) {
                baseActivity.showProgress()
            }

            // Uses the session token from PrefUtils; the result arrives through OnModifyCart.
            CartService.clearCartServerless(
                baseActivity, PrefUtils.getSESSION(baseActivity), object : CartService.OnModifyCart {
                    override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int) {
                        // Dismiss ProgressDialog if it needs to server can respond
                        baseActivity.closeProgress()
                        dismiss()

                        // Any 2xx status, such as 204, counts as success.
                        if (status in 200..299) {

                            //Reset shared prefs
                            onChangeAddress.onChangeAddress()
                            SharedPrefManager.setCartData(baseActivity, null)
                            dismiss()

                        } else if (status == 401) {
                            Functions.showToast(baseActivity,
                                    response.message
                                            ?: baseActivity.getString(R.string.session_time_out),
                                    MDToast.TYPE_ERROR)

                            // Marks the session invalid and clears the cart and saved address,
                            // then opens sign-in tagged "delete_cart" and finishes this activity;
                            // return skips any further handling.
                            PrefUtils.setSessionValid(baseActivity, false)
                            SharedPrefManager.setCartData(baseActivity, null)
                            PrefUtils.setADDRESS(baseActivity, "")
                            SignInActivity.launchActivity(baseActivity, "delete_cart", false)
                            baseActivity.finish()

                            return
                        } else {
                            if (!baseActivity.isFinishing) {
                                onChangeAddress.onChangeAddress()
                            }
                            SharedPrefManager.setCartData(baseActivity, null)
                            dismiss()
                            if (!baseActivity.isFinishing) {
                                Functions.showToast(baseActivity, response.message ?: "Something went wrong, couldn't clear your cart", MDToast.TYPE_ERROR)
                            }
                        }
                    }

                    // A transport or parsing failure only closes the progress UI, dismisses and
                    // logs, leaving local cart data untouched and the caller unnotified.
                    override fun onError(t: Throwable) {
                        // Dismiss ProgressDialog if it needs to server can respond
                        baseActivity.closeProgress()
                        dismiss()

                        Log.e("[MAKE_CART_CLEAR_CART]", t.message ?: "")
                        t.printStackTrace()
                    }
                })
        }
    }

    /**
     * Receives ACTION_OUTSIDE because of the window flags. It starts the animation and dismisses
     * at once, returning true to consume the event; other events return false.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Hide dialog on tap outside
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            view.startAnimation(scalOut)
            dismiss()
            return true
        }
        return false
    }

}
