/*
 * Shows a centered dialog as soon as it is constructed, asks for a wishlist name and creates that
 * wishlist category on the server through RetroFitService. The init block configures the window,
 * calls show() and then attaches the listeners. The save button checks connectivity and a
 * non-blank name, shows the activity's progress indicator and enqueues an asynchronous request
 * carrying the stored session. The reply is routed by its status string. Success notifies
 * OnItemClickSave and dismisses. A session-expiry code clears stored session data and opens
 * sign-in. Any other reply produces a toast or an alert.
 */
package za.co.garnero.onecart.custom

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.garnero.onecart.R
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.AddtoWishlistRequest
import za.co.garnero.onecart.model.responseModels.AddtoWishlistResponse
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

class AddWishListDialog(val context: BaseActivity, val onItemClickSave: OnItemClickSave) : Dialog(context){
    var scalIn: Animation? = null
    var scalOut: Animation? = null
    var view: View = View(context)


    init {
        init()
    }
    private fun init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        view = LayoutInflater.from(context).inflate(R.layout.dialog_add_wish_list, null)
        this.setContentView(view)
        this.setCanceledOnTouchOutside(true)
        this.setCanceledOnTouchOutside(true)


        val metrics = DisplayMetrics()
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics)
        val width = metrics.widthPixels
        val params = WindowManager.LayoutParams()
        val window1 = window!!.attributes
        params.copyFrom(window1)
        // -2 is WRAP_CONTENT in both directions, so the layout's own size decides the dialog's
        // size.
        params.width = -2
        params.height = -2

        params.gravity = Gravity.CENTER
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.attributes = params
        // These two flags let outside touches fall through to the activity while the dialog still
        // gets ACTION_OUTSIDE in onTouchEvent.
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        )
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )
        scalIn = AnimationUtils.loadAnimation(context, R.anim.scale_in_dialog)
        scalOut = AnimationUtils.loadAnimation(context, R.anim.scale_out_dialog)
        show()

        // A cancel plays scalOut; the animation listener then dismisses the dialog once the
        // animation ends.
        setOnCancelListener(DialogInterface.OnCancelListener { view.startAnimation(scalOut) })
        scalOut!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                dismiss()
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        findViewById<TfTextView>(R.id.txtAddWishListDialogClose).setOnClickListener {

            dismiss()
        }
        findViewById<TfTextView>(R.id.btnSave).setOnClickListener {
            // The keyboard is hidden before any toast or progress indicator appears, whichever
            // branch runs.
            Functions.hideKeyPad(context,it)
            if (!Functions.isConnected(context)) {
                Functions.showToast(context, context.getString(R.string.internet_connection), MDToast.TYPE_INFO)
            } else {

                if (findViewById<TfEditText>(R.id.edtWishListDialog).text.toString().trim().length == 0) {
                    Functions.showToast(context, context.resources!!.getString(R.string.please_enter_wishlist_name), MDToast.TYPE_ERROR)
                } else {
                    // Progress is shown only while the activity is not finishing; both callbacks
                    // call closeProgress either way.
                    if (!context.isFinishing) context.showProgress()
                    val addtoWishlistRequest = AddtoWishlistRequest()
                    // Only the emptiness check uses the trimmed text; the name is sent as typed,
                    // so " Gifts " keeps its spaces.
                    addtoWishlistRequest.categoryName = findViewById<TfEditText>(R.id.edtWishListDialog).text.toString()
                    val addToWishlistCategory = RetroFitService.service.addToWishlistCategory(PrefUtils.getSESSION(context),addtoWishlistRequest)
                    // enqueue returns at once, and the dialog stays open with progress showing
                    // until one of the two callbacks below runs.
                    addToWishlistCategory.enqueue(object : Callback<AddtoWishlistResponse> {
                        override fun onFailure(call: Call<AddtoWishlistResponse>, t: Throwable) {
                            context.closeProgress()
                            t.printStackTrace()
                            Log.e("Error", "" + Unit)
                        }

                        override fun onResponse(
                            call: Call<AddtoWishlistResponse>,
                            response: Response<AddtoWishlistResponse>
                        ) {
                            context.closeProgress()
                            if (response.body() != null) {
                                if (response.body()?.status != null) {
                                    // Status is compared as a string; on "200" the field is
                                    // cleared, the server message is shown and the dialog is
                                    // dismissed.
                                    if (response.body()?.status.equals("200")) {
                                        onItemClickSave.onItemClicksave()
                                        findViewById<TfEditText>(R.id.edtWishListDialog).setText("")
                                        Functions.showToast(context, response.body()!!.message, MDToast.TYPE_SUCCESS)
                                        this@AddWishListDialog.dismiss()


                                    } else if (response.body()?.status.equals("201")) {
                                        // Status "201" is treated as an expired session: the
                                        // session flag, cart data and saved address are reset,
                                        // then SignInActivity opens with "wishlist" and the host
                                        // activity finishes.
                                        Functions.showToast(context, context.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                                        PrefUtils.setSessionValid(context,false)

                                        SharedPrefManager.setCartData(context,null)
                                        PrefUtils.setADDRESS(context, "")
                                        SignInActivity.launchActivity(context, "wishlist", false)
                                        context.finish()
                                    }
                                    else {
                                        // Any other status shows the server's message as an error
                                        // and leaves the dialog open for another attempt.
                                        Functions.showToast(context, response.body()!!.message, MDToast.TYPE_ERROR)
                                    }

                                } else {
                                    // A body without a status gets the generic alert, which is
                                    // skipped if the activity is already finishing.
                                    if (!context.isFinishing) {

                                        Functions.openAlertDialog(context)
                                    }
                                }
                            } else {
                                // A null body, as Retrofit returns for a non-2xx response, shows a
                                // generic error toast.
                                Functions.showToast(context, context.resources.getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
                            }
                        }

                    })

                   }
            }

        }

    }


    /**
     * An outside touch starts scalOut and dismisses at once; returning false for other events
     * keeps default handling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            view.startAnimation(scalOut)
            dismiss()
            return true
        }
        return false
    }


    interface OnItemClickSave {
        fun onItemClicksave()
    }
}
