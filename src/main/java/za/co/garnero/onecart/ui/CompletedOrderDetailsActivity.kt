/*
 * Shows one completed order, looked up by the id passed in the intent. initViews reads the
 * "orderID" extra and asks the serverless service for the order, and serverlessResponseCallback
 * fills the toolbar, total, address, shopper and driver block and vendor list when it gets an HTTP
 * 200. The response fields and orderId are shared between that callback and the click listeners,
 * so the details dialog and reorder use whatever the last response stored. A reorder sends the
 * order and mall ids, then reloads the cart through getCartApi. A session time-out clears the
 * session, cart and address and opens sign-in.
 */
package za.co.garnero.onecart.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.OrderTypeAdapter
import za.co.garnero.onecart.custom.CompleteDataDialog
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions.fireIntent
import za.co.garnero.onecart.helper.Functions.formatNumber
import za.co.garnero.onecart.helper.Functions.isConnected
import za.co.garnero.onecart.helper.Functions.openAlertDialog
import za.co.garnero.onecart.helper.Functions.showToast
import za.co.garnero.onecart.helper.PrefUtils.getMallId
import za.co.garnero.onecart.helper.PrefUtils.getSESSION
import za.co.garnero.onecart.helper.PrefUtils.setADDRESS
import za.co.garnero.onecart.helper.PrefUtils.setSessionValid
import za.co.garnero.onecart.helper.SharedPrefManager.Companion.setCartData
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.CustomerReorderRequest
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.orders.CompletedOrderDetails
import za.co.garnero.onecart.model.responseModels.orders.CompletedOrderDetailsResponse
import za.co.garnero.onecart.model.serviceController.CartService

class CompletedOrderDetailsActivity : BaseActivity() {
    /**
     * Stays null until a 200 response with a body arrives, so the arrowDown dialog gets null if it
     * is tapped before loading ends.
     */
    var completedOrderDetailsResponse: CompletedOrderDetailsResponse? = null
    /**
     * The details part of the response. Every view update in the callback is gated on this being
     * non-null.
     */
    var completedOrderDetails: CompletedOrderDetails? = null
    var orderTypeAdapter: OrderTypeAdapter? = null
    /**
     * Starts empty, is set from the intent extra, then replaced by the orderID the server returns,
     * or by "" if it returns none. Reorder does nothing while it is empty.
     */
    var orderId: String = ""

    /**
     * The layout must be set before both init calls, since each looks up views by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_completed_order_details)
        initViews()
        initActionListeners()
    }

    /**
     * The adapter is created here but only attached to the RecyclerView inside the response
     * callback.
     */
    private fun initViews() {
        (findViewById<View>(R.id.nestedScrollView_order) as NestedScrollView).scrollTo(0, 0)
        (findViewById<View>(R.id.rvOrderType) as RecyclerView).layoutManager =
            LinearLayoutManager(this)
        orderTypeAdapter = OrderTypeAdapter(this)
        // Without the extra, nothing is requested and orderId stays "", so the screen stays empty
        // and reorder is disabled.
        if (intent.getStringExtra("orderID") == null) return
        orderId = intent.getStringExtra("orderID")!!
        // When offline, only a toast is shown and no request is made.
        if (isConnected(this)) {
            // Both branches of the response callback close this progress indicator.
            showProgress()
            val serverlessService = RetroFitService.serverlessService
            val sessionId = getSESSION(this)
            serverlessService.getCompletedOrderDetails(sessionId, orderId).enqueue(serverlessResponseCallback)
        } else showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
    }

    private fun initActionListeners() {
        findViewById<AppCompatImageView>(R.id.arrowDown).setOnClickListener {
            // Passes the response as it stands, which may still be null.
            CompleteDataDialog(this, completedOrderDetailsResponse, null)
        }
        findViewById<LinearLayout>(R.id.llReorder_Detail).setOnClickListener {
            // orderId must be all digits here, because toLong parses it and a non-numeric id would
            // throw.
            if (orderId.isNotEmpty())
                reOrder(orderId.toLong())
        }
        findViewById<AppCompatImageView>(R.id.imgBack).setOnClickListener {
            DashboardActivity.launchActivity(this, "order")
        }
    }

