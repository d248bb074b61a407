/*
 * Retrofit callback for the profile update. It parses the success or error body, copies the
 * returned name, surname, phone and image into the customer data read from PrefUtils, and saves
 * that data back only under the conditions noted below. The reply and HTTP status then go to
 * OnUpdateProfile either way.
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
import za.co.garnero.onecart.model.responseModels.UserEditResponse
import za.co.garnero.onecart.model.responseModels.UserResponse
import za.co.garnero.onecart.ui.BaseActivity

class UpdateProfileCallback(private val onUpdateProfile: CustomerService.OnUpdateProfile, private val context: BaseActivity): Callback<BaseResponseServerless<UserEditResponse>> {
    override fun onResponse(
        call: Call<BaseResponseServerless<UserEditResponse>>,
        response: Response<BaseResponseServerless<UserEditResponse>>
    ) {
        var body: BaseResponseServerless<UserEditResponse>? = response.body()
        // body() is null for non-2xx replies, so the error body is parsed with the same type.
        // Malformed JSON becomes a fixed message with null details.
        if(body == null)
            body = try {
                Gson().fromJson(response.errorBody()?.string(), UpdateProfileResponseType().type)
            } catch (e: JsonSyntaxException) {
                BaseResponseServerless<UserEditResponse>("Unexpected server error",null)
            }
        // The stored customer is read first so fields the update reply does not carry, beyond the
        // four below, keep their saved values when written back.
        val storedCustomer = PrefUtils.getCustomerData(context)
        val customer = storedCustomer ?: UserResponse()
        // Any field missing from the reply becomes an empty string; replies with null details
        // are not stored.
        customer.fname = body?.details?.fname ?: ""
        customer.sname = body?.details?.sname ?: ""
        customer.phone = body?.details?.phone ?: ""
        customer.imageURL = body?.details?.imageURL ?: ""
        // A fresh UserResponse is never stored; prefs change only when customer data already
        // existed and the reply carries details.
        if(storedCustomer != null && body?.details != null) PrefUtils.setCustomerData(context, customer)
        // A null or empty error body is reported as an all-null reply rather than null.
        onUpdateProfile.onSuccess(body ?: BaseResponseServerless(null,null), response.code())
    }

    override fun onFailure(call: Call<BaseResponseServerless<UserEditResponse>>, t: Throwable) {
        // No prefs change when the request fails without a reply.
        onUpdateProfile.onError(t)
        Log.e("[RETROFIT]", "Timeout: ", t)
    }
}
