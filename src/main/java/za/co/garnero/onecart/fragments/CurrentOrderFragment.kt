/*
 * Shows the user's current orders and lets them cancel an order, open its details or tracking
 * link, or call support. Loading starts in onViewCreated through initViews, which sets this
 * fragment as the adapter's click listener and requests page 1. getOrders gets a result from a
 * CurrentCompletedOrdersMediator, whose then and catch handlers lead to succeededOrderRetrieval or
 * failedOrderRetrieval. Cancelling takes two steps: onCancelOrder stores the order and opens
 * CancelOrderDialog, and the dialog's callback sends the request through cancelOrder, which
 * reloads page 1 on success. A support call first passes a CALL_PHONE permission check whose
 * request code 42 is answered in onRequestPermissionsResult.
 */
package za.co.garnero.onecart.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.kotlinbasews.custom.TfButton

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.orders.CurrentOrderAdapter
import za.co.garnero.onecart.custom.CancelOrderDialog
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.helper.orders.CurrentCompletedOrdersMediator
import za.co.garnero.onecart.model.reqPojo.CancelOrderReq
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.EmptyBodyResponse
import za.co.garnero.onecart.model.responseModels.orders.CancelReason
import za.co.garnero.onecart.model.responseModels.orders.Order
import za.co.garnero.onecart.model.serviceController.OrdersService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.OrderDetailsActivity
import za.co.garnero.onecart.ui.SignInActivity
import za.co.garnero.onecart.ui.profile.AccountWebViewActivity

