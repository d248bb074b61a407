/*
 * Sends order requests to the serverless backend and hands each outcome to a listener the caller
 * supplies. Every call is enqueued asynchronously, so each method returns at once and its listener
 * fires later. Any HTTP reply, success or error, becomes the same response envelope and is passed
 * on with its status code; only a failure to get a reply goes to onError. The companion holds no
 * state, so the calls are independent and need no set order.
 */
package za.co.garnero.onecart.model.serviceController

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.CancelOrderReq
import za.co.garnero.onecart.model.reqPojo.CreateOrderRequestServerless
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.EmptyBodyResponse
import za.co.garnero.onecart.model.responseModels.CreateOrderResponse
import za.co.garnero.onecart.model.responseModels.orders.Order

class OrdersService {
  companion object {

    /**
     * Writes the device and app fields into the caller's own request object before sending, so
     * that instance is changed and any values the caller set in those fields are overwritten.
     */
    fun createOrder(context: Context, session: String, createOrderRequest: CreateOrderRequestServerless,
                    onCreateOrder: OnCreateOrder) {
      createOrderRequest.deviceOS = Functions.getDeviceOS()
      createOrderRequest.deviceID = Functions.getDeviceId(context)
      createOrderRequest.deviceName = Functions.getDeviceName()
      // The push token is read from stored preferences at call time, so it is the latest saved
      // value.
      val token = PrefUtils.getFCMToken(context)
      createOrderRequest.deviceToken = token
      createOrderRequest.deviceAppVersion = Functions.getAppVersion()
      RetroFitService.serverlessService.createOrderServerless(session, createOrderRequest)
        .enqueue(object : retrofit2.Callback<BaseResponseServerless<CreateOrderResponse>> {
          // Retrofit calls this instead of onResponse when no HTTP reply is obtained; the listener
          // gets the throwable, which is also logged.
          override fun onFailure(call: retrofit2.Call<BaseResponseServerless<CreateOrderResponse>>, t: Throwable) {
            onCreateOrder.onError(t)
            Log.e("[RETROFIT]", "Timeout: ", t)
          }

          override fun onResponse(
            call: retrofit2.Call<BaseResponseServerless<CreateOrderResponse>>, response: retrofit2.Response<BaseResponseServerless<CreateOrderResponse>>
          ) {
            var responseObj: BaseResponseServerless<CreateOrderResponse>? = response.body()
            // Retrofit leaves body() null for non-2xx replies, so the error body is parsed into
            // the same envelope type instead; for example, a 400 reply with a JSON error payload
            // reaches the listener as an envelope together with status 400.
            if (response.body() == null) {
              try {
                val gson = Gson()
                val type = object : TypeToken<BaseResponseServerless<CreateOrderResponse>>() {}.type
                // The error body stream can be read only once; if it is absent or empty, Gson
                // yields null, and the fallback below covers that case.
                responseObj = gson.fromJson(response.errorBody()?.string(), type)
              } catch (e: JsonSyntaxException) {
                // Error content that is not JSON, such as an HTML error page, becomes an envelope
                // with a fixed message and a null second argument, so the exception does not
                // propagate.
                responseObj = BaseResponseServerless("Unexpected server error", null)
              }
            }
            // The elvis fallback means the listener never receives null, even when both the body
            // and the parsed error body are null.
            onCreateOrder.onCreateOrder(responseObj ?: BaseResponseServerless(null, null), response.code())
          }
        })
    }

    /**
     * Follows the same flow as createOrder but sends the request unchanged; onSuccess is called
     * even for HTTP error statuses, so callers must check the status code.
     */
    fun cancelOrder(session: String, cancelOrderReq: CancelOrderReq, onCancelOrder: OnCancelOrder) {
      RetroFitService.serverlessService.cancelOrder(session, cancelOrderReq).enqueue(object : retrofit2.Callback<BaseResponseServerless<EmptyBodyResponse>> {
        override fun onFailure(call: retrofit2.Call<BaseResponseServerless<EmptyBodyResponse>>, t: Throwable) {
          onCancelOrder.onError(t)
          Log.e("[RETROFIT]", "Timeout: ", t)
        }

        override fun onResponse(
          call: retrofit2.Call<BaseResponseServerless<EmptyBodyResponse>>, response: retrofit2.Response<BaseResponseServerless<EmptyBodyResponse>>
        ) {
          var responseObj: BaseResponseServerless<EmptyBodyResponse>? = response.body()
          if (response.body() == null) {
            try {
              val gson = Gson()
              val type = object : TypeToken<BaseResponseServerless<EmptyBodyResponse>>() {}.type
              responseObj = gson.fromJson(response.errorBody()?.string(), type)
            } catch (e: JsonSyntaxException) {
              responseObj = BaseResponseServerless("Unexpected server error", null)
            }
          }
          onCancelOrder.onSuccess(responseObj ?: BaseResponseServerless(null, null), response.code())
        }
      })
    }

    /**
     * page and perPage are passed straight to the service call, nulls included, and the error-body
     * handling matches createOrder.
     */
    fun getOrderHistory(session: String, page: Int?, perPage: Int?, onOrderHistory: OnOrderHistory) {
      RetroFitService.serverlessService.getOrderHistory(session, page, perPage).enqueue(object : retrofit2.Callback<BaseResponseServerless<List<Order>>> {
        override fun onFailure(call: retrofit2.Call<BaseResponseServerless<List<Order>>>, t: Throwable) {
          onOrderHistory.onError(t)
          Log.e("[RETROFIT]", "Timeout: ", t)
        }

        override fun onResponse(
          call: retrofit2.Call<BaseResponseServerless<List<Order>>>, response: retrofit2.Response<BaseResponseServerless<List<Order>>>
        ) {
          var responseObj: BaseResponseServerless<List<Order>>? = response.body()
          if (response.body() == null) {
            try {
              val gson = Gson()
              val type = object : TypeToken<BaseResponseServerless<List<Order>>>() {}.type
              responseObj = gson.fromJson(response.errorBody()?.string(), type)
            } catch (e: JsonSyntaxException) {
              responseObj = BaseResponseServerless("Unexpected server error", null)
            }
          }
          onOrderHistory.onSuccess(responseObj ?: BaseResponseServerless(null, null), response.code())
        }
      })
    }
  }

  /**
   * For each request exactly one method here is called: onCreateOrder for any HTTP reply, or
   * onError when no reply arrives.
   */
  interface OnCreateOrder {
    fun onCreateOrder(it: BaseResponseServerless<CreateOrderResponse>, status: Int)

    fun onError(t: Throwable)
  }

  interface OnCancelOrder {
    fun onSuccess(it: BaseResponseServerless<EmptyBodyResponse>, status: Int)

    fun onError(t: Throwable)
  }

  interface OnOrderHistory {
    fun onSuccess(response: BaseResponseServerless<List<Order>>, status: Int)

    fun onError(t: Throwable)
  }
}