    /**
     * Branches on the response: a null body shows a generic toast, code 0 opens an alert, 200
     * fills the views, 201 signs out, and any other code shows "Something went wrong.".
     */
    private val serverlessResponseCallback = object : Callback<CompletedOrderDetailsResponse> {
        override fun onResponse(call: Call<CompletedOrderDetailsResponse>, response: Response<CompletedOrderDetailsResponse>) {
            closeProgress()
            if (response.body() != null) {
                // A zero code is handled as a dropped connection: an alert dialog plus an
                // ECONNRESET log line.
                if (response.code() != 0) {
                    if (response.code() == 200) {
                        this@CompletedOrderDetailsActivity.completedOrderDetailsResponse = response.body()
                        this@CompletedOrderDetailsActivity.completedOrderDetails = this@CompletedOrderDetailsActivity.completedOrderDetailsResponse?.details
                        if (this@CompletedOrderDetailsActivity.completedOrderDetails != null) {
                            (this@CompletedOrderDetailsActivity.findViewById<View>(R.id.txtToolbar) as TfTextView).text = "Order: # " + this@CompletedOrderDetailsActivity.completedOrderDetails?.orderID
                            // The server's orderID overrides the one from the intent, so a later
                            // reorder uses the server value. A null id becomes "", which turns
                            // reorder off.
                            this@CompletedOrderDetailsActivity.orderId = this@CompletedOrderDetailsActivity.completedOrderDetails?.orderID ?: ""
                            (this@CompletedOrderDetailsActivity.findViewById<View>(R.id.txtTotalPrice) as TfTextView).text = "R" + formatNumber(this@CompletedOrderDetailsActivity.completedOrderDetails!!.subTotal)
                            (this@CompletedOrderDetailsActivity.findViewById<View>(R.id.txtAddress_details) as TfTextView).text = this@CompletedOrderDetailsActivity.completedOrderDetails!!.deliveryLocation
                            // The shopper and driver block is shown only when shopper is non-null
                            // and not blank. The driver name is set from driver whatever its
                            // value.
                            if (this@CompletedOrderDetailsActivity.completedOrderDetailsResponse != null && this@CompletedOrderDetailsActivity.completedOrderDetails!!.shopper != null && !this@CompletedOrderDetailsActivity.completedOrderDetails!!.shopper!!.isBlank()) {
                                this@CompletedOrderDetailsActivity.findViewById<View>(R.id.llShopperDriverDetails).visibility = View.VISIBLE
                                (this@CompletedOrderDetailsActivity.findViewById<View>(R.id.txtShopperName) as TextView).text = this@CompletedOrderDetailsActivity.completedOrderDetails!!.shopper
                                (this@CompletedOrderDetailsActivity.findViewById<View>(R.id.txtDriverName) as TextView).text = this@CompletedOrderDetailsActivity.completedOrderDetails!!.driver
                            } else this@CompletedOrderDetailsActivity.findViewById<View>(R.id.llShopperDriverDetails).visibility = View.GONE
                            (this@CompletedOrderDetailsActivity.findViewById<View>(R.id.rvOrderType) as RecyclerView).adapter = this@CompletedOrderDetailsActivity.orderTypeAdapter
                            // The vendors inside orderDetails feed the adapter. When orderDetails
                            // is null, the list stays empty.
                            val orderDetails = this@CompletedOrderDetailsActivity.completedOrderDetails?.orderDetails
                            if (this@CompletedOrderDetailsActivity.orderTypeAdapter != null && orderDetails != null) {
                                // Skipped if orderDetails is null, so the rest of the details
                                // are still shown.
                                this@CompletedOrderDetailsActivity.orderTypeAdapter!!.setCompletedOrderDetailsData(orderDetails.vendors)
                            }
                        }
                    } else if (response.code() == 201) {
                        // Session timed out. The session flag, cart and address are cleared before
                        // sign-in opens, so sign-in starts from a logged-out state.
                        showToast(this@CompletedOrderDetailsActivity, getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                        setSessionValid(this@CompletedOrderDetailsActivity, false)
                        setCartData(this@CompletedOrderDetailsActivity, null)
                        setADDRESS(this@CompletedOrderDetailsActivity, "")
                        // The "order_details" tag is passed to sign-in, and finish() removes this
                        // screen so Back does not return to stale data.
                        SignInActivity.launchActivity(this@CompletedOrderDetailsActivity, "order_details", false)
                        finish()
                    } else showToast(this@CompletedOrderDetailsActivity, "Something went wrong.", MDToast.TYPE_ERROR)
                } else {
                    // Skips the dialog while the activity is finishing, because a dialog cannot be
                    // shown on a window that is going away.
                    if (!this@CompletedOrderDetailsActivity.isFinishing) {
                        openAlertDialog(this@CompletedOrderDetailsActivity)
                    }
                    Log.e("ECONNRESET", "ECONNRESET")
                }
            } else showToast(this@CompletedOrderDetailsActivity, getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
        }

        // A network or parse failure only closes progress and logs it. No toast is shown.
        override fun onFailure(call: Call<CompletedOrderDetailsResponse>, t: Throwable) {
            closeProgress()
            Log.e("getCustomerOrderDetails", "" + t.printStackTrace())
        }
    }

    /**
     * This reorder path reads the status string in the body, not the HTTP code. A null body does
     * nothing, and a body without a status opens the alert dialog.
     */
    private fun reOrder(orderId: Long) {
        if (!isConnected(this)) {
            showToast(this, resources.getString(R.string.internet_connection), MDToast.TYPE_INFO)
        } else {
            val customerReorderRequest = CustomerReorderRequest()
            val mallId = getMallId(this)
            customerReorderRequest.orderID = orderId
            // The stored mall id is a string, and it must be numeric for toInt to succeed.
            customerReorderRequest.mallID = mallId.toInt()
                RetroFitService.service.customerReorder(getSESSION(this), customerReorderRequest).enqueue(object : Callback<BaseResponse<Any>> {
                    override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                        if (response.body() != null) {
                            if (response.body()?.status != null) {
                                // The comparison is an exact string match. For example, status
                                // "200" reloads the cart and toasts the server message, while
                                // "500" falls to the error toast with the same message.
                                if (response.body()?.status.equals("200", ignoreCase = false)) {
                                    getCartApi()
                                    showToast(this@CompletedOrderDetailsActivity, response.body()!!.message, MDToast.TYPE_SUCCESS)
                                } else if (response.body()?.status.equals("201", ignoreCase = false)) {
                                    showToast(this@CompletedOrderDetailsActivity, resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                                    setSessionValid(this@CompletedOrderDetailsActivity, false)
                                    setCartData(this@CompletedOrderDetailsActivity, null)
                                    setADDRESS(this@CompletedOrderDetailsActivity, "")
                                    // This path sends the "previous_order" tag to sign-in, unlike
                                    // the "order_details" tag used elsewhere in this file.
                                    SignInActivity.launchActivity(this@CompletedOrderDetailsActivity, "previous_order", false)
                                    finish()
                                } else showToast(this@CompletedOrderDetailsActivity, response.body()!!.message, MDToast.TYPE_ERROR)
                            } else {
                                // A body whose status is null is treated like the zero-code case
                                // in the details callback.
                                if (!this@CompletedOrderDetailsActivity.isFinishing) {
                                    openAlertDialog(this@CompletedOrderDetailsActivity)
                                }
                            }
                        }
                    }

                    override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                        // Closes progress and logs the failure, matching the details request's
                        // failure handling.
                        closeProgress()
                        Log.e("customerReorder", "" + t.printStackTrace())
                    }
                })
        }
    }

   /**
    * A variant of reOrder that uses the serverless API and checks HTTP status codes instead of a
    * status field in the body.
    */
   private fun serverlessReOrder(orderId: Long) {
		// The finishing check comes before showProgress, so no indicator is attached to a closing
		// window.
		if (!isFinishing) {
			showProgress()
		}
        if (!isConnected(this)) {
            showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
        } else {
			// Both values go as strings. The mall id is sent unparsed here, while reOrder converts
			// it to Int.
			val params = HashMap<String, String>()
			params["orderId"] = orderId.toString()
			params["mallId"] = getMallId(this)
            val serverlessService = RetroFitService.serverlessService
            serverlessService.reOrder(getSESSION(this), params).enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
					closeProgress()
                    if (response.body() != null) {
						response.code()
                        // Here 200 and 201 are HTTP codes. A 200 reloads the cart and toasts the
                        // body's message, and a 201 runs the same sign-out steps as the details
                        // callback.
                        if (response.code() == 200) {
							getCartApi()
							showToast(this@CompletedOrderDetailsActivity, response.body()!!.message, MDToast.TYPE_SUCCESS)
                        } else if (response.code() == 201) {
							showToast(this@CompletedOrderDetailsActivity, getString(R.string.session_time_out), MDToast.TYPE_ERROR)
							setSessionValid(this@CompletedOrderDetailsActivity, false)
							setCartData(this@CompletedOrderDetailsActivity, null)
							setADDRESS(this@CompletedOrderDetailsActivity, "")
							SignInActivity.launchActivity(this@CompletedOrderDetailsActivity, "order_details", false)
							finish()
                        } else showToast(this@CompletedOrderDetailsActivity, response.message() ?: getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
                    } else showToast(this@CompletedOrderDetailsActivity, response.body()?.message ?: getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
                }
    
                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
					closeProgress()
                    Log.e("customerReorder", "" + t.printStackTrace())
                }
            })
        }
    }

    /**
     * Reloads the cart after a reorder. Only a 401 signs the user out. Every other code ends in
     * realizeChangeListeners.
     */
    private fun getCartApi() {
        CartService.getCartServerless(this@CompletedOrderDetailsActivity, getSESSION(this), object : CartService.OnGetCart {
            override fun onGetCart(cartData: BaseResponseServerless<GetCartApiResponse>, responseCode: Int) {
                // For example, 204 is in range and refreshes the listeners. A 500 also reaches
                // realizeChangeListeners, through the final else.
                if (responseCode in 200..299) {
                    realizeChangeListeners()
                } else if (responseCode == 401) {
                    // Prefers the server's message and falls back to the time-out string when it
                    // is null, then clears state before opening sign-in.
                    showToast(this@CompletedOrderDetailsActivity, cartData.message ?: getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                    setSessionValid(this@CompletedOrderDetailsActivity, false)
                    setCartData(this@CompletedOrderDetailsActivity, null)
                    setADDRESS(this@CompletedOrderDetailsActivity, "")
                    SignInActivity.launchActivity(this@CompletedOrderDetailsActivity, "order_details", false)
                    finish()
                } else realizeChangeListeners()
            }

            // Errors from the cart service are ignored, so the user sees only the reorder toast.
            override fun onError() {}
        })
    }

    /**
     * The default back handling runs first, then the dashboard opens on its "order" section.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        DashboardActivity.launchActivity(this, "order")
    }

    companion object {
        /**
         * A null activity makes this a no-op. The id is stored under the "orderID" key that
         * initViews reads.
         */
        fun launchActivity(mActivity: BaseActivity?, orderID: String) {
            if (mActivity != null) {
                val mIntent = Intent(mActivity, CompletedOrderDetailsActivity::class.java)
                mIntent.putExtra("orderID", orderID)
                fireIntent(mActivity, mIntent, true)
                // The caller is finished, which is why this screen's back handling opens the
                // dashboard explicitly.
                mActivity.finish()
            }
        }
    }
}
