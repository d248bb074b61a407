/*
 * Hosts a two-tab order screen for signed-in real users and shows an empty view with a sign-in
 * button to everyone else. When the session check passes, initViews connects a ViewPager2 to an
 * OrderPagerAdapter that takes this fragment as its CurrentCompletedOrdersMediator. It then links
 * the pager to the TabLayout and jumps to the tab index stored in the arguments. The pages load
 * data through getOrders, which caches one Promise per page and page size and calls OrdersService
 * once per key unless a refresh is asked for. On a 401 response it clears the stored session, cart
 * and address and sends the user to sign-in.
 */
package za.co.garnero.onecart.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager2.widget.ViewPager2

import com.app.kotlinbasews.custom.TfButton
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.OrderPagerAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.Promise
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.helper.orders.CurrentCompletedOrdersMediator
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.orders.Order
import za.co.garnero.onecart.model.serviceController.OrdersService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity
import za.co.garnero.onecart.ui.profile.ProfileActivity

class OrdersFragment : BaseFragment, CurrentCompletedOrdersMediator {

    /**
     * Right margin, in pixels, given to every tab except the last.
     */
    private val betweenSpace = 50
    /**
     * The outer key is the page number and the inner key is the page size; a null inner value
     * means no request is cached for that pair.
     */
    private val getOrdersPromises = mutableMapOf<Int, MutableMap<Int, Promise<List<Order>, String>?>>()

    /**
     * No-argument form used when the framework recreates the fragment.
     */
    constructor() : super() {
        baseActivity = (activity as BaseActivity?)
    }

    companion object {
        /**
         * Stores the tab index to open first under "tabPos"; initViews reads it with
         * requireArguments, which throws when a fragment has no arguments, and this is the only
         * shown path that sets them.
         */
        fun getInstance(baseActivity: BaseActivity, tabPos: Int): OrdersFragment {
            val args = Bundle()
            args.putInt("tabPos", tabPos)
            val fragment = OrdersFragment(baseActivity)
            fragment.arguments = args
            return fragment
        }
    }

