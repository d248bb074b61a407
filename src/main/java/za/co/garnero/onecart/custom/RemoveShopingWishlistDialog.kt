/*
 * Shows a confirmation popup and, when the user confirms, calls the Retrofit service to remove one
 * wishlist category. The class sets up its window, animations and buttons during construction and
 * shows itself there. The request carries the session value and the category id. The reply's
 * string status field, not the HTTP code, decides the outcome: "200" reports the position back
 * through OnItemClickYes, "201" ends the session and opens sign-in, and any other value shows the
 * server's message.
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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.garnero.onecart.R
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.RemovefromWishlistRequest
import za.co.garnero.onecart.model.responseModels.RemovefromWishlistResponse
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * id is sent as the wishlist category id; pos is only handed back through onItemClickYes after a
 * "200" status so the caller can update its list.
 */
class RemoveShopingWishlistDialog(
        val context: BaseActivity,
        val pos: Int,
        val id: Int,
        val onItemClickYes: OnItemClickYes
) : Dialog(context) {

    /**
     * Placeholder replaced by the inflated layout; the scale-out animation on cancel and outside
     * touch runs on it.
     */
    var view: View = View(context)
    var scalIn: Animation? = null
    var scalOut: Animation? = null

    init {
        init()
    }

    private fun init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // No parent is given, so the root's size comes from the layout, within a WRAP_CONTENT
        // window.
        this.view =
                LayoutInflater.from(context).inflate(R.layout.dialog_remove_shopping_wish_list, null)

        setContentView(view)
        setCanceledOnTouchOutside(true)
        setCancelable(true)

        val display = context.windowManager.defaultDisplay
        val displaymetrics = DisplayMetrics()
        display.getMetrics(displaymetrics)
        val screenWidth = displaymetrics.widthPixels

        val lp = WindowManager.LayoutParams()
        // Copies the existing window attributes so that only width, height and gravity change.
        lp.copyFrom(window!!.attributes)
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER


        // The transparent background leaves only the inflated layout visible.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.attributes = lp
        // Let touches outside the dialog reach the activity and report them to onTouchEvent
        window!!.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
        window!!.setFlags(
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )


        // Sets the current thread's StrictMode policy to permit all operations.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        scalIn = AnimationUtils.loadAnimation(context, R.anim.scale_in_dialog)
        scalOut = AnimationUtils.loadAnimation(context, R.anim.scale_out_dialog)

        // Constructing the dialog displays it; every listener below is attached after it is
        // already showing.
        show()

        // Back key and outside-touch cancels play the scale-out animation, and onAnimationEnd then
        // dismisses.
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


        // No and the outer layout close the dialog at once, without animation.
        findViewById<TfTextView>(R.id.btnNoShoppingList).setOnClickListener {
            dismiss()
        }

        findViewById<LinearLayout>(R.id.llRemoveShoppingWishlist).setOnClickListener {
            dismiss()
        }

        findViewById<TfTextView>(R.id.btnYesShoppingList).setOnClickListener {
            // Offline, the user gets an info toast and the dialog stays open with no request made.
            if (!Functions.isConnected(context)) {
                val error = context.getString(R.string.internet_connection)
                Functions.showToast(context, error, MDToast.TYPE_INFO)
            } else {
                if (!context.isFinishing)
                    context.showProgress()
                // The request body carries only the category id taken from the constructor.
                val removefromWishlistRequest = RemovefromWishlistRequest()
                removefromWishlistRequest.wishlistcatID = id

                val service = RetroFitService.service
                val session = PrefUtils.getSESSION(context)

                // enqueue runs the call asynchronously and Retrofit delivers the callbacks, so the
                // UI work inside them happens after the click handler has returned.
                service.removeFromWishlistCategoryList(
                        session,
                        removefromWishlistRequest
                )
                        .enqueue(object : Callback<RemovefromWishlistResponse> {

                            // A transport failure hides progress and closes the dialog without
                            // notifying the caller.
                            override fun onFailure(call: Call<RemovefromWishlistResponse>, t: Throwable) {
                                context.closeProgress()
                                t.printStackTrace()
                                Log.e("GetWishList", "" + Unit)
                                dismiss()
                            }

                            override fun onResponse(
                                    call: Call<RemovefromWishlistResponse>,
                                    response: Response<RemovefromWishlistResponse>
                            ) {
                                // Progress is hidden before any branch runs, so every reply path
                                // below leaves the indicator closed.
                                context.closeProgress()

                                if (response.body() != null) {
                                    if (response.body()?.status != null) {
                                        // The status is compared as a string: a body with status
                                        // "200" removes the item; an HTTP 200 whose body status is
                                        // "404" still falls to the error toast.
                                        if (response.body()?.status == "200") {
                                            onItemClickYes.onItemClickYes(pos)

                                            Functions.showToast(context, response.body()!!.message, MDToast.TYPE_SUCCESS)
                                            dismiss()

                                        } else if (response.body()?.status == "201") {
                                            val error = context.resources.getString(R.string.session_time_out)
                                            Functions.showToast(context, error, MDToast.TYPE_ERROR)
                                            PrefUtils.setSessionValid(context, false)
                                            SharedPrefManager.setCartData(context, null)
                                            PrefUtils.setADDRESS(context, "")
                                            SignInActivity.launchActivity(
                                                    context,
                                                    "remove_wishlist",
                                                    false
                                            )
                                            context.finish()
                                        } else {
                                            Functions.showToast(context, response.body()!!.message, MDToast.TYPE_ERROR)
                                        }
                                    } else {
                                        // A body with no status opens the generic alert, but only
                                        // while the activity is still alive.
                                        if (!context.isFinishing)
                                            Functions.openAlertDialog(context)
                                    }


                                }
                                else {
                                    // No parsed body, for example when Retrofit gives a non-2xx
                                    // reply, produces a generic error toast and the dialog stays
                                    // open.
                                    val error = context.resources.getString(R.string.something_went_wrong)
                                    Functions.showToast(context, error, MDToast.TYPE_ERROR)
                                }

                            }
                        })
            }
        }
    }

    /**
     * Receives ACTION_OUTSIDE because of the watch-outside flag; dismiss() follows the animation
     * start right away, and true marks the event as consumed.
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
     * Implemented by the owning screen and called only on a "200" status, with the position passed
     * to the constructor.
     */
    interface OnItemClickYes {
        fun onItemClickYes(pos: Int)
    }
}
