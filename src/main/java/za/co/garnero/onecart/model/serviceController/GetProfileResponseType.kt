/*
 * TypeToken holding BaseResponseServerless<UserResponse> so Gson can parse profile error bodies
 * generically.
 */
package za.co.garnero.onecart.model.serviceController

import com.google.gson.reflect.TypeToken

import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.UserResponse

class GetProfileResponseType : TypeToken<BaseResponseServerless<UserResponse>>()
