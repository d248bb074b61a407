/*
 * Shows the details of one customer order. It reads an order ID from the launching intent, posts
 * it with the stored session to the order-details endpoint, and fills the toolbar, total, address
 * and item list from the reply. onCreate runs initViews before actionListeners, so the adapter is
 * built and the request is queued before any click can happen. The response callback stores
 * currentOrderDetailsResponse, which the arrow-down dialog reads later. A "201" status ends the
 * session and opens sign-in, while back navigation returns to the dashboard's order section.
 */
package za.co.garnero.onecart.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log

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
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.GetCustomerOrderDetailsReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.GetCustomerOrderDetailsResponse
import za.co.garnero.onecart.model.responseModels.orders.OrderDetailsResponse

class OrderDetailsActivity : BaseActivity() {

    var orderId = ""
    var orderTypeAdapter: OrderTypeAdapter? = null
    /**
     * Set only after a "200" reply with a non-empty item list, and null until then.
     */
    var currentOrderDetailsResponse: GetCustomerOrderDetailsResponse? = null
    var completedOrderDetailsResponse: OrderDetailsResponse? = null

    companion object {
        /**
         * Passes the order ID and flag as extras, fires the intent, then finishes the calling
         * activity. A null activity does nothing.
         */
        fun launchActivity(activity: BaseActivity?, orderID: String, isCurrentOrder: Boolean) {
            activity?.let {
                val intent = Intent(it, OrderDetailsActivity::class.java)
                intent.putExtra("orderID", orderID)
                intent.putExtra("isCurrentOrder", isCurrentOrder)
                Functions.fireIntent(it, intent, true)
                it.finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_details)
        initViews()
        actionListeners()
        setShowBackMessage(false)
    }

    private fun actionListeners() {
        findViewById<AppCompatImageView>(R.id.arrowDown).setOnClickListener {
            // Before a successful reply this passes null details to the dialog.
            CompleteDataDialog(this, null, currentOrderDetailsResponse)
        }
        findViewById<AppCompatImageView>(R.id.imgBack).setOnClickListener {
            DashboardActivity.launchActivity(this, "order")
        }
    }

    private fun initViews() {
        // A missing extra becomes the text "null" through toString(), not an empty string.
        orderId = intent.getStringExtra("orderID").toString()

        findViewById<NestedScrollView>(R.id.nestedScrollView_order).scrollTo(0, 0)
        val context = this
        findViewById<RecyclerView>(R.id.rvOrderType).layoutManager = LinearLayoutManager(context)
        orderTypeAdapter = OrderTypeAdapter(this@OrderDetailsActivity)

        // Without a connection only a toast is shown. No request is made and the list never gets
        // its adapter.
        if (!Functions.isConnected(context)) {
            Functions.showToast(
                this@OrderDetailsActivity,
                getString(R.string.internet_connection),
                MDToast.TYPE_INFO
            )
            return
        }

        // The progress shown here is closed in both onFailure and onResponse.
        if (!isFinishing) {
            showProgress()
        }

        var getCustomerOrderDetailsReq = GetCustomerOrderDetailsReq()
        getCustomerOrderDetailsReq.orderID = orderId
        // The call runs asynchronously. responseCallback is a property initializer, so it already
        // exists when the constructor finishes, before onCreate reaches this line.
        RetroFitService.service.getCustomerOrderDetails(
            PrefUtils.getSESSION(context),
            getCustomerOrderDetailsReq
        ).enqueue(responseCallback)

    }

    /**
     * Goes to the dashboard's order section after the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        DashboardActivity.launchActivity(this, "order")
    }

    val responseCallback =
        object : Callback<BaseResponse<GetCustomerOrderDetailsResponse>> {
            override fun onFailure(
                call: Call<BaseResponse<GetCustomerOrderDetailsResponse>>,
                t: Throwable
            ) {
                closeProgress()
                t.printStackTrace()
                // Concatenating Unit logs the text "kotlin.Unit", so the error detail appears only
                // in the printed stack trace.
                Log.e("getCustomerOrderDetails", "" + Unit)
            }

            override fun onResponse(
                call: Call<BaseResponse<GetCustomerOrderDetailsResponse>>,
                response: Response<BaseResponse<GetCustomerOrderDetailsResponse>>
            ) {
                closeProgress()
                if (response.body() != null) {
                    if (response.body()?.status != null) {
                        // Success needs status "200" and a non-empty orderItemDetails. For
                        // example, a "200" with an empty list fails here, also fails the "201"
                        // check, and ends in the message toast.
                        if (response.body()?.status.equals("200") && response.body()?.details?.orderItemDetails != null && !response.body()!!.details!!.orderItemDetails!!.isEmpty()
                        ) {

                            findViewById<NestedScrollView>(R.id.nestedScrollView_order).scrollTo(
                                0,
                                0
                            )

                            currentOrderDetailsResponse = response.body()!!.details
                            findViewById<TfTextView>(R.id.txtToolbar).text =
                                "Order: #" + currentOrderDetailsResponse!!.ID
                            // The amount is shown with an "R" prefix after Functions.formatNumber.
                            findViewById<TfTextView>(R.id.txtTotalPrice).text =
                                "R" + Functions.formatNumber(currentOrderDetailsResponse!!.net_amount)
                            findViewById<TfTextView>(R.id.txtAddress_details).text =
                                currentOrderDetailsResponse!!.shipping_address1
                            // The adapter is attached only on success, just before the items are
                            // pushed into it.
                            findViewById<RecyclerView>(R.id.rvOrderType).adapter =
                                orderTypeAdapter
                            if (orderTypeAdapter != null) {
                                orderTypeAdapter!!.setCurrentOrderDetailsData(
                                    currentOrderDetailsResponse!!.orderItemDetails
                                )
                            }

                        } else if (response.body()?.status.equals("201")) {
                            // Status "201" is handled as an expired session. The session flag,
                            // cart and address are cleared, sign-in opens with the "order_details"
                            // source, and this screen finishes.
                            Functions.showToast(
                                this@OrderDetailsActivity,
                                getString(R.string.session_time_out),
                                MDToast.TYPE_ERROR
                            )
                            PrefUtils.setSessionValid(this@OrderDetailsActivity, false)
                            SharedPrefManager.setCartData(this@OrderDetailsActivity, null)
                            PrefUtils.setADDRESS(this@OrderDetailsActivity, "")
                            SignInActivity.launchActivity(
                                this@OrderDetailsActivity,
                                "order_details",
                                false
                            )
                            finish()
                        } else {
                            Functions.showToast(
                                this@OrderDetailsActivity,
                                response.body()!!.message,
                                MDToast.TYPE_ERROR
                            )
                        }
                    } else {
                        // A body with no status opens an alert, unless the activity is finishing,
                        // and is logged under the tag ECONNRESET.
                        if (!isFinishing) {
                            Functions.openAlertDialog(this@OrderDetailsActivity)
                        }
                        Log.e("ECONNRESET", "ECONNRESET")
                    }
                } else {
                    // Retrofit leaves body() null for non-2xx responses, so these responses get
                    // only the generic error toast.
                    Functions.showToast(
                        this@OrderDetailsActivity,
                        getString(R.string.something_went_wrong),
                        MDToast.TYPE_ERROR
                    )
                }
            }
        }
}
