/*
 * Wraps product search, similar-product, wishlist and deals requests in static functions, each of
 * which builds a request through RetroFitService and reports the outcome to a listener interface
 * supplied by the caller. The search, similar-product and wishlist functions pass an observable to
 * RetroFitService.useNetwork and subscribe with a success lambda and an error lambda. The two
 * deals functions instead enqueue a Retrofit Call with a Callback. No state is kept between calls,
 * so the functions can be called in any order. Every error path forwards to the listener and then
 * logs the throwable under the "[RETROFIT]" tag.
 */
package za.co.garnero.onecart.model.serviceController

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.GetSearchAPI
import za.co.garnero.onecart.model.reqPojo.ProductDetailReq
import za.co.garnero.onecart.model.reqPojo.SimilarProductReq
import za.co.garnero.onecart.model.reqPojo.WishlistOnlyProductIDReq
import za.co.garnero.onecart.model.reqPojo.deals.CategorisedDealsReq
import za.co.garnero.onecart.model.reqPojo.deals.DealsPerVendorReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.Product
import za.co.garnero.onecart.model.responseModels.RecursiveCategory
import za.co.garnero.onecart.model.responseModels.SearchApiResponse
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.responseModels.deals.DealVendor

class ProductService {

    /**
     * Success delivers the whole BaseResponse wrapper, so checking its contents is left to the
     * caller; onError gets no throwable because the cause is only logged.
     */
    interface SearchListener {
        fun onGetSearch(response: BaseResponse<SearchApiResponse>)

        fun onError()
    }

    interface OnGetSimilarProductList {
        fun onGetSimilarProductList(response: BaseResponse<List<Product>>)

        fun onError()

    }

    interface OnGetWishlistProductList {
        fun onGetWishlistProductList(response: BaseResponse<List<WishlistOnlyProductIDResponse>>)

        fun onError()

    }

    interface OnRemoveWishlistProductList {
        fun onRemoveWishlistProductList(response: BaseResponse<Any>)

        fun onError()

    }

    /**
     * Unlike the other listeners, onSuccess also receives the HTTP status code and onError
     * receives the Throwable, because getDealsPerVendor calls onSuccess for error statuses as
     * well.
     */
    interface DealsPerVendorListener{
        fun onSuccess(response: BaseResponseServerless<List<DealVendor>>, status: Int)

        fun onError(t: Throwable)
    }

