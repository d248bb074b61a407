/*
 * Shows the customer's completed orders in a list and lets them place any of them again. When the
 * view is created, the list and its adapter are set up. Page 1 is then requested, 50 orders per
 * page, from a CurrentCompletedOrdersMediator: either the one given to the constructor or the
 * parent fragment. The result switches the screen between the list and an empty view. A reorder
 * tap from the adapter comes back through onClickReOrder to a network reorder call, which on
 * success reloads the cart. A session-timeout answer, from either call, clears session, cart and
 * address, opens sign-in and finishes the activity.
 */
package za.co.garnero.onecart.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.kotlinbasews.custom.TfButton

import java.net.HttpURLConnection

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.orders.PreviousOrderAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.helper.orders.CurrentCompletedOrdersMediator
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.CustomerReorderRequest
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.orders.Order
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

class PreviousOrderFragment : BaseFragment, PreviousOrderAdapter.OnClickReorder {

    private var previousOrderAdapter: PreviousOrderAdapter? = null
    private val position: Int
    /**
     * Source of orders. When null, getOrders falls back to the parent fragment if it implements
     * the mediator interface, and requests nothing if it does not.
     */
    private val currentCompletedOrdersMediator: CurrentCompletedOrdersMediator?

    constructor() : super() {
        setBaseActivity(activity as BaseActivity?)
        // Reads the same key that the other constructor writes through POSITION_KEY. It defaults
        // to 0 when there are no arguments or no entry.
        position = arguments?.getInt("POSITION_INDEX", 0) ?: 0
        // With no mediator here, getOrders asks the parent fragment, which holds the pages when
        // the system rebuilds them this way.
        currentCompletedOrdersMediator = null
    }

    constructor(
        position: Int,
        currentCompletedOrdersMediator: CurrentCompletedOrdersMediator
    ): super() {
        this.position = position
        this.currentCompletedOrdersMediator = currentCompletedOrdersMediator

        // Reuses any existing arguments bundle, so the position can be read back by the
        // no-argument constructor when the system recreates the fragment.
        val bundle = arguments ?: Bundle()
        bundle.putInt(POSITION_KEY, position)
        arguments = bundle
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_previous_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
    }

    private fun initViews() {

        requireView().findViewById<RecyclerView>(R.id.rvPreviousOrder)?.apply {
            // A LinearLayoutManager built from a context alone lays the orders out as a vertical
            // list.
            layoutManager = LinearLayoutManager(getBaseActivityInstance()!!)
        }

        previousOrderAdapter = PreviousOrderAdapter(getBaseActivityInstance()!!)
        // The fragment itself receives reorder taps, which onClickReOrder forwards to reOrder.
        previousOrderAdapter!!.setClickListener(this)

        requireView().findViewById<RecyclerView>(R.id.rvPreviousOrder)?.apply {
            adapter = previousOrderAdapter
        }

        // Only the first page is requested, and refresh keeps its default of false.
        getOrders(1)
    }

    /**
     * page and refresh go straight to the mediator along with a fixed page size of 50. When
     * offline, only an info toast is shown and no request is made.
     */
    private fun getOrders(page: Int, refresh: Boolean = false) {
        if (Functions.isConnected(getBaseActivity()!!)) {

            (currentCompletedOrdersMediator ?: parentFragment as? CurrentCompletedOrdersMediator)?.apply {

                val promise = getOrders(page, 50, refresh)
                // then and catch are registered on the same promise, and each handler returns its
                // argument unchanged. A resolved result whose rootResolve is null would throw at
                // the non-null assertion.
                promise.then(false) { r ->
                    succeededOrderRetrieval(r.rootResolve!!)
                    r
                }
                promise.catch(false) {
                    failedOrderRetrieval(it.rootReject ?: "Unexpected failure to retrieve completed orders")
                    it
                }

            }

        } else
            Functions.showToast(
                getBaseActivityInstance()!!,
                getBaseActivity()!!.resources.getString(R.string.internet_connection),
                MDToast.TYPE_INFO
            )
    }

    /**
     * Failures are only logged, so the list and empty view keep whatever state they had.
     */
    private fun failedOrderRetrieval(reason: String) {
        Log.e("[PRV_ORD_FRAG_FAIL_GET]", reason)
    }

    private fun succeededOrderRetrieval(orders: List<Order>) {
        // Both branches set the visibility of the list, the empty view and the button. A non-empty
        // list shows the list and the button; an empty one shows the empty view with the
        // no-results text. After each call exactly one of list and empty view is visible.
        if (orders.isNotEmpty()) {
            requireView().findViewById<View?>(R.id.emptyview_Previousorder)?.visibility =
                View.GONE
            previousOrderAdapter!!.setCompletedOrdersList(orders)
            requireView().findViewById<RecyclerView?>(R.id.rvPreviousOrder)?.visibility =
                View.VISIBLE
            requireView().findViewById<TfButton?>(R.id.btnEmptyview_empty)?.visibility =
                View.VISIBLE

        } else {
            requireView().findViewById<View?>(R.id.emptyview_Previousorder)?.visibility =
                View.VISIBLE
            requireView().findViewById<RecyclerView?>(R.id.rvPreviousOrder)?.visibility =
                View.GONE
            requireView().findViewById<TfButton?>(R.id.btnEmptyview_empty)?.visibility =
                View.GONE
            requireView().findViewById<TfTextView?>(R.id.txtNoResults)?.text =
                getString(R.string.empty_orders)
        }
    }