class CurrentOrderFragment : BaseFragment, CurrentOrderAdapter.ClickListener,
    CancelOrderDialog.OnCancelReasonSelected {

    /**
     * getInstance uses the two-argument constructor, so the fragment holds the mediator directly
     * and also has its position written into its arguments bundle.
     */
    companion object {
        /**
         * Bundle key under which the two-argument constructor stores position and the no-argument
         * constructor reads it back.
         */
        private const val POSITION_KEY = "POSITION_INDEX"
        fun getInstance(position: Int, currentCompletedOrdersMediator: CurrentCompletedOrdersMediator)
                : CurrentOrderFragment =
            CurrentOrderFragment(position, currentCompletedOrdersMediator)
    }

    private var currentOrderAdapter: CurrentOrderAdapter? = null
    /**
     * Set by onCancelOrder before the dialog opens and read in onCancelOrderReasonSelected. It is
     * never cleared here, so a later reason selection acts on the last order chosen.
     */
    private var orderToBeCanceled: CurrentOrderAdapter.CurrentOrder? = null
    /**
     * Null only when the no-argument constructor is used; getOrders then falls back to the parent
     * fragment.
     */
    private val currentCompletedOrdersMediator: CurrentCompletedOrdersMediator?
    val position: Int


    /**
     * No-argument constructor. It has no mediator, so getOrders asks the parent fragment, which
     * holds the pages when the system rebuilds them this way.
     */
    constructor() : super(){

        baseActivity = activity as BaseActivity?
        position = arguments?.getInt(POSITION_KEY) ?: 0
        currentCompletedOrdersMediator = null
    }

    constructor(
        position: Int,
        currentCompletedOrdersMediator: CurrentCompletedOrdersMediator
    ) : super() {
        this.position = position
        this.currentCompletedOrdersMediator = currentCompletedOrdersMediator
        // Any existing arguments bundle is reused rather than replaced, with the position added to
        // it.
        val bundle = arguments ?: Bundle()
        bundle.putInt(POSITION_KEY, position)
        arguments = bundle
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_current_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews() {
        // Tapping the support text runs the permission check, which calls straight away if
        // CALL_PHONE is already granted.
        requireView().findViewById<TextView>(R.id.txtCallSupport).setOnClickListener {
            checkPermission()
        }
        requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView)
            ?.layoutManager = LinearLayoutManager(baseActivityInstance!!)

        // Through ClickListener, the adapter sends cancel, view-order and fleet-link taps back to
        // this fragment.
        currentOrderAdapter = CurrentOrderAdapter(baseActivityInstance!!)
        currentOrderAdapter?.setClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView)
            ?.adapter = currentOrderAdapter

       // The first page is requested as soon as the views exist; the reload after a successful
       // cancellation passes refresh = true instead.
       getOrders(1)
    }


    /**
     * When offline, nothing is fetched and an info toast is shown. The page size is fixed at 50.
     * The mediator given to the constructor is used first; otherwise the parent fragment is used
     * if it implements CurrentCompletedOrdersMediator. If neither exists, the safe-call chain
     * makes no request and registers no handlers.
     */
    private fun getOrders(page: Int, refresh: Boolean = false) {
        if (Functions.isConnected(baseActivity!!)) {
            (currentCompletedOrdersMediator ?: parentFragment as? CurrentCompletedOrdersMediator)?.getOrders(page, 50, refresh)
                ?.apply {
                    // The success handler treats rootResolve as non-null, and both handlers return
                    // the result unchanged. On failure, rootReject is logged, or a fixed message
                    // when it is null.
                    then(false) {
                        succeededOrderRetrieval(it.rootResolve!!)
                        it
                    }
                    `catch`(false) {
                        failedOrderRetrieval(it.rootReject ?: "Unexpected failure to retrieve completed orders")
                        it
                    }
                }
        } else {
            Functions.showToast(
                baseActivityInstance!!,
                baseActivity!!.resources.getString(R.string.internet_connection),
                MDToast.TYPE_INFO
            )
        }
    }

    private fun failedOrderRetrieval(reason: String) {
        Log.e("[CUR_ORD_FRAG_FAIL_GET]", reason)
    }

    /**
     * A non-empty list hides the empty view and shows the list and the empty-view button. An empty
     * list does the reverse and sets the no-results text to the empty-orders string.
     */
    private fun succeededOrderRetrieval(orders: List<Order>) {
        if (orders.isNotEmpty()) {
            requireView().findViewById<View>(R.id.emptyview_currentOrder).visibility =
                View.GONE
            currentOrderAdapter!!.setCurrentOrdersList(orders)
            // This must follow setCurrentOrdersList, because it reads the adapter's filtered list,
            // which is built from the data just set, not from the raw orders.
            updateOrderStatus(currentOrderAdapter!!.getFilteredOrderList())
            requireView()
                .findViewById<RecyclerView>(R.id.ordersRecyclerView)
                ?.visibility =
                View.VISIBLE
            requireView().findViewById<TfButton>(R.id.btnEmptyview_empty)
                ?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<View>(R.id.emptyview_currentOrder).visibility =
                View.VISIBLE
            requireView()
                .findViewById<RecyclerView>(R.id.ordersRecyclerView)
                ?.visibility =
                View.GONE
            requireView().findViewById<TfButton>(R.id.btnEmptyview_empty)
                ?.visibility = View.GONE

            requireView().findViewById<TfTextView?>(R.id.txtNoResults)
                ?.apply {
                    text = getString(R.string.empty_orders)
                }

        }
    }

    /**
     * Handles a stored notification once. Only the event "onecart.order.driver.started" can open
     * tracking, and only when the filtered list has an order with the notification's order ID, the
     * delivery task ID is not blank, and that order's trimmed tracking URL is not empty. Example:
     * event driver.started with orderID "A1", where A1 is listed with a blank URL: nothing opens,
     * but the notification is still cleared.
     */
    private fun updateOrderStatus(orderFilteredList: List<CurrentOrderAdapter.CurrentOrder>) {
        val notification = PrefUtils.getNotificationData(baseActivityInstance!!)
        if (notification != null && !notification.event.isBlank()) {
            if (notification.event == "onecart.order.driver.started"){
                val orderID = notification.orderID
                val deliveryTaskID = notification.deliveryTaskID
                // Open tracking for the first order matching the notification
                for (order in orderFilteredList) {
                    if (order.order_id == orderID) {
                        val trackingUrl = order.order_tracking_url.trim()
                        if (!deliveryTaskID.isBlank() && trackingUrl != "") {
                            AccountWebViewActivity.launchActivity(baseActivity!!, 5, trackingUrl)
                        }
                        break
                    }
                }
            }
            // The notification is cleared for any non-blank event, matched or not, so it cannot
            // open tracking again on a later load.
            PrefUtils.setNotificationData(baseActivityInstance, null)
        }
    }

    override fun onCancelOrder(order: CurrentOrderAdapter.CurrentOrder) {
        this.orderToBeCanceled = order
        // The dialog is given this fragment as its OnCancelReasonSelected listener, so the chosen
        // reason comes back through onCancelOrderReasonSelected.
        CancelOrderDialog(baseActivity!!, this as CancelOrderDialog.OnCancelReasonSelected)
    }

    private fun cancelOrder(order: CurrentOrderAdapter.CurrentOrder, cancelReasonID: String){
        baseActivityInstance?.showProgress()
        val req = CancelOrderReq()
        req.orderID = order.order_id
        // cancelReasonID must be a decimal integer string; toInt throws NumberFormatException
        // otherwise, before any request is sent.
        req.cancelReason = cancelReasonID.toInt()

        if (!baseActivity!!.isFinishing) {
            baseActivity!!.showProgress()
        }
        OrdersService.cancelOrder(
            PrefUtils.getSESSION(baseActivityInstance!!),
            req,
            object : OrdersService.OnCancelOrder {
                override fun onSuccess(
                    it: BaseResponseServerless<EmptyBodyResponse>,
                    status: Int
                ) {
                    // Progress is closed in both onSuccess and onError, so every shown spinner is
                    // dismissed whatever the outcome.
                    baseActivity!!.closeProgress()
                    // Any 2xx status shows the server message (asserted non-null), records the
                    // cancellation in SegmentAnalytics and reloads page 1 with refresh. Statuses
                    // other than 2xx and 401 only show the server message, or a fixed fallback
                    // when it is null, and only while the activity is not finishing.
                    when (status) {
                        in 200..299 -> {
                            Functions.showToast(
                                baseActivityInstance!!,
                                it.message!!,
                                MDToast.TYPE_SUCCESS
                            )
                            SegmentAnalytics.orderCancelled(baseActivityInstance!!, order.order_id)
                            getOrders(1, refresh = true)
                        }

                        // An expired session is handled by marking it invalid, clearing cart data
                        // and the stored address, opening sign-in with "cart" and false, and
                        // finishing the hosting activity.
                        401 -> {
                            Functions.showToast(
                                baseActivity!!,
                                it.message
                                    ?: baseActivity!!.resources.getString(R.string.session_time_out),
                                MDToast.TYPE_ERROR
                            )
                            PrefUtils.setSessionValid(baseActivity!!, false)
                            SharedPrefManager.setCartData(baseActivity!!, null)
                            PrefUtils.setADDRESS(baseActivity!!, "")
                            SignInActivity.launchActivity(
                                baseActivity!!,
                                "cart",
                                false
                            )
                            baseActivity!!.finish()
                        }
                        else -> {
                            if (!baseActivity!!.isFinishing) {
                                Functions.showToast(
                                    baseActivity!!,
                                    it.message ?: "Something went wrong, couldn't cancel your order",
                                    MDToast.TYPE_ERROR
                                )
                            }
                        }
                    }
                }

                // On a request failure, the spinner is closed and the error is logged; no message
                // is shown to the user.
                override fun onError(t: Throwable) {
                    baseActivity!!.closeProgress()
                    Log.e("[CURR_ORDERS_CANCEL]", t.message ?: "")
                    t.printStackTrace()
                }
            })
    }

    /**
     * Calls right away when CALL_PHONE is already granted; otherwise it asks for it. Both
     * rationale branches make the same request, asked through the fragment so that the answer comes
     * back to it. The request code 42 must match the one checked in onRequestPermissionsResult.
     */
    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(
                baseActivity!!,
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    baseActivity!!,
                    Manifest.permission.CALL_PHONE
                )
            ) {
                requestPermissions(
                    arrayOf(Manifest.permission.CALL_PHONE),
                    42
                )
            } else {
                requestPermissions(
                    arrayOf(Manifest.permission.CALL_PHONE),
                    42
                )
            }
        } else {
            callPhone()
        }
    }

    /**
     * Only request code 42 is handled; other codes are ignored. A denial, or an empty grant array
     * such as from an interrupted request, shows an error toast instead of calling.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            42 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone()
                } else {
                    Functions.showToast(
                        baseActivity!!, "Call permission is required",
                        MDToast.TYPE_ERROR
                    )
                }
            }
        }
    }

    private fun callPhone() {
        // ACTION_CALL dials without asking the user, which is why it is reached only after
        // CALL_PHONE is granted.
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:0105550100")))
    }

    override fun onViewOrder(orderId: String) {
        OrderDetailsActivity.launchActivity(baseActivityInstance, orderId, true)
    }

    override fun onFleetLinkClicked(fleetLink: String) {
        // Blank or whitespace-only links are ignored, and the trimmed link is opened in the
        // account web view.
        if (fleetLink.trim() != "")
            AccountWebViewActivity.launchActivity(baseActivity!!, 5, fleetLink.trim())
    }

    override fun onCancelOrderReasonSelected(cancelReason: CancelReason) {
        // If onCancelOrder has not stored an order, the selected reason is dropped and no request
        // is made.
        orderToBeCanceled?.let { cancelOrder(it, cancelReason.reasonID) }
    }


}
