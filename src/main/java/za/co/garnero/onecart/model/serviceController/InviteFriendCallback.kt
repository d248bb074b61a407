/*
 * Retrofit callback for the invite-friend call. It parses the success or error body into a
 * BaseResponseServerless and passes it with the HTTP status to OnInviteFriend, without writing any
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
import za.co.garnero.onecart.model.responseModels.InviteFriendResponse

class InviteFriendCallback(private val onInviteFriend: CustomerService.OnInviteFriend): Callback<BaseResponseServerless<InviteFriendResponse>> {
    override fun onResponse(
        call: Call<BaseResponseServerless<InviteFriendResponse>>,
        response: Response<BaseResponseServerless<InviteFriendResponse>>
    ) {
        var body: BaseResponseServerless<InviteFriendResponse>? = response.body()
        // Non-2xx replies leave body() null, so the error body is parsed. Malformed JSON yields a
        // fixed error message with null details.
        if(body == null)
            body = try {
                Gson().fromJson(response.errorBody()?.string(), InviteFriendResponseType().type)
            } catch (e: JsonSyntaxException) {
                BaseResponseServerless<InviteFriendResponse>("Unexpected server error",null)
            }
        // A null or empty error body becomes an all-null reply, so the listener never receives
        // null.
        onInviteFriend.onSuccess(body ?: BaseResponseServerless(null,null), response.code())
    }

    override fun onFailure(call: Call<BaseResponseServerless<InviteFriendResponse>>, t: Throwable) {
        onInviteFriend.onError(t)
        Log.e("[RETROFIT]", "Timeout: ", t)
    }
}
