/*
 * Authenticates a chat session against the serverless API asynchronously and reports the outcome
 * through OnAuthenticate. When a response arrives, the body is used, or else the error body parsed
 * as a ChatUserResponse. If the result carries details, they are stored with the session through
 * PrefUtils before onSuccess receives the result and HTTP status. Transport failures go to onError
 * instead.
 */
package za.co.garnero.onecart.model.serviceController

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.responseModels.chat.ChatUserResponse
import za.co.garnero.onecart.ui.BaseActivity

class ChatService {

    companion object {
        fun authenticate(context: BaseActivity, session: String, onAuthenticate: OnAuthenticate) {
            RetroFitService.serverlessService.chatAuthenticate(session).enqueue(object : Callback<ChatUserResponse> {
                override fun onFailure(call: Call<ChatUserResponse>, t: Throwable) {
                    onAuthenticate.onError(t)
                    Log.e("[RETROFIT]", "Timeout: ", t)
                }
                override fun onResponse(call: Call<ChatUserResponse>, response: Response<ChatUserResponse>) {
                    var response2 = response.body()
                    if (response2 == null) {
                        response2 = try {
                            // A non-2xx response leaves body() null, so the error body is parsed
                            // into the same type to keep the server's message; Gson returns null
                            // for a null string.
                            Gson().fromJson(response.errorBody()?.string(), object : TypeToken<ChatUserResponse?>() {}.type
                            )
                        } catch (e: JsonSyntaxException) {
                            // Malformed JSON replaces the server's text with this fixed message
                            // and no details.
                            ChatUserResponse("Unexpected server error", null)
                        }
                    }

                    // Guarantees onSuccess a non-null object, for example an empty error body
                    // yields both fields null.
                    if (response2 == null) response2 = ChatUserResponse(null, null)

                    (response2.details)?.let {
                        PrefUtils.setChatUser(context, it, session)
                        Log.i("[CHAT_USER_SET]", "UserID may have been set depending on validity of session - userID: ${it.userID}")
                    }

                    // Every HTTP response, errors included, reaches onSuccess, so callers must
                    // check the status, for example 401 with null details.
                    onAuthenticate.onSuccess(response2, response.code())
                }
            })
        }
    }

    interface OnAuthenticate {
        fun onError(t: Throwable)
        fun onSuccess(response: ChatUserResponse, status: Int)
    }
}