    private fun reOrder(orderId: Long) {
        if (!Functions.isConnected(getBaseActivityInstance()!!)) {
            Functions.showToast(
                getBaseActivityInstance()!!,
                getBaseActivityInstance()!!.resources.getString(R.string.internet_connection),
                MDToast.TYPE_INFO
            )
            return
        }

        val request = CustomerReorderRequest()

        // Integer.parseInt throws NumberFormatException if the stored mall id is not a decimal
        // integer, which would end reOrder before any request is sent.
        val mallId = PrefUtils.getMallId(getBaseActivityInstance())

        request.apply {
            this.orderID = orderId
            mallID = Integer.parseInt(mallId)
        }

        // The call runs asynchronously. Inside the callbacks the base activity instance is looked
        // up again each time it is used.
        RetroFitService.service
            .customerReorder(
                PrefUtils.getSESSION(getBaseActivityInstance()!!),
                request
            ).enqueue(
                object : Callback<BaseResponse<Any>> {
                    override fun onResponse(
                        call: Call<BaseResponse<Any>>,
                        response: Response<BaseResponse<Any>>
                    ) {
                        // A missing body produces no feedback at all. A body without a status
                        // opens the alert dialog, but only if the activity is not already
                        // finishing.
                        if (response.body() != null)
                            if (response.body()?.status != null) {
                                when {
                                    // Status is compared as a string. "200" reloads the cart and
                                    // shows the server message as a success; "201" is treated as a
                                    // session timeout. Any other code, for example "500", shows
                                    // the server message as an error.
                                    response.body()?.status.equals("200") -> {
                                        getCartApi()

                                        Functions.showToast(
                                            getBaseActivityInstance()!!,
                                            response.body()!!.message,
                                            MDToast.TYPE_SUCCESS
                                        )
                                    }

                                    response.body()?.status.equals("201") -> {
                                        Functions.showToast(
                                            getBaseActivityInstance()!!,
                                            getBaseActivityInstance()!!.resources.getString(R.string.session_time_out),
                                            MDToast.TYPE_ERROR
                                        )
                                        // Logout sequence: mark the session invalid, clear the
                                        // cached cart and the address, and open sign-in tagged
                                        // "previous_order". Finishing the current activity then
                                        // removes it from the back stack.
                                        PrefUtils.setSessionValid(
                                            getBaseActivityInstance()!!,
                                            false
                                        )
                                        SharedPrefManager.setCartData(
                                            getBaseActivityInstance()!!,
                                            null
                                        )
                                        PrefUtils.setADDRESS(getBaseActivityInstance()!!, "")
                                        SignInActivity.launchActivity(
                                            getBaseActivityInstance()!!,
                                            "previous_order", false
                                        )
                                        getBaseActivityInstance()!!.finish()
                                    }

                                    else -> {
                                        Functions.showToast(
                                            getBaseActivityInstance()!!,
                                            response.body()!!.message,
                                            MDToast.TYPE_ERROR
                                        )
                                    }
                                }
                            } else {
                                if (!getBaseActivityInstance()!!.isFinishing)
                                    Functions.openAlertDialog(getBaseActivityInstance()!!)
                            }
                    }

                    // On a transport failure any progress indicator is closed while the activity
                    // is still reachable. The error is only logged, with no message to the user.
                    override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                        if (getBaseActivityInstance() != null)
                            getBaseActivityInstance()!!.closeProgress()

                        t.printStackTrace()

                        Log.e("customerReorder", "${Unit}")
                    }
                }
            )
    }

    private fun getCartApi() {
        CartService.getCartServerless(
            getBaseActivityInstance()!!, PrefUtils.getSESSION(getBaseActivityInstance()!! as Context),
            object : CartService.OnGetCart {
                override fun onGetCart(
                    cartResponse: BaseResponseServerless<GetCartApiResponse>,
                    status: Int
                ) {
                    // Only 401 takes the logout path, showing the server message if there is one
                    // and otherwise the session-timeout text. Every other status ends in
                    // realizeChangeListeners: 204 through the first branch, 500 through the final
                    // else.
                    if (status in 200..299) {
                        getBaseActivityInstance()!!.realizeChangeListeners()
                    } else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Functions.showToast(
                            getBaseActivityInstance()!!,
                            cartResponse.message
                                ?: getBaseActivityInstance()!!.resources
                                    .getString(R.string.session_time_out),
                            MDToast.TYPE_ERROR
                        )

                        PrefUtils.setSessionValid(getBaseActivityInstance()!!, false)

                        SharedPrefManager.setCartData(getBaseActivityInstance()!!, null)

                        PrefUtils.setADDRESS(getBaseActivityInstance()!! as Context, "")

                        SignInActivity.launchActivity(
                            getBaseActivityInstance()!!,
                            "previous_order", false
                        )
                        getBaseActivityInstance()!!.finish()

                    } else getBaseActivityInstance()!!.realizeChangeListeners()
                }

                // Errors from the cart reload are ignored. The reorder success toast is shown in
                // either case, since it is raised right after getCartApi is called.
                override fun onError() {}
            })
    }

    companion object {
        private const val POSITION_KEY = "POSITION_INDEX"

        /**
         * Builds the fragment with a position and a mediator. The constructor also stores the
         * position in the arguments under POSITION_KEY.
         */
        fun getInstance(
            position: Int,
            currentCompletedOrdersMediator: CurrentCompletedOrdersMediator
        ): PreviousOrderFragment
            = PreviousOrderFragment(position, currentCompletedOrdersMediator)
    }

    /**
     * Called by PreviousOrderAdapter through the OnClickReorder interface when the user taps
     * reorder on an order.
     */
    override fun onClickReOrder(orderId: Long) {
        reOrder(orderId)
    }

}
