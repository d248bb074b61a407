/*
 * Holds Gson type information for a server response wrapping a list of GetAddressMalls.
 */
package za.co.garnero.onecart.fragments

import com.google.gson.reflect.TypeToken

import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetAddressMalls

class AddressMallTypeToken: TypeToken<BaseResponseServerless<List<GetAddressMalls>>>()
