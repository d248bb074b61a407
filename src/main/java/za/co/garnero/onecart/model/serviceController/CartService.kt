/*
 * Runs the app's cart network calls and turns each reply into one result shape for the screens.
 * Each serverless method enqueues a Retrofit call and builds a BaseResponseServerless from the
 * body. If there is no body it parses the error body with Gson, and if that JSON is malformed it
 * uses a fixed message. It then writes cart state through SharedPrefManager before calling an
 * OnModifyCart or OnGetCart listener. Add, remove, clear and coupon calls store the returned
 * details as fee breakdowns. Fetching the cart stores the cart data and drops the stored
 * breakdowns when they no longer match it.
 */
package za.co.garnero.onecart.model.serviceController

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.AddToCartReqServerless
import za.co.garnero.onecart.model.reqPojo.CouponReq
import za.co.garnero.onecart.model.reqPojo.EmptyBodyRequest
import za.co.garnero.onecart.model.reqPojo.RemoveFromCartReqServerless
import za.co.garnero.onecart.model.reqPojo.UpdateSubstituteReq
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.ui.BaseActivity

class CartService {

    /**
     * Every call lives in the companion object, so callers use CartService without an instance,
     * and nothing is kept between calls except what goes into SharedPrefManager.
     */
    companion object {


        /**
         * Adds productID to the session's cart. The fee details the server returns replace the
         * stored fee breakdowns before the listener hears the outcome.
         */
        fun addToCartServerless(context: BaseActivity,
                                session: String,
                                productID: String,
                                addToCartReqServerless: AddToCartReqServerless,
                                onModifyCart: OnModifyCart
        ) {
            RetroFitService.serverlessService.addToCartServerless(session, productID, addToCartReqServerless)
                .enqueue(object : Callback<BaseResponseServerless<ModifyCartResponse>> {
                    override fun onResponse(call: Call<BaseResponseServerless<ModifyCartResponse>>, response: Response<BaseResponseServerless<ModifyCartResponse>>) {
                        // Retrofit leaves body() null for non-2xx replies, so a null here usually
                        // means the error body has to be read instead.
                        var baseResponse = response.body()
                        try {
                            if (baseResponse == null) {
                                // Gson returns null for a null or empty string, so a missing error
                                // body leaves baseResponse null, and the call further down
                                // replaces it with an empty response.
                                baseResponse = Gson().fromJson(
                                    response.errorBody()?.string(),
                                    object : TypeToken<BaseResponseServerless<ModifyCartResponse?>?>() {}.type
                                )
                            }
                        } catch (e: JsonSyntaxException)
                        {
                            // Only malformed JSON is caught here; the message is kept and details
                            // stay null.
                            baseResponse = BaseResponseServerless("Unexpected server error", null)
                        }

                        // Details are passed even when null, for example after an error reply with
                        // no cart in it, so the stored breakdowns always follow the latest reply.
                        SharedPrefManager.setCartFeeBreakdowns(context, baseResponse?.details)

                        // onSuccess fires for every HTTP reply, errors included, for instance a
                        // 400 whose error body was parsed, so listeners must check the status
                        // code.
                        onModifyCart.onSuccess(baseResponse ?: BaseResponseServerless(null, null), response.code())
                    }

                    // Reached only when no HTTP reply arrives at all; the listener gets the
                    // throwable.
                    override fun onFailure(call: Call<BaseResponseServerless<ModifyCartResponse>>, t: Throwable) {
                        onModifyCart.onError(t)
                        Log.e("[RETROFIT]", "Timeout: ", t)
                    }
                })
        }

        /**
         * Removes productID from the cart by sending an empty RemoveFromCartReqServerless body.
         * Decoding and fee storage follow the add-to-cart flow.
         */
        fun removeFromCartServerless(context: BaseActivity,
                                     session: String,
                                     productID: String,
                                     onModifyCart: OnModifyCart
        ) {
            RetroFitService.serverlessService.removeFromCartServerless(session, productID, RemoveFromCartReqServerless())
                .enqueue(object : Callback<BaseResponseServerless<ModifyCartResponse>> {
                    override fun onResponse(call: Call<BaseResponseServerless<ModifyCartResponse>>, response: Response<BaseResponseServerless<ModifyCartResponse>>) {
                        var baseResponse = response.body()
                        try {
                            if (baseResponse == null) {
                                baseResponse = Gson().fromJson(
                                    response.errorBody()?.string(),
                                    object : TypeToken<BaseResponseServerless<ModifyCartResponse?>?>() {}.type
                                )
                            }
                        } catch (e: JsonSyntaxException)
                        {
                            baseResponse = BaseResponseServerless("Unexpected server error", null)
                        }

                        SharedPrefManager.setCartFeeBreakdowns(context, baseResponse?.details)

                        onModifyCart.onSuccess(baseResponse ?: BaseResponseServerless(null, null), response.code())
                    }

                    override fun onFailure(call: Call<BaseResponseServerless<ModifyCartResponse>>, t: Throwable) {
                        onModifyCart.onError(t)
                        Log.e("[RETROFIT]", "Timeout: ", t)
                    }
                })
        }

        /**
         * Clears the whole cart with an EmptyBodyRequest body, then decodes the reply and stores
         * fees as the other modify calls do.
         */
        fun clearCartServerless(context: BaseActivity,
                                session: String,
                                onModifyCart: OnModifyCart
        ) {
            RetroFitService.serverlessService.clearCartServerless(session, EmptyBodyRequest())
                .enqueue(object : Callback<BaseResponseServerless<ModifyCartResponse>> {
                    override fun onResponse(call: Call<BaseResponseServerless<ModifyCartResponse>>, response: Response<BaseResponseServerless<ModifyCartResponse>>) {
                        var baseResponse = response.body()
                        try {
                            if (baseResponse == null) {
                                baseResponse = Gson().fromJson(
                                    response.errorBody()?.string(),
                                    object : TypeToken<BaseResponseServerless<ModifyCartResponse?>?>() {}.type
                                )
                            }
                        } catch (e: JsonSyntaxException)
                        {
                            baseResponse = BaseResponseServerless("Unexpected server error", null)
                        }

                        SharedPrefManager.setCartFeeBreakdowns(context, baseResponse?.details)

                        onModifyCart.onSuccess(baseResponse ?: BaseResponseServerless(null, null), response.code())
                    }

                    override fun onFailure(call: Call<BaseResponseServerless<ModifyCartResponse>>, t: Throwable) {
                        onModifyCart.onError(t)
                        Log.e("[RETROFIT]", "Timeout: ", t)
                    }
                })
        }

        /**
         * Fetches the session's cart, stores it as the cart data and checks the stored fee
         * breakdowns against it. The listener's status may be a code made up here rather than the
         * HTTP one.
         */
        fun getCartServerless(context: BaseActivity,
                              session: String,
                              onGetCart: OnGetCart
        ) {
            RetroFitService.serverlessService.getCartServerless(session, )
                .enqueue(object : Callback<BaseResponseServerless<GetCartApiResponse>> {
                    override fun onResponse(call: Call<BaseResponseServerless<GetCartApiResponse>>, response: Response<BaseResponseServerless<GetCartApiResponse>>) {
                        var baseResponse = response.body()
                        // Set to 0 first, but both branches below overwrite it before it is passed
                        // on.
                        var code = 0

                        try {
                            if (baseResponse == null) {
                                // The type token here uses non-null type arguments, unlike the
                                // modify calls; Gson still yields null for a missing error body.
                                baseResponse = Gson().fromJson(
                                    response.errorBody()?.string(),
                                    object : TypeToken<BaseResponseServerless<GetCartApiResponse>>() {}.type
                                )
                            }
                        } catch (e: JsonSyntaxException)
                        {
                            baseResponse = BaseResponseServerless("Unexpected server error", null)
                        }

                        // Any details with a non-null mallID are swapped for a 404 "No active cart
                        // found" with null details. For example, a 200 reply whose mallID is set
                        // reaches the listener as 404, and it also stores null cart data and null
                        // breakdowns.
                        if(baseResponse?.details?.mallID != null) {
                            code = 404
                            baseResponse = BaseResponseServerless("No active cart found", null)
                        }
                        else {
                            code = response.code()
                        }

                        // The old breakdowns must be read before setCartData runs, so they can be
                        // compared with the new cart.
                        val oldBreakdowns = SharedPrefManager.getCartFeeBreakdowns(context)
                        SharedPrefManager.setCartData(context, baseResponse?.details)

                        val details = baseResponse?.details

                        // Drop the cached fee breakdowns once they no longer match the cart
                        if (details != null) {
                            // Any difference drops the cache. For example, same cartID but
                            // deliveryFee 30 stored against 35 fetched clears it. With no stored
                            // breakdowns, a non-null cartID also differs from null and clears
                            // them.
                            if ((details.cartID != oldBreakdowns?.cartID)
                                        || (details.deliveryFee != oldBreakdowns?.deliveryFee)
                                        || (details.serviceFee != oldBreakdowns?.serviceFee)
                            ) {
                                SharedPrefManager.setCartFeeBreakdowns(context, null)
                            }
                        }
                        else {
                            // With no cart details, for example after the 404 swap or a parse
                            // failure, no breakdown can match, so they are cleared.
                            SharedPrefManager.setCartFeeBreakdowns(context, null)
                        }

                        // Passes the status chosen above, so a swapped reply reports 404 whatever
                        // the HTTP code was.
                        onGetCart.onGetCart(baseResponse ?: BaseResponseServerless(null, null), code)
                    }

                    // Unlike OnModifyCart, the listener gets no throwable; it is only logged.
                    override fun onFailure(call: Call<BaseResponseServerless<GetCartApiResponse>>, t: Throwable) {
                        onGetCart.onError()
                        Log.e("[RETROFIT]", "Timeout: ", t)
                    }

                })
        }

        /**
         * Sends a coupon request for the session's cart. The fee details in the reply are stored
         * as breakdowns, the same way as after add or remove.
         */
        fun applyCartCouponServerless(context: BaseActivity,
                                      session: String,
                                      couponRequest: CouponReq,
                onModifyCart: OnModifyCart
        ) {
            RetroFitService.serverlessService.applyCartCouponServerless(session, couponRequest)
                .enqueue(object : Callback<BaseResponseServerless<ModifyCartResponse>> {
                    override fun onResponse(call: Call<BaseResponseServerless<ModifyCartResponse>>, response: Response<BaseResponseServerless<ModifyCartResponse>>) {
                        var baseResponse = response.body()
                        try {
                            if (baseResponse == null) {
                                baseResponse = Gson().fromJson(
                                    response.errorBody()?.string(),
                                    object : TypeToken<BaseResponseServerless<ModifyCartResponse?>?>() {}.type
                                )
                            }
                        } catch (e: JsonSyntaxException)
                        {
                            baseResponse = BaseResponseServerless("Unexpected server error", null)
                        }

                        SharedPrefManager.setCartFeeBreakdowns(context, baseResponse?.details)

                        onModifyCart.onSuccess(baseResponse ?: BaseResponseServerless(null, null), response.code())
                    }

                    override fun onFailure(call: Call<BaseResponseServerless<ModifyCartResponse>>, t: Throwable) {
                        onModifyCart.onError(t)
                        Log.e("[RETROFIT]", "Timeout: ", t)
                    }
                })
        }


        /**
         * Goes through RetroFitService.service and useNetwork instead of the serverless Retrofit
         * callbacks. The success handler is empty, so onGetCart is told only about errors, and
         * nothing is written to SharedPrefManager.
         */
        fun UpdateSubstitute(session: String,
                             updateSubstituteReq: UpdateSubstituteReq,
                              onGetCart: OnGetCart
        ) {
            RetroFitService.useNetwork(RetroFitService.service.updateSubstitute(session, updateSubstituteReq))
                .subscribe({
                }, { t ->
                    onGetCart.onError()
                    Log.e("[RETROFIT]", "Timeout: ", t)
                })
        }
    }


    /**
     * onSuccess receives every HTTP reply with its raw status code; onError receives transport
     * failures where no reply came back.
     */
    interface OnModifyCart {
        fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int)
        fun onError(t: Throwable)
    }

    /**
     * onGetCart may receive a synthetic 404 with null details. onError is shared by the cart fetch
     * and by UpdateSubstitute failures.
     */
    interface OnGetCart {
        fun onGetCart(it: BaseResponseServerless<GetCartApiResponse>, status: Int)
        fun onError()
    }
}
