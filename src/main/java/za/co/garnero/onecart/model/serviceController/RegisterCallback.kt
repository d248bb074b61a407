/*
 * Retrofit callback for registration. It handles the reply exactly like a login: it parses the
 * success or error body, stores any session through CustomerService.loginResponseHandler, and
 * reports the reply and status to the OnLogin listener.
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

class RegisterCallback(private val onRegisterLogin: CustomerService.OnLogin, private val context: BaseActivity): Callback<BaseResponseServerless<LoginResponse>> {

    override fun onResponse(
        call: Call<BaseResponseServerless<LoginResponse>>,
        response: Response<BaseResponseServerless<LoginResponse>>
    ) {
        var body: BaseResponseServerless<LoginResponse>? = response.body()
        // Non-2xx replies have a null body(), so the error body is parsed with the same type.
        // Malformed JSON becomes a fixed message.
        if(body == null)
            body = try {
                Gson().fromJson(response.errorBody()?.string(), RegisterResponseType().type)
            } catch (e: JsonSyntaxException) {
                BaseResponseServerless<LoginResponse>("Unexpected server error",null)
            }
        // A null or empty error body becomes an all-null reply, which loginResponseHandler then
        // ignores.
        val result = body ?: BaseResponseServerless(null,null)
        CustomerService.loginResponseHandler(context, result)
        onRegisterLogin.onSuccess(result, response.code())
    }

    override fun onFailure(call: Call<BaseResponseServerless<LoginResponse>>, t: Throwable) {
        // Failures without an HTTP reply skip session handling entirely.
        onRegisterLogin.onError(t)
        Log.e("[RETROFIT]", "Timeout: ", t)
    }

}