    constructor(baseActivity: BaseActivity) : super() {
        this.baseActivity = baseActivity
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only a valid session belonging to a real user gets the orders UI; anyone else sees the
        // empty view, whose button opens SignInActivity with "order".
        if (PrefUtils.isSessionValid(baseActivity!!) && PrefUtils.isRealUser(baseActivity!!)) {
            requireView().findViewById<LinearLayout>(R.id.llOrder).visibility = LinearLayout.VISIBLE
            requireView().findViewById<View>(R.id.emptyview_order).visibility = LinearLayout.GONE
            // An empty stored address hides the label with INVISIBLE, so the label still keeps its
            // space in the layout.
            if (PrefUtils.getADDRESS(baseActivity!!) == "") {
                requireView().findViewById<TextView>(R.id.txtAddressName).visibility = TextView.INVISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.txtAddressName).visibility = TextView.VISIBLE
                requireView().findViewById<TextView>(R.id.txtAddressName).setText(PrefUtils.getADDRESS(baseActivity!!))

            }

            initViews()
            actionListner()
        } else {
            requireView().findViewById<LinearLayout>(R.id.llOrder).visibility = LinearLayout.GONE
            requireView().findViewById<View>(R.id.emptyview_order).visibility = LinearLayout.VISIBLE

            requireView().findViewById<TfButton>(R.id.btnEmptyview).setText("Sign In")
            requireView().findViewById<TfTextView>(R.id.txtEmptyviewwithbtn).setText("You need to be logged in to use this functionality")
            requireView().findViewById<TfButton>(R.id.btnEmptyview).setOnClickListener {
                SignInActivity.launchActivity(baseActivity!!, "order")
            }

        }
    }

    private fun actionListner() {
        requireView().findViewById<SimpleDraweeView>(R.id.imgAdmin).setOnClickListener {
            ProfileActivity.launchActivity(baseActivity!!)
        }
    }

    /**
     * Must run after the view exists, because every lookup goes through requireView; onViewCreated
     * calls it only for signed-in real users.
     */
    private fun initViews() {
        if (PrefUtils.isSessionValid(baseActivity!!) && PrefUtils.isRealUser(baseActivity!!)) {
            requireView().findViewById<SimpleDraweeView>(R.id.imgAdmin).setImageURI(PrefUtils.getCustomerData(baseActivity!!)?.imageURL)
        }
        requireView().findViewById<TabLayout>(R.id.tabOrder).setTabIndicatorFullWidth(false)
        requireView().findViewById<TabLayout>(R.id.tabOrder).setTabGravity(TabLayout.GRAVITY_FILL)
        requireView().findViewById<AppCompatImageView>(R.id.imgLogo).setImageResource(R.drawable.ic_back_green)

        val tabPos = requireArguments().getInt("tabPos")

        requireView().findViewById<AppCompatImageView>(R.id.imgLogo).setOnClickListener {
            baseActivity!!.onBackPressed()
        }

        requireView().findViewById<ViewPager2>(R.id.viewPagerOrder).apply {
            // Two pages, both given this fragment as their mediator, so every page's order request
            // goes through getOrders below.
            adapter = OrderPagerAdapter(this@OrdersFragment as CurrentCompletedOrdersMediator, childFragmentManager, this@OrdersFragment.lifecycle, 2)
        }

        // Position 0 is labelled Completed Orders and position 1 Current Order, so a tabPos of 1
        // opens the current order.
        TabLayoutMediator(requireView().findViewById<TabLayout>(R.id.tabOrder), requireView().findViewById<ViewPager2>(R.id.viewPagerOrder)) { tab, position ->
            tab.text = if (position == 0) "Completed Orders" else "Current Order"
        }.attach()

        // Moves the pager to the tapped tab's position; unselecting or reselecting a tab needs no
        // action.
        requireView().findViewById<TabLayout>(R.id.tabOrder).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                requireView().findViewById<ViewPager2>(R.id.viewPagerOrder).currentItem = tab!!.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

        })

        // Posted to the main looper rather than run inline, so the jump to tabPos happens after
        // the adapter and mediator above are set up; false switches pages without the scroll
        // animation.
        Handler(Looper.getMainLooper()).postDelayed({
            requireView().findViewById<ViewPager2>(R.id.viewPagerOrder).setCurrentItem(tabPos, false)
        }, 1L)

        // Spacing between tabs
        (requireView().findViewById<TabLayout>(R.id.tabOrder).getChildAt(0) as ViewGroup).apply {
            // -1 in favor of not touching the last tab.
            for (i in 0 until childCount - 1) {
                val mlp = getChildAt(i).layoutParams as ViewGroup.MarginLayoutParams

                mlp.rightMargin = betweenSpace
            }
        }
    }

    /**
     * Synchronized so that calls from different pages read and replace cache entries one at a
     * time. For example, two calls with page 1, perPage 10 and refresh false return the same
     * promise and start only one request. A third call with refresh true starts a new request and
     * replaces the entry. A rejected promise stays cached, so later non-refresh calls for that key
     * get it again until a refresh replaces it.
     */
    @Synchronized
    override fun getOrders(
        page: Int,
        perPage: Int,
        refresh: Boolean
    ): Promise<List<Order>, String> {


        // Returns a fresh rejected promise without caching it and without touching the network, so
        // the map only holds requests made while the fragment is attached.
        if (isDetached || isRemoving || baseActivityInstance == null) {
            val promise = Promise<List<Order>, String>()

            promise.reject(
                Promise.ResolveReject(
                    reason = "Fragment is in detached state"
                )
            )

            return promise
        }

        // Creates the inner map for a page the first time that page is asked for.
        if (getOrdersPromises[page] == null) {
            getOrdersPromises[page] = mutableMapOf()
        }

        var getOrdersPromise = getOrdersPromises[page]?.get(perPage)

        if (refresh && getOrdersPromise != null) {
            getOrdersPromises[page]?.set(perPage, null)

        }

        // The new promise is stored before the request starts, so a call that arrives while the
        // request is still running gets this same promise.
        if (refresh || getOrdersPromise == null) {
            getOrdersPromise = Promise()

            getOrdersPromises[page]?.set(perPage, getOrdersPromise)


            // The progress indicator opened here is closed in both callbacks, on error and on
            // success.
            baseActivityInstance?.showProgress()
            OrdersService.getOrderHistory(PrefUtils.getSESSION(baseActivityInstance!!), page, perPage, object : OrdersService.OnOrderHistory {
                override fun onError(t: Throwable) {
                    getOrdersPromise.reject(
                        Promise.ResolveReject(
                            reason = t.message
                        )
                    )

                    baseActivityInstance?.closeProgress()
                    Log.e("[ORD_FRAG_GET_ORDERS]", t.message ?: "")
                    t.printStackTrace()
                }

                override fun onSuccess(response: BaseResponseServerless<List<Order>>, responseCode: Int) {
                    baseActivityInstance?.closeProgress()
                    // Any 2xx code resolves with the response details; every other code rejects
                    // with the server message.
                    if (responseCode in 200..299) {

                        getOrdersPromise.resolve(
                            Promise.ResolveReject(
                                details = response.details
                            )
                        )
                    } else {
                        // After rejecting, and only while the fragment is still attached, it marks
                        // the session invalid, clears the cart and address, opens SignInActivity
                        // with "checkout" and finishes the host activity.
                        if (responseCode == 401) {
                            getOrdersPromise.reject(
                                Promise.ResolveReject(
                                    reason = response.message
                                )
                            )

                            if (!isDetached && !isRemoving) {
                                baseActivityInstance?.apply {
                                    Functions.showToast(this, this@OrdersFragment.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                                    PrefUtils.setSessionValid(this, false)
                                    SharedPrefManager.setCartData(this, null)
                                    PrefUtils.setADDRESS(this, "")
                                    SignInActivity.launchActivity(this, "checkout", false)
                                    finish()
                                }
                            }


                        } else {

                            getOrdersPromise.reject(
                                Promise.ResolveReject(
                                    reason = response.message
                                )
                            )

                            // The rejection above happens even if the fragment is gone, but the
                            // toast is shown only while the fragment is attached.
                            if (!isRemoving && !isDetached) {
                                baseActivityInstance?.apply {
                                    Functions.showToast(this, response.message ?: "Something went wrong, couldn't fetch your orders", MDToast.TYPE_ERROR)
                                }
                            }
                        }
                    }
                }

            })
        }

        // Non-null here, since it is either the cached promise or the one created above.
        return getOrdersPromise!!
    }

}
