/*
 * Retrofit callback for the Google login call. It parses the success or error body, stores any
 * session through CustomerService.loginResponseHandler, and then reports the reply with its HTTP
 * status to OnLogin.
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

class GoogleLoginCallback(private val onLogin: CustomerService.OnLogin, private val context: BaseActivity): Callback<BaseResponseServerless<LoginResponse>> {

    override fun onResponse(
        call: Call<BaseResponseServerless<LoginResponse>>,
        response: Response<BaseResponseServerless<LoginResponse>>
    ) {
        var body: BaseResponseServerless<LoginResponse>? = response.body()
        // Non-2xx replies have no body(), so the error body is parsed with the same type.
        // Malformed JSON becomes a fixed error message.
        if(body == null)
            body = try {
                Gson().fromJson(response.errorBody()?.string(), GoogleLoginResponseType().type)
            } catch (e: JsonSyntaxException) {
                BaseResponseServerless<LoginResponse>("Unexpected server error",null)
            }
        // A null or empty error body leaves Gson's result null, replaced here by an all-null
        // reply.
        val result = body ?: BaseResponseServerless(null,null)
        CustomerService.loginResponseHandler(context, result)
        onLogin.onSuccess(result, response.code())
    }

    override fun onFailure(call: Call<BaseResponseServerless<LoginResponse>>, t: Throwable) {
        // Reports transport failures that produced no HTTP reply.
        onLogin.onError(t)
        Log.e("[RETROFIT]", "Timeout: ", t)
    }
}
