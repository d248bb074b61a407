/*
 * Holds Gson type information for a server response wrapping a single GetMallHome.
 */
package za.co.garnero.onecart.fragments

import com.google.gson.reflect.TypeToken

import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetMallHome

class MallHomeTypeToken: TypeToken<BaseResponseServerless<GetMallHome>>()
