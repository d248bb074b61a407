/*
 * TypeToken that keeps BaseResponseServerless<LoginResponse> generic for parsing registration
 * error bodies.
 */
package za.co.garnero.onecart.model.serviceController

import com.google.gson.reflect.TypeToken

import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.LoginResponse

class RegisterResponseType : TypeToken<BaseResponseServerless<LoginResponse>>()
