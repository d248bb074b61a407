/*
 * Shows a modal that loads order-cancellation reasons from the server, lets the user pick one, and
 * passes the confirmed reason to the caller. Construction runs init, which sets up the window,
 * starts the request and shows the dialog. The request's callback fills a RecyclerView whose
 * adapter reports each tap back through onCancelReasonSelected, which stores the reason and
 * reveals the llCancelOrder layout. The continue text hands the stored reason to the
 * OnCancelReasonSelected listener only once a reason has been picked; otherwise it shows a toast.
 * A 201 status from the server is handled as an expired session and sends the user to sign-in.
 */
package za.co.garnero.onecart.custom

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.StrictMode
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.orders.CancelReasonsAdapter
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.orders.CancelReason
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * Implements the adapter's selection callback, so taps on a reason land in onCancelReasonSelected;
 * the listener passed in hears about a reason only when the user confirms it.
 */
class CancelOrderDialog(
  val activity: BaseActivity,
  val onCancelReasonSelected: OnCancelReasonSelected
) : Dialog(activity),
  CancelReasonsAdapter.CancelReasonSelected {

  private var scalIn: Animation? = null
  private var scalOut: Animation? = null
  var view: View = View(activity)
  /**
   * Null until the adapter reports a tap, and each later tap overwrites it; the continue handler
   * checks it before calling the listener.
   */
  private var cancelReason: CancelReason? = null

  init {
    init()
  }

  @Suppress("DEPRECATION")
  private fun init() {
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    view = LayoutInflater.from(activity).inflate(R.layout.dialog_cancel_order, null)
    setContentView(R.layout.dialog_cancel_order)
    // Back presses and outside taps do not close this dialog; only the close icon or a confirmed
    // reason dismisses it.
    setCanceledOnTouchOutside(false)
    setCancelable(false)

    val perm = StrictMode.ThreadPolicy.Builder().permitAll().build()
    StrictMode.setThreadPolicy(perm)

    // Copies the current window attributes so only size and gravity change: the dialog wraps its
    // content and sits centred over a transparent background.
    val wmlp = WindowManager.LayoutParams()
    wmlp.copyFrom(window!!.attributes)
    wmlp.width = ViewGroup.LayoutParams.WRAP_CONTENT
    wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
    wmlp.gravity = Gravity.CENTER
    window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    window!!.attributes = wmlp

    scalIn = AnimationUtils.loadAnimation(activity, R.anim.scale_in_dialog)
    scalOut = AnimationUtils.loadAnimation(activity, R.anim.scale_out_dialog)

    // The request is only enqueued here, so the list fills in later when the response arrives,
    // after show() has already displayed the dialog.
    getCancelOrderReasons()
    show()

    // The safe calls skip wiring a listener if the view is not found in the content layout.
    findViewById<AppCompatImageView>(R.id.imgCancelDialog)?.setOnClickListener { dismiss() }
    findViewById<TextView>(R.id.txtContinueWithCancel)?.setOnClickListener {
      if (cancelReason != null)
      {
          onCancelReasonSelected.onCancelOrderReasonSelected(cancelReason!!)
          dismiss()
      }else MDToast.makeText(
        activity,
        "Please select a reason for canceling your order."
      ).show()
    }

    setOnCancelListener { view.startAnimation(scalOut) }
    scalOut!!.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation) = Unit
      override fun onAnimationRepeat(animation: Animation) = Unit
      override fun onAnimationEnd(animation: Animation) {
        dismiss()
      }
    })
  }

  /**
   * Shows the activity's progress indicator and fetches reasons for the stored session; every
   * outcome of the callback closes the indicator again.
   */
  private fun getCancelOrderReasons() {
    activity.showProgress()
    RetroFitService.serverlessService
            .getCancelOrderReasons(PrefUtils.getSESSION(activity))
            .enqueue(object : Callback<BaseResponse<List<CancelReason>>> {
              override fun onResponse(
                  call: Call<BaseResponse<List<CancelReason>>>,
                  response: Response<BaseResponse<List<CancelReason>>>
              ) {
                activity.closeProgress()
                // Retrofit returns a null body for unsuccessful responses, so those skip every
                // branch and leave the dialog open with an empty list.
                if (response.body() != null) {
                  val serverResponse = response.code()
                  // The status code is compared as text: 200 with a non-empty details list builds
                  // the list, a null or empty list leaves it blank, and any status other than 200
                  // or 201 only clears the saved cart.
                  if (serverResponse.toString() == "200") {
                    response.body()!!.details?.let {
                      if (it.isNotEmpty()) {
                        val adapter = CancelReasonsAdapter(activity)
                        findViewById<RecyclerView>(R.id.reasonsRV)?.layoutManager =
                            LinearLayoutManager(activity)
                        findViewById<RecyclerView>(R.id.reasonsRV)?.adapter = adapter
                        adapter.setCancelReasons(it)
                        adapter.setOrderCancelReasonListener(this@CancelOrderDialog)
                      }
                    }
                  } else if (serverResponse.toString() == "201") {
                    // On a session time-out, the session is marked invalid, the cart and address
                    // are cleared, sign-in opens and the hosting activity finishes.
                    Functions.showToast(
                        activity,
                        activity.getString(R.string.session_time_out),
                        MDToast.TYPE_ERROR
                    )
                    PrefUtils.setSessionValid(activity, false)
                    SharedPrefManager.setCartData(activity, null)
                    PrefUtils.setADDRESS(activity, "")
                    SignInActivity.launchActivity(activity, "cart", false)
                    activity.finish()
                  } else SharedPrefManager.setCartData(activity, null)
                }
              }

              override fun onFailure(
                  call: Call<BaseResponse<List<CancelReason>>>, t: Throwable
              ) {
                // A network failure only closes the progress and logs the error, so the dialog
                // stays open with no reasons.
                activity.closeProgress()
                t.printStackTrace()
                Log.e("CancelOrderReasons", "" + t)
              }
            })
  }

  /**
   * The adapter calls this on each tap; the reason is recorded and the llCancelOrder layout is
   * made visible.
   */
  override fun onCancelReasonSelected(reason: CancelReason) {
    cancelReason = reason
    findViewById<LinearLayout>(R.id.llCancelOrder)?.apply {
        visibility = View.VISIBLE
    }
  }

  /**
   * Implemented by the caller to receive the confirmed reason, which is delivered just before the
   * dialog dismisses.
   */
  interface OnCancelReasonSelected {
    fun onCancelOrderReasonSelected(cancelReason: CancelReason)
  }

}
