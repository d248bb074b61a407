/*
 * Fetches the delivery time slots for a date and the available delivery dates from the serverless
 * API, each as an enqueued asynchronous call. Both methods take the same path: a successful body
 * is used directly, or else the error body is parsed into the same BaseResponseServerless wrapper.
 * If that also yields nothing, an empty wrapper with null fields is built. The wrapper and the
 * HTTP status reach onSuccess even for error statuses, and only transport failures reach onError.
 */
package za.co.garnero.onecart.model.serviceController

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.responseModels.AvailableDateSlotResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.TimeSlotResponse
import java.text.ParseException

class CheckoutService {
    companion object {

        /**
         * Passes session, date, both flags and the optional mallID unchanged to
         * getTimeSlotServerless.
         */
        fun getSlotsServerless(
                session: String, date: String, allowEmptyCart: Boolean, isDynamicDeliveries: Boolean, mallID: Int?, onGetSlots: OnGetSlots
        ) {
            RetroFitService.serverlessService.getTimeSlotServerless(
                    session, date, allowEmptyCart, isDynamicDeliveries, mallID
            )
                    .enqueue(object : Callback<BaseResponseServerless<List<TimeSlotResponse>>> {
                        // Retrofit calls this for I/O errors, timeouts or cancellation rather than
                        // HTTP error codes, and every such Throwable is logged with the same
                        // message.
                        override fun onFailure(call: Call<BaseResponseServerless<List<TimeSlotResponse>>?>, t: Throwable) {
                            onGetSlots.onError(t)
                            Log.e("[RETROFIT]", "Timeout: ", t)
                        }

                        override fun onResponse(
                                call: Call<BaseResponseServerless<List<TimeSlotResponse>>?>, response: Response<BaseResponseServerless<List<TimeSlotResponse>>?>
                        ) {
                            var apiData: BaseResponseServerless<List<TimeSlotResponse>>? = response.body()
                            if (apiData == null) {
                                // A non-2xx response leaves body() null, so the error body is
                                // parsed into the same wrapper to keep the server's message.
                                // Malformed JSON is caught and leaves apiData null.
                                try {
                                    // string() reads the error body once. A missing error body
                                    // gives null, and Gson returns null for it, so apiData stays
                                    // null and the fallback below applies.
                                    apiData = Gson().fromJson(response.errorBody()?.string(), object : TypeToken<BaseResponseServerless<List<TimeSlotResponse>>?>() {}.type)
                                } catch (e: JsonParseException) {
                                    Log.e("[RETROFIT]", "Unparseable error body: ", e)
                                }
                            }

                            if (apiData == null) {
                                // For example, a 500 with an empty body ends here, and onSuccess
                                // gets a wrapper with both fields null and status 500.
                                apiData = BaseResponseServerless(null, null)
                            }

                            // apiData is non-null by now, so onSuccess runs exactly once per
                            // response.
                            apiData?.let { onGetSlots.onSuccess(it, response.code()) }
                        }
                    })
        }

        /**
         * Mirrors getSlotsServerless without a date, but mallID comes before the flags in both
         * this signature and the service call.
         */
        fun getAvailableDates(
                session: String, mallID: Int?, allowEmptyCart: Boolean, isDynamicDeliveries: Boolean, onGetAvailableDates: OnGetAvailableDates
        ) {
            RetroFitService.serverlessService.availableDates(
                    session, mallID, allowEmptyCart, isDynamicDeliveries
            )
                    .enqueue(object : Callback<BaseResponseServerless<List<AvailableDateSlotResponse>>> {
                        override fun onFailure(call: Call<BaseResponseServerless<List<AvailableDateSlotResponse>>?>, t: Throwable) {
                            onGetAvailableDates.onError(t)
                            Log.e("[RETROFIT]", "Timeout: ", t)
                        }

                        override fun onResponse(
                                call: Call<BaseResponseServerless<List<AvailableDateSlotResponse>>?>, response: Response<BaseResponseServerless<List<AvailableDateSlotResponse>>?>
                        ) {
                            var apiData: BaseResponseServerless<List<AvailableDateSlotResponse>>? = response.body()
                            if (apiData == null) {
                                // Error bodies are parsed into the success type; a
                                // JsonParseException here leaves apiData null.
                                try {
                                    // JsonSyntaxException is a subclass of JsonParseException, so
                                    // malformed JSON is caught here too.
                                    apiData = Gson().fromJson(response.errorBody()?.string(), object : TypeToken<BaseResponseServerless<List<AvailableDateSlotResponse>>?>() {}.type)
                                } catch (e: JsonParseException) {
                                    Log.e("[RETROFIT]", "Unparseable error body: ", e)
                                }
                            }

                            if (apiData == null) {
                                apiData = BaseResponseServerless(null, null)
                            }

                            // Error statuses also arrive here with their code, so implementations
                            // decide success from the status.
                            apiData?.let { onGetAvailableDates.onSuccess(it, response.code()) }
                        }
                    })
        }
    }

    interface OnGetSlots {
        fun onError(t: Throwable)

        @Throws(ParseException::class)
        fun onSuccess(it: BaseResponseServerless<List<TimeSlotResponse>>, status: Int)
    }

    interface OnGetAvailableDates {
        fun onError(t: Throwable)

        @Throws(ParseException::class)
        fun onSuccess(response: BaseResponseServerless<List<AvailableDateSlotResponse>>, status: Int)
    }
}