    /**
     * Companion members let callers use ProductService.getSearchApi(...) and the rest without
     * creating an instance.
     */
    companion object {
        fun getSearchApi(
                getSearchAPI: GetSearchAPI,
                searchListener: SearchListener
        ) {

            val observableService = RetroFitService.service.getSearchAPI(getSearchAPI)

            RetroFitService
                    .useNetwork(observableService)
                    .subscribe({ response: BaseResponse<SearchApiResponse> ->
                        searchListener.onGetSearch(response)
                    }) { err ->
                        searchListener.onError()
                        Log.e("[RETROFIT]", "Timeout: ", err)
                    }
        }

        fun getSimilarProduct(
                similarProductReq: SimilarProductReq,
                onGetSimilarProductList: OnGetSimilarProductList
        ) {

            val observableService = RetroFitService.service.getSimilarProduct(similarProductReq)

            RetroFitService
                    .useNetwork(observableService)
                    .subscribe({ response: BaseResponse<List<Product>> ->
                        onGetSimilarProductList.onGetSimilarProductList(response)
                    }) { err ->
                        onGetSimilarProductList.onError()
                        Log.e("[RETROFIT]", "Timeout: ", err)
                    }
        }

        fun getWishlistOnlyProductID(
                session: String,
                wishlistOnlyProductIDReq: WishlistOnlyProductIDReq,
                onGetWishlistProductList: OnGetWishlistProductList
        ) {

            // The session string is passed as its own argument next to the request body.
            val observableService = RetroFitService.service.getWishlistOnlyProductID(
                    session,
                    wishlistOnlyProductIDReq
            )

            RetroFitService
                    .useNetwork(observableService)
                    .subscribe({ response: BaseResponse<List<WishlistOnlyProductIDResponse>> ->
                        onGetWishlistProductList.onGetWishlistProductList(response)
                    }) { err ->
                        onGetWishlistProductList.onError()
                        Log.e("[RETROFIT]", "Timeout: ", err)
                    }
        }

        fun removeWishlist(
                session: String,
                productDetailReq: ProductDetailReq,
                onRemoveWishlistProductList: OnRemoveWishlistProductList
        ) {

            val observableService = RetroFitService.service.removeWishlist(session, productDetailReq)

            RetroFitService
                    .useNetwork(observableService)
                    .subscribe({ response: BaseResponse<Any> ->
                        onRemoveWishlistProductList.onRemoveWishlistProductList(response)
                    }) { err ->
                        onRemoveWishlistProductList.onError()
                        Log.e("[RETROFIT]", "Timeout: ", err)
                    }
        }

        fun getDealsPerVendor(session: String, dealsPerVendorReq: DealsPerVendorReq, dealsListener: DealsPerVendorListener) {
            // This uses serverlessService rather than service, and the request object is split
            // into separate mallID, pageSize and page arguments.
            RetroFitService.serverlessService.getDealsPerVendor(session, dealsPerVendorReq.mallID, dealsPerVendorReq.pageSize, dealsPerVendorReq.page)
                    .enqueue(object : retrofit2.Callback<BaseResponseServerless<List<DealVendor>>> {
                        // Retrofit calls onFailure only when no HTTP response arrived, for example
                        // on a timeout or a lost connection, so no status code is passed on.
                        override fun onFailure(call: Call<BaseResponseServerless<List<DealVendor>>>, t: Throwable) {
                            dealsListener.onError(t)
                            Log.e("[RETROFIT]", "Timeout: ", t)
                        }

                        override fun onResponse(call: Call<BaseResponseServerless<List<DealVendor>>>, response: Response<BaseResponseServerless<List<DealVendor>>>) {
                            // In Retrofit, body() is null for non-2xx responses, so a null value
                            // here means the server's payload, if any, is in errorBody().
                            var baseResponse = response.body()
                            if (baseResponse == null) {
                                // Non-2xx responses carry their payload in the error body
                                try {
                                    val gsonBuilder = Gson()
                                    // OkHttp's string() consumes the error body, so it can be read
                                    // only once. Gson returns null when it is given a null string,
                                    // and the fallback further down handles that case.
                                    baseResponse = gsonBuilder.fromJson(
                                            response.errorBody()?.string(),
                                            object : TypeToken<BaseResponseServerless<List<DealVendor>>>() {}.type)
                                }catch (e: JsonSyntaxException){
                                    // A malformed error body, such as an HTML error page, is
                                    // replaced with a response that has only a message, so the
                                    // listener still gets an object.
                                    baseResponse = BaseResponseServerless("Unexpected server error", null)
                                }
                            }
                            // Every HTTP response ends in onSuccess, and the elvis operator
                            // ensures a non-null object is passed. For example, a 500 with an
                            // unparsable body arrives as message "Unexpected server error" with
                            // status 500, so callers must check the status before using the data.
                            dealsListener.onSuccess(baseResponse ?: BaseResponseServerless(null, null), response.code())
                        }
                    })
        }

        /**
         * Nothing is unwrapped here: the raw Call and Response go straight to the listener. Its
         * implementation must therefore handle non-2xx statuses and a null body itself.
         */
        fun getCategorisedDeals(categorisedDealsReq: CategorisedDealsReq, dealsListener: CategorisedDealsListener) {
            RetroFitService.service.getCategorisedDeals(categorisedDealsReq)
                    .enqueue(object :Callback<BaseResponse<RecursiveCategory>>{
                        override fun onFailure(call: Call<BaseResponse<RecursiveCategory>>, it: Throwable) {
                            dealsListener.onError(call, it)
                            Log.e("[RETROFIT]", "Timeout: ", it)
                        }

                        override fun onResponse(call: Call<BaseResponse<RecursiveCategory>>, response: Response<BaseResponse<RecursiveCategory>>) {
                            dealsListener.onGetCategorisedDeals(call, response)
                        }
                    })
        }
    }

    /**
     * Both methods receive the Retrofit Call that produced the result, alongside either the raw
     * Response or the failure Throwable.
     */
    interface CategorisedDealsListener{
        fun onGetCategorisedDeals(call: Call<BaseResponse<RecursiveCategory>>, response: Response<BaseResponse<RecursiveCategory>>)
        fun onError(call: Call<BaseResponse<RecursiveCategory>>, t: Throwable)
    }
}
