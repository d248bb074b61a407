/*
 * Shows the user's shopping lists loaded from the server and lets the user create a list or add a
 * whole list to the cart. Each onResume rebuilds the list with a do-nothing adapter and calls
 * getShoppingListApi, whose shared responseCallback then shows either the loaded lists with a
 * working adapter or the empty view. Adding a list posts a wishlist-to-cart request and, on
 * success, refreshes the cart through CartService. A "201" status from either request, or 401 from
 * the cart refresh, clears the session, cart and address prefs and opens sign-in, finishing this
 * screen.
 */
package za.co.garnero.onecart.ui

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_profile_shoppinglist.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.ShoppingListAdapter
import za.co.garnero.onecart.custom.AddWishListDialog
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.WishlistToCartRequest
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.GetWishListCategoryResponse
import za.co.garnero.onecart.model.serviceController.CartService

class ProfileShoppingListActivity : BaseActivity() {
    /**
     * Lists currently shown. Each successful load assigns a new list rather than filling this one,
     * so an adapter built earlier keeps the old reference until a new adapter is set.
     */
    var WishListProduct: MutableList<GetWishListCategoryResponse> = ArrayList<GetWishListCategoryResponse>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_shoppinglist)
        setShowBackMessage(false)
        imgBack.setOnClickListener { onBackPressed() }
        // Listeners are set once here, while loading runs from onResume so that the list is
        // refreshed each time the screen comes back.
        acionListner()
    }

    private fun acionListner() {
        // Opens the dashboard and finishes every activity in this task's stack, so Back cannot
        // return to this empty screen.
        btnEmptyview_empty.setOnClickListener {
            DashboardActivity.launchActivity(this@ProfileShoppingListActivity, "dashboard")
            finish()
            finishAffinity()
        }

        imgAddShoppingList.setOnClickListener{
            // When the dialog reports a save, the lists are reloaded so that the new list appears.
            AddWishListDialog(this, object : AddWishListDialog.OnItemClickSave {
                override fun onItemClicksave() {
                    getShoppingListApi()
                }
            })
        }
    }

    /**
     * Runs from every onResume, so each return to the screen resets the adapter and fetches again.
     */
    private fun initview() {

        rvSL!!.layoutManager = LinearLayoutManager(this)
        // Placeholder adapter; the real one with click handling is set once the list is loaded
        rvSL.adapter = ShoppingListAdapter(this, WishListProduct,object : ShoppingListAdapter.OnClickBtnAdd {
            override fun onClickBtnadd(wishlistId: Int) {
            }

            override fun onRemove() {
            }
        })

        getShoppingListApi()
    }

    /**
     * With no connection this only shows a toast and leaves the current list and views unchanged.
     * Otherwise it shows progress, unless the activity is finishing, and enqueues the request with
     * the stored session; the result arrives in responseCallback.
     */
    internal fun getShoppingListApi() {
        if (!Functions.isConnected(this)) {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
            return
        }

        if (!isFinishing) {
            showProgress()
        }
        val call = RetroFitService.service.getWishlistCategoryList(PrefUtils.getSESSION(this))
        call.enqueue(responseCallback)
    }

    //Api Calling
    val responseCallback: Callback<BaseResponse<List<GetWishListCategoryResponse>>> = object : Callback<BaseResponse<List<GetWishListCategoryResponse>>> {
        // On a network failure the progress is closed and the list and views keep whatever they
        // showed before.
        override fun onFailure(call: Call<BaseResponse<List<GetWishListCategoryResponse>>>, t: Throwable) {
            t.printStackTrace()
            Log.e("getWishlistCategoryList", "" + Unit)
            closeProgress()
        }

        override fun onResponse(call: Call<BaseResponse<List<GetWishListCategoryResponse>>>, response: Response<BaseResponse<List<GetWishListCategoryResponse>>>) {
            // Progress is closed first, so every response path below ends it.
            closeProgress()
            if (response.body() != null) {
                if (response.body()?.status != null) {
                    // Status is compared as a string. For example, status "200" with an empty or
                    // null details list goes to the empty view, not the list.
                    if ("200" == response.body()?.status) {
                        if (response.body()?.details != null && !response.body()!!.details!!.isEmpty()) {
                            rvSL.visibility = View.VISIBLE
                            emptyview_shoppinglist.visibility = View.GONE
                            // The cast needs the parsed list to be a MutableList; any other list
                            // type would throw ClassCastException here.
                            WishListProduct = (response.body()!!.details) as MutableList<GetWishListCategoryResponse>
                            rvSL.adapter = ShoppingListAdapter(
                                this@ProfileShoppingListActivity,WishListProduct,
                                object : ShoppingListAdapter.OnClickBtnAdd {
                                    override fun onClickBtnadd(wishlistId: Int) {
                                        // Adds every item of the tapped list to the cart by its
                                        // id.
                                        BtnAddWishListApi(wishlistId)
                                    }

                                    override fun onRemove() {
                                        // After the adapter reports a removal, the whole list is
                                        // fetched again rather than patched locally.
                                        getShoppingListApi()
                                    }
                                }
                            )
                        } else {
                            emptyview_shoppinglist.visibility = View.VISIBLE
                            rvSL.visibility = View.GONE
                            txtNoResults.setText("No Shopping List Found")
                            btnEmptyview_empty.setText("Continue Shopping")
                        }
                    } else {
                        // "201" is treated as an expired session: the session flag, cached cart
                        // and address are cleared before sign-in opens and this screen closes.
                        if (response.body()?.status.equals("201", ignoreCase = true)) {
                            Functions.showToast(this@ProfileShoppingListActivity, this@ProfileShoppingListActivity.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                            PrefUtils.setSessionValid(this@ProfileShoppingListActivity, false)
                            SharedPrefManager.setCartData(this@ProfileShoppingListActivity, null)
                            PrefUtils.setADDRESS(this@ProfileShoppingListActivity, "")
                            SignInActivity.launchActivity(this@ProfileShoppingListActivity, "profile_shopping_list", false)
                            finish()
                        } else{
                            // Any other status shows the server's message and leaves the views as
                            // they were.
                            Functions.showToast(this@ProfileShoppingListActivity,response.body()!!.message,MDToast.TYPE_ERROR)
                        }
                    }
                } else {
                    // A body without a status opens an alert, skipped while finishing because a
                    // dialog cannot attach to a closing window.
                    if (!this@ProfileShoppingListActivity.isFinishing)
                        Functions.openAlertDialog(this@ProfileShoppingListActivity)
                }
            } else {
                // Retrofit gives a null body for non-2xx HTTP responses, so those end here.
                Functions.showToast(this@ProfileShoppingListActivity, resources.getString(R.string.something_went_wrong),MDToast.TYPE_ERROR)
            }
        }
    }

    /**
     * Unlike getShoppingListApi, this does not show progress, though onFailure still calls
     * closeProgress.
     */
    internal fun BtnAddWishListApi(wishlistId: Int) {
        if (!Functions.isConnected(this)) {
            Functions.showToast(this, resources.getString(R.string.internet_connection),MDToast.TYPE_INFO)
            return
        }
        val wishlistToCartRequest = WishlistToCartRequest()

        // The stored mall id is sent together with the list id in the request.
        val mallID = PrefUtils.getMallId(this)

        wishlistToCartRequest.wishlistID = wishlistId
        wishlistToCartRequest.mallID = mallID;

        val call = RetroFitService.service
                .wishlistToCart(PrefUtils.getSESSION(this), wishlistToCartRequest)
        call.enqueue(object : Callback<BaseResponse<Any>> {
            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                closeProgress()
                t.printStackTrace()
                Log.e("wishlistToCart", "" + Unit)
            }

            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                if (response.body() != null) {
                    if (response.body()?.status != null) {
                        if (response.body()?.status.equals("200", ignoreCase = true)
                        ) {
                           // The cart refresh runs asynchronously, so the success toast appears
                           // before it completes.
                           getCartApi()
                            Functions.showToast(this@ProfileShoppingListActivity, response.body()!!.message, MDToast.TYPE_SUCCESS)
                        } else if (response.body()?.status.equals("201", ignoreCase = true)) {
                            Functions.showToast(
                                this@ProfileShoppingListActivity, this@ProfileShoppingListActivity.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR
                            )
                            PrefUtils.setSessionValid(this@ProfileShoppingListActivity, false)
                            SharedPrefManager.setCartData(this@ProfileShoppingListActivity, null)
                            PrefUtils.setADDRESS(this@ProfileShoppingListActivity, "")
                            // Same logout steps as the list request, but sign-in is opened with
                            // the "shopping_list" tag.
                            SignInActivity.launchActivity(this@ProfileShoppingListActivity, "shopping_list", false)
                            finish()
                        } else {
                            Functions.showToast(this@ProfileShoppingListActivity, response.body()!!.message, MDToast.TYPE_ERROR)
                        }
                    } else {
                        if (!this@ProfileShoppingListActivity.isFinishing) Functions.openAlertDialog(this@ProfileShoppingListActivity)
                    }
                } else {
                    Functions.showToast(this@ProfileShoppingListActivity, resources.getString(R.string.something_went_wrong),
                        MDToast.TYPE_ERROR)
                }
            }
        })
    }

    /**
     * Here the status is an HTTP-style integer rather than the string statuses used above.
     */
    private fun getCartApi() {
        CartService.getCartServerless(this, PrefUtils.getSESSION(this), object:CartService.OnGetCart{
            override fun onGetCart(it: BaseResponseServerless<GetCartApiResponse>, status: Int) {
                // Any status other than 401 calls realizeChangeListeners. For example, 204 and 500
                // both take that path, and only 401 logs the user out.
                if(status in 200..299){
                    realizeChangeListeners()
                } else if(status == 401){
                    Functions.showToast(this@ProfileShoppingListActivity, it.message?: resources.getString(R.string.session_time_out),MDToast.TYPE_ERROR)
                    PrefUtils.setSessionValid(this@ProfileShoppingListActivity, false)
                    SharedPrefManager.setCartData(this@ProfileShoppingListActivity, null)
                    PrefUtils.setADDRESS(this@ProfileShoppingListActivity, "")
                    SignInActivity.launchActivity(this@ProfileShoppingListActivity, "profile_shopping_list", false)
                    finish()
                } else realizeChangeListeners()
            }

            // A failed cart refresh is ignored and nothing on screen changes.
            override fun onError() {
            }
        })
    }

    companion object {
        /**
         * A null activity starts nothing.
         */
        fun launchActivity(activity: BaseActivity?) {
            if (activity != null) {
                Functions.fireIntent(activity, ProfileShoppingListActivity::class.java, true, false)
            }
        }
    }

    /**
     * Calling initview here resets the adapter and reloads the lists each time the activity
     * returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        initview()
    }
}
