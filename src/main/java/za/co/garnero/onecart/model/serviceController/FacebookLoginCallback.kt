/*
 * Retrofit callback for the Facebook login call. It turns any HTTP reply into a
 * BaseResponseServerless, lets CustomerService.loginResponseHandler store the session, then passes
 * the reply and status code to OnLogin.
 */
package za.co.garnero.onecart.model.serviceController

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.LoginResponse
import za.co.garnero.onecart.ui.BaseActivity

class FacebookLoginCallback(private val onLogin: CustomerService.OnLogin, private val context: BaseActivity): Callback<BaseResponseServerless<LoginResponse>> {

    override fun onResponse(
        call: Call<BaseResponseServerless<LoginResponse>>,
        response: Response<BaseResponseServerless<LoginResponse>>
    ) {
        var body: BaseResponseServerless<LoginResponse>? = response.body()
        // Retrofit leaves body() null for non-2xx replies, so the error body is parsed with the
        // same generic type. Malformed JSON becomes a fixed message with null details.
        if(body == null)
            body = try {
                Gson().fromJson(response.errorBody()?.string(), FacebookLoginResponseType().type)
            } catch (e: JsonSyntaxException) {
                BaseResponseServerless<LoginResponse>("Unexpected server error",null)
            }
        // A null or empty error body makes Gson return null, which becomes an all-null reply.
        val result = body ?: BaseResponseServerless(null,null)
        CustomerService.loginResponseHandler(context, result)
        onLogin.onSuccess(result, response.code())
    }

    override fun onFailure(
        call: Call<BaseResponseServerless<LoginResponse>>,
        t: Throwable
    ) {
        // The listener is notified before the failure is logged.
        onLogin.onError(t)
        Log.e("[RETROFIT]", "Timeout: ", t)
    }

}
