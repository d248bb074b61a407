/*
 * TypeToken that keeps BaseResponseServerless<LoginResponse> generic for parsing Google login
 * error bodies.
 */
package za.co.garnero.onecart.model.serviceController

import com.google.gson.reflect.TypeToken

import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.LoginResponse

class GoogleLoginResponseType : TypeToken<BaseResponseServerless<LoginResponse>>()
