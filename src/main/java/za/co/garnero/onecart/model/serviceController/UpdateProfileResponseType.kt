/*
 * TypeToken holding BaseResponseServerless<UserEditResponse> so Gson can parse profile-update
 * error bodies with their generic type.
 */
package za.co.garnero.onecart.model.serviceController

import com.google.gson.reflect.TypeToken

import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.UserEditResponse

class UpdateProfileResponseType : TypeToken<BaseResponseServerless<UserEditResponse>>()
