/*
 * Retrofit callback for the registration email check. It parses the success or error body into a
 * BaseResponseServerless and passes it with the HTTP status to OnVerifyEmail, without writing any
 * prefs.
 */
package za.co.garnero.onecart.model.serviceController

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.EmptyBodyResponse

class VerifyRegistrationEmailCallback(private val onVerifyEmail: CustomerService.OnVerifyEmail): Callback<BaseResponseServerless<EmptyBodyResponse>> {
    override fun onResponse(
        call: Call<BaseResponseServerless<EmptyBodyResponse>>,
        response: Response<BaseResponseServerless<EmptyBodyResponse>>
    ) {
        var body: BaseResponseServerless<EmptyBodyResponse>? = response.body()
        // Non-2xx replies leave body() null, so the error body is parsed. Malformed JSON yields a
        // fixed error message with null details.
        if(body == null)
            body = try {
                Gson().fromJson(response.errorBody()?.string(), VerifyRegistrationEmailResponseType().type)
            } catch (e: JsonSyntaxException) {
                BaseResponseServerless<EmptyBodyResponse>("Unexpected server error",null)
            }
        // A null or empty error body becomes an all-null reply, so the listener never receives
        // null.
        onVerifyEmail.onSuccess(body ?: BaseResponseServerless(null,null), response.code())
    }

    override fun onFailure(call: Call<BaseResponseServerless<EmptyBodyResponse>>, t: Throwable) {
        onVerifyEmail.onError(t)
        Log.e("[RETROFIT]", "Timeout: ", t)
    }
}
