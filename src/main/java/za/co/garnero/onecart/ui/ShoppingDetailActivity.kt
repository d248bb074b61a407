/*
 * Shows the products of one wishlist category in a two-column grid and lets the user add each one
 * to the cart or remove it from the cart. launchActivity puts the category into the intent.
 * onCreate copies its products and ID, and initView binds them to ShoppingDetailAdapter, whose
 * callbacks call addToCartApi, removeFromCartApi or getWishlistApi. When a cart change returns a
 * 2xx status, getCartApi reloads the cart and then calls realizeChangeListeners. A wishlist
 * refresh fetches every category and rebuilds the grid from the one whose ID matches listID. An
 * expired session clears the stored session, cart data and address, then opens SignInActivity.
 */
package za.co.garnero.onecart.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.ShoppingDetailAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.AddToCartReqServerless
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.GetWishListCategoryResponse
import za.co.garnero.onecart.model.responseModels.ProductX
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.model.serviceController.CartService

/**
 * Covers the deprecated getSerializableExtra and onBackPressed calls used below.
 */
@Suppress("DEPRECATION")
class ShoppingDetailActivity : BaseActivity() {

    /**
     * Products bound to the grid at present. A wishlist refresh replaces this list rather than
     * editing it, and removeFromCartApi reads it to find a product's image URL.
     */
    var productList: MutableList<ProductX> = mutableListOf()
    /**
     * ID of the opened category. responseCallback uses it to pick this category out of a refreshed
     * wishlist, so it must be set before any refresh runs.
     */
    var listID: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shopping_detail)
        setShowBackMessage(false)
        // The extra is cast twice with a hard cast, so a missing extra or one of another type
        // throws here. The activity should only be started through launchActivity, which stores
        // the extra under this same key.
        productList = (intent.getSerializableExtra("productList") as GetWishListCategoryResponse).products
        listID = (intent.getSerializableExtra("productList") as GetWishListCategoryResponse).ID

        findViewById<AppCompatImageView>(R.id.imgBackShoppingDetail).setOnClickListener {
            onBackPressed()
        }

        initView()
    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.rvShoppingListDetail).layoutManager = GridLayoutManager(this, 2)
        // The callbacks built here are repeated in responseCallback when the adapter is rebuilt,
        // so a change to one set must be made to the other.
        findViewById<RecyclerView>(R.id.rvShoppingListDetail).adapter = ShoppingDetailAdapter(this, productList, object :
            ShoppingDetailAdapter.OnAddToCart {
            // After a product is removed from the list, the whole wishlist is fetched again
            // instead of editing productList in place.
            override fun onRemoveProd() {
                getWishlistApi()
            }

            override fun onAddToCart(
                productID: Int,
                position: Int,
                storeID: Int,
                cartProdQty: Int,
                productName: String,
                price: Double
            ) {
                // The adapter's position argument is not used; the quantity is passed on unchanged
                // as cartProdQty.
                addToCartApi(productID, storeID, productName, price, cartProdQty)

            }

            override fun onRemoveCart(
                productID: Int,
                storeID: Int,
                productName: String,
                price: Double
            ) {
                removeFromCartApi(productID, storeID, productName, price)
            }
        })
    }

    /**
     * One callback object, held as a field, serves every getWishlistApi request, so all of its
     * replies go through the same branches below.
     */
    val responseCallback =
        object : Callback<BaseResponse<List<GetWishListCategoryResponse>>> {
            override fun onResponse(
                call: Call<BaseResponse<List<GetWishListCategoryResponse>>>,
                response: Response<BaseResponse<List<GetWishListCategoryResponse>>>
            ) {
                // The progress indicator is closed first, so it closes on every branch, including
                // a missing body.
                closeProgress()
                response.body()?.let { baseResp ->
                    baseResp.status?.let { status_code ->
                        if (status_code == "200") {
                            baseResp.details?.let { cartResp ->
                                val shown = cartResp.find { it.ID == listID }
                                if (shown != null) {
                                    // The list opened here is shown again; a reply without it
                                    // leaves the current list and adapter unchanged.
                                    productList = shown.products

                                    // A new adapter is attached instead of updating the old one,
                                    // so the grid shows exactly the products of the refreshed
                                    // list.
                                    findViewById<RecyclerView>(R.id.rvShoppingListDetail).adapter = ShoppingDetailAdapter(
                                        this@ShoppingDetailActivity,
                                        productList,
                                        object : ShoppingDetailAdapter.OnAddToCart {
                                            override fun onRemoveProd() {
                                                getWishlistApi()
                                            }

                                            override fun onAddToCart(
                                                productID: Int,
                                                position: Int,
                                                storeID: Int,
                                                cartProdQty: Int,
                                                productName: String,
                                                price: Double
                                            ) {
                                                addToCartApi(productID, storeID, productName, price, cartProdQty)

                                            }

                                            override fun onRemoveCart(
                                                productID: Int,
                                                storeID: Int,
                                                productName: String,
                                                price: Double
                                            ) {
                                                removeFromCartApi(productID, storeID, productName, price)
                                            }
                                        })
                                }
                            }
                        } else if (status_code.equals("201")) {
                            Functions.showToast(
                                this@ShoppingDetailActivity,
                                resources.getString(R.string.session_time_out),
                                MDToast.TYPE_ERROR
                            )
                            // The session is marked invalid and the cart and address are cleared
                            // before sign-in opens. finish then removes this screen from the back
                            // stack.
                            PrefUtils.setSessionValid(this@ShoppingDetailActivity, false)
                            SharedPrefManager.setCartData(this@ShoppingDetailActivity, null)
                            PrefUtils.setADDRESS(this@ShoppingDetailActivity, "")
                            SignInActivity.launchActivity(this@ShoppingDetailActivity, "shopping_detail", false)
                            finish()
                        } else
                            Functions.showToast(this@ShoppingDetailActivity, baseResp.message, MDToast.TYPE_ERROR)
                    } ?: run {
                        // The dialog is only opened while the activity is not finishing, because
                        // showing it during teardown can fail.
                        if (!isFinishing)
                            Functions.openAlertDialog(this@ShoppingDetailActivity)
                    }
                } ?: run {
                    Functions.showToast(
                        this@ShoppingDetailActivity,
                        resources.getString(R.string.something_went_wrong),
                        MDToast.TYPE_ERROR
                    )
                }
            }

            override fun onFailure(call: Call<BaseResponse<List<GetWishListCategoryResponse>>>, t: Throwable) {
                // A network failure is only logged and the progress indicator closed; the user
                // sees no message.
                Log.e("getWishlistCategoryList", "${t.printStackTrace()}")
                closeProgress()
            }
        }

    /**
     * When offline, an info toast is shown and no request or progress indicator starts.
     */
    private fun getWishlistApi() {
        if (!Functions.isConnected(this)) {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
        } else {
            if (!isFinishing)
                showProgress()
            RetroFitService.service
                .getWishlistCategoryList(PrefUtils.getSESSION(this))
                .enqueue(responseCallback)
        }
    }

    /**
     * Removes a product from the cart through CartService, then reloads the cart on success. The
     * analytics event is sent before the request, so it is recorded even if the removal fails.
     */
    private fun removeFromCartApi(linkedProdID: Int, storeID: Int, productName: String, productPrice: Double) {
        if (!isFinishing)
            showProgress()

        // The image URL comes from the products now shown; an empty string is used if the product
        // is not in productList.
        val imageUrl = productList.find { it.productID == linkedProdID }?.imageURL ?: ""
        // Segment: Track product removed from cart
        SegmentAnalytics.trackProductRemovedFromCart(this, 
            linkedProdID.toString(), productName, imageUrl, productPrice, storeID)

        // Use serverless service to remove from cart
        val token = PrefUtils.getSESSION(this)
        CartService.removeFromCartServerless(
            context = this,
            session = token,
            productID = linkedProdID.toString(),
            onModifyCart = object : CartService.OnModifyCart {
                override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, statusCode: Int) {
                    // The progress indicator is closed before the status is checked, so the cart
                    // reload that follows runs without it.
                    closeProgress()
                    
                    when {
                        // Any 2xx status counts as success and starts getCartApi.
                        statusCode in 200..299 -> {
                            // Success - refresh cart
                            getCartApi()
                        }
                        // A 401 status is handled as an expired session: the server's message is
                        // shown if present, otherwise the session time-out text, then the same
                        // sign-out steps as the wishlist callback run.
                        statusCode == 401 -> {
                            val message = response.message ?: resources.getString(R.string.session_time_out)
                            Functions.showToast(this@ShoppingDetailActivity, message, MDToast.TYPE_ERROR)
                            PrefUtils.setSessionValid(this@ShoppingDetailActivity, false)
                            SharedPrefManager.setCartData(this@ShoppingDetailActivity, null)
                            PrefUtils.setADDRESS(this@ShoppingDetailActivity, "")
                            SignInActivity.launchActivity(this@ShoppingDetailActivity, "shopping_detail", false)
                            finish()
                        }
                        else -> {
                            // The error toast is skipped while the activity is finishing.
                            if (!isFinishing) {
                                val errorMsg = response.message ?: "Something went wrong, couldn't remove the item from your cart"
                                Functions.showToast(this@ShoppingDetailActivity, errorMsg, MDToast.TYPE_ERROR)
                            }
                        }
                    }
                }

                // Transport errors only close the progress indicator and log; nothing is shown to
                // the user.
                override fun onError(t: Throwable) {
                    closeProgress()
                    Log.e("[SHOP_DETAIL_-_CART]", t.message ?: "")
                    t.printStackTrace()
                }
            })
    }

    /**
     * Adds a product to the cart with the chosen quantity. Unlike removal, no analytics event is
     * sent.
     */
    private fun addToCartApi(linkedProdID: Int, storeID: Int, productName: String, price: Double, cartProdQty: Int) {
        if (!isFinishing)
            showProgress()

        // The request body carries only the quantity and store ID; the product ID is passed
        // separately as a string.
        val addToCartRequest = AddToCartReqServerless()
        addToCartRequest.quantity = cartProdQty
        addToCartRequest.storeID = storeID

        // Use serverless service to add to cart
        val token = PrefUtils.getSESSION(this)
        CartService.addToCartServerless(
            context = this,
            session = token,
            productID = linkedProdID.toString(),
            addToCartReqServerless = addToCartRequest,
            onModifyCart = object : CartService.OnModifyCart {
                override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, statusCode: Int) {
                    closeProgress()
                    
                    when {
                        statusCode in 200..299 -> {
                            // Success - refresh cart
                            getCartApi()
                        }
                        // Same expired-session handling as in removeFromCartApi.
                        statusCode == 401 -> {
                            val message = response.message ?: resources.getString(R.string.session_time_out)
                            Functions.showToast(this@ShoppingDetailActivity, message, MDToast.TYPE_ERROR)
                            PrefUtils.setSessionValid(this@ShoppingDetailActivity, false)
                            SharedPrefManager.setCartData(this@ShoppingDetailActivity, null)
                            PrefUtils.setADDRESS(this@ShoppingDetailActivity, "")
                            SignInActivity.launchActivity(this@ShoppingDetailActivity, "shopping_detail", false)
                            finish()
                        }
                        else -> {
                            if (!isFinishing) {
                                val errorMsg = response.message ?: "Something went wrong, couldn't add the item to your cart"
                                Functions.showToast(this@ShoppingDetailActivity, errorMsg, MDToast.TYPE_ERROR)
                            }
                        }
                    }
                }

                override fun onError(t: Throwable) {
                    closeProgress()
                    Log.e("[SHOP_DETAIL_+_CART]", t.message ?: "")
                    t.printStackTrace()
                }
            })
    }

    /**
     * Reloads the cart after an add or remove and then notifies listeners through
     * realizeChangeListeners.
     */
    private fun getCartApi() {
        val token = PrefUtils.getSESSION(this)
        CartService.getCartServerless(this, token, object : CartService.OnGetCart {
            override fun onGetCart(it: BaseResponseServerless<GetCartApiResponse>, status: Int) {
                // Every status except 401 ends in realizeChangeListeners, including error
                // statuses, so listeners are told even when the reload did not succeed.
                if (status in 200..299) {
                    realizeChangeListeners()
                } else if (status == 401) {
                    // Session expired
                    val message = it.message ?: resources.getString(R.string.session_time_out)
                    // On 401 the sign-out steps run; the message falls back to the session
                    // time-out text when the response has none.
                    Functions.showToast(this@ShoppingDetailActivity, message, MDToast.TYPE_ERROR)
                    PrefUtils.setSessionValid(this@ShoppingDetailActivity, false)
                    SharedPrefManager.setCartData(this@ShoppingDetailActivity, null)
                    PrefUtils.setADDRESS(this@ShoppingDetailActivity, "")
                    SignInActivity.launchActivity(this@ShoppingDetailActivity, "shopping_list", false)
                    finish()
                } else {
                    realizeChangeListeners()
                }
            }

            // A failed cart reload is ignored, so realizeChangeListeners is not called.
            override fun onError() {
            }
        })
    }

    companion object {
        /**
         * Does nothing when the activity is null. Otherwise it stores the category under the
         * "productList" key, which onCreate reads back and casts.
         */
        fun launchActivity(activity: BaseActivity?, productList: GetWishListCategoryResponse) {
            activity?.let {
                val intent = Intent(it, ShoppingDetailActivity::class.java)
                intent.putExtra("productList", productList)
                Functions.fireIntent(activity, intent, true)
            }
        }
    }
}
