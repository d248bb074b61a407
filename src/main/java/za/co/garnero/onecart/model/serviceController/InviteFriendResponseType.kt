/*
 * TypeToken holding BaseResponseServerless<InviteFriendResponse> so Gson can parse invite-friend
 * error bodies with their generic type.
 */
package za.co.garnero.onecart.model.serviceController

import com.google.gson.reflect.TypeToken

import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.InviteFriendResponse

class InviteFriendResponseType : TypeToken<BaseResponseServerless<InviteFriendResponse>>()
