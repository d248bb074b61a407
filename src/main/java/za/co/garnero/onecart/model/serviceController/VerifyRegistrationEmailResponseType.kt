/*
 * TypeToken holding BaseResponseServerless<EmptyBodyResponse> so Gson can parse email-verification
 * error bodies with their generic type.
 */
package za.co.garnero.onecart.model.serviceController

import com.google.gson.reflect.TypeToken

import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.EmptyBodyResponse

class VerifyRegistrationEmailResponseType : TypeToken<BaseResponseServerless<EmptyBodyResponse>>()
