/*
 * Retrofit callback for the profile fetch. It parses the success or error body, saves its details
 * as the stored customer data, and passes the reply with its status code to OnGetProfile.
 */
package za.co.garnero.onecart.model.serviceController

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.UserResponse
import za.co.garnero.onecart.ui.BaseActivity

class GetProfileCallback(private val onGetProfile: CustomerService.OnGetProfile, private val context: BaseActivity): Callback<BaseResponseServerless<UserResponse>> {
    override fun onResponse(
        call: Call<BaseResponseServerless<UserResponse>>,
        response: Response<BaseResponseServerless<UserResponse>>
    ) {
        var body: BaseResponseServerless<UserResponse>? = response.body()
        // body() is null for non-2xx replies, so the error JSON is parsed instead. Malformed JSON
        // gets a fixed message.
        if(body == null)
            body = try {
                Gson().fromJson(response.errorBody()?.string(), GetProfileResponseType().type)
            } catch (e: JsonSyntaxException) {
                BaseResponseServerless<UserResponse>("Unexpected server error",null)
            }
        val result = body ?: BaseResponseServerless(null,null)
        // setCustomerData is called even when details is null, as it is for error and fallback
        // replies.
        PrefUtils.setCustomerData(context, result.details)
        onGetProfile.onSuccess(result, response.code())
    }

    override fun onFailure(call: Call<BaseResponseServerless<UserResponse>>, t: Throwable) {
        // No prefs are touched when the request fails without a reply.
        onGetProfile.onError(t)
        Log.e("[RETROFIT]", "Timeout: ", t)
    }
}
