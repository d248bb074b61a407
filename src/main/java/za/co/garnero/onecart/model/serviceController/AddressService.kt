/*
 * Wraps three address endpoints of the serverless Retrofit service as asynchronous calls keyed by
 * a session string: listing, adding and removing addresses. Each method enqueues its call and
 * reports back through its own listener interface. Any HTTP response, successful or not, goes to
 * onSuccess with the status code, and only calls that yield no usable response reach onError. The
 * object passed on is the parsed body when there is one, otherwise the error body parsed into the
 * same generic shape, so callers must read the status code rather than treat onSuccess as success.
 * The methods share no state.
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
import za.co.garnero.onecart.model.reqPojo.AddAddressRequest
import za.co.garnero.onecart.model.responseModels.Address
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.EmptyBodyResponse
import za.co.garnero.onecart.ui.BaseActivity

class AddressService{
    /**
     * Listener for getAddresses; onSuccess fires for every HTTP status, so the status argument
     * decides the outcome.
     */
    interface OnGetAddresses{
        fun onSuccess(response: BaseResponseServerless<List<Address>>, status: Int)
        fun onError(t: Throwable)
    }
    /**
     * Listener for removeAddress, whose payload type carries no address.
     */
    interface OnRemoveAddress{
        fun onSuccess(response: BaseResponseServerless<EmptyBodyResponse>, status: Int)
        fun onError(t: Throwable)
    }
    /**
     * Listener for addAddress, whose reply wraps a single Address.
     */
    interface OnModifyAddress{
        fun onSuccess(response: BaseResponseServerless<Address>, status: Int)
        fun onError(t: Throwable)
    }


    companion object{
        /**
         * Returns at once; the outcome arrives later through onGetAddresses.
         */
        fun getAddresses(context: BaseActivity, session: String, onGetAddresses: OnGetAddresses){
            val call: Call<BaseResponseServerless<List<Address>>> =
                    RetroFitService.serverlessService.getAddresses(session)
            call.enqueue(object : Callback<BaseResponseServerless<List<Address>>> {
                override fun onResponse(call: Call<BaseResponseServerless<List<Address>>>, response: Response<BaseResponseServerless<List<Address>>>) {
                    // Without a body, the error body is parsed into the same response shape
                    val error: BaseResponseServerless<List<Address>>? = response.body() ?: try {
                                                                            // An error body that is not valid JSON throws
                                                                            // JsonSyntaxException and is replaced by a fallback
                                                                            // carrying "Unexpected server error"; a missing or
                                                                            // empty error body makes Gson return null instead.
                                                                            Gson().fromJson(response.errorBody()?.string(),
                                                                                object : TypeToken<BaseResponseServerless<List<Address>>>() {
                                                                                }.type)
                                                                        }catch (e: JsonSyntaxException){ BaseResponseServerless("Unexpected server error", null) }
                    // Example: a 401 with a JSON error body reaches onSuccess as that parsed
                    // object with status 401; if nothing was parsed, a wrapper of two nulls is
                    // sent, so the listener never receives null.
                    onGetAddresses.onSuccess(error ?: BaseResponseServerless(null, null), response.code())
                }
                override fun onFailure(call: Call<BaseResponseServerless<List<Address>>>, t: Throwable) {
                    // Calls that got no usable response come here, including network errors and
                    // body conversion failures; the log tag says Timeout for all of them.
                    onGetAddresses.onError(t)
                    Log.e("[RETROFIT]", "Timeout: ", t )
                }
            })
        }

        fun addAddress(context: BaseActivity, session: String, addressRequest: AddAddressRequest, onModifyAddress: OnModifyAddress){
            val call: Call<BaseResponseServerless<Address>> =
                    RetroFitService.serverlessService.addAddress(session, addressRequest)
            call.enqueue(object : Callback<BaseResponseServerless<Address>> {
                override fun onResponse(call: Call<BaseResponseServerless<Address>>, response: Response<BaseResponseServerless<Address>>) {
                    // Same fallback chain as getAddresses, typed for a single Address.
                    val error: BaseResponseServerless<Address>? = response.body() ?: try {
                        Gson().fromJson(response.errorBody()?.string(), object : TypeToken<BaseResponseServerless<Address>>() {}.type)
                    }catch (e: JsonSyntaxException){ BaseResponseServerless("Unexpected server error", null) }
                    onModifyAddress.onSuccess(error ?: BaseResponseServerless(null, null), response.code())
                }
                override fun onFailure(call: Call<BaseResponseServerless<Address>>, t: Throwable) {
                    onModifyAddress.onError(t)
                    Log.e("[RETROFIT]", "Timeout: ", t )
                }
            })
        }

        /**
         * addressID goes straight to the service alongside the session.
         */
        fun removeAddress(context: BaseActivity, session: String, addressID: Int, onRemoveAddress: OnRemoveAddress){
            val call: Call<BaseResponseServerless<EmptyBodyResponse>> =
                    RetroFitService.serverlessService.removeAddress(session, addressID)
            call.enqueue(object : Callback<BaseResponseServerless<EmptyBodyResponse>> {
                override fun onResponse(call: Call<BaseResponseServerless<EmptyBodyResponse>>, response: Response<BaseResponseServerless<EmptyBodyResponse>>) {
                    val error: BaseResponseServerless<EmptyBodyResponse>? = response.body() ?: try {
                        Gson().fromJson(
                                response.errorBody()?.string(),
                                object : TypeToken<BaseResponseServerless<EmptyBodyResponse>>() {
                                }.type)
                    }catch (e: JsonSyntaxException){ BaseResponseServerless("Unexpected server error", null) }
                    // As in the other two methods, 4xx and 5xx statuses are delivered here rather
                    // than to onError.
                    onRemoveAddress.onSuccess(error ?: BaseResponseServerless(null, null), response.code())
                }
                override fun onFailure(call: Call<BaseResponseServerless<EmptyBodyResponse>>, t: Throwable) {
                    onRemoveAddress.onError(t)
                    Log.e("[RETROFIT]", "Timeout: ", t )
                }
            })
        }
    }
}
