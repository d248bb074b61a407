/*
 * Runs when the address-change dialog is confirmed and takes every value from the first entry of
 * the nearest-store list. It writes that store's distance, duration and mall ID to preferences and
 * sets the activity's latLng from it. It queues a store-distance request and then, without waiting
 * for an answer, saves the activity's own coordinates and address.
 */
package za.co.garnero.onecart.ui

import com.google.android.gms.maps.model.LatLng
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.custom.MakeCartDeleteDialog
import za.co.garnero.onecart.helper.Coordinates
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.StoreDistanceReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.NearestStoresRes

/**
 * Switches the delivery address to the nearest store from [response]:
 * stores distance, duration, mall and coordinates, reports the store
 * distance to the server and then runs the activity's success callback.
 */
class AddressChangeListener(
    private val activity: AddLocationActivity,
    private val response: Response<BaseResponse<List<NearestStoresRes>>>
) : MakeCartDeleteDialog.OnChangeAddress {

    override fun onChangeAddress() {
        val req = StoreDistanceReq()
        req.cartID = PrefUtils.getCARTID(activity)
        // Needs a non-null body with a non-empty details list. If the body or details is null, or
        // the list is empty, this line throws before any preference is written.
        req.distance = response.body()!!.details!![0].distance
        req.duration = response.body()!!.details!![0].duration
        PrefUtils.setStoreDistance(activity, response.body()!!.details!![0].distance.toString())
        PrefUtils.setStoreDuration(activity, response.body()!!.details!![0].duration)
        // Enqueue is asynchronous, so the lines below run before any server reply arrives.
        RetroFitService.service.getStoreDistance(req).enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
            }
        })
        activity.latLng = LatLng(
            response.body()!!.details!![0].latitude,
            response.body()!!.details!![0].longitude
        )
        PrefUtils.setMallId(activity, response.body()!!.details!![0].mallID.toString())
        // Uses activity.latitude and activity.longitude, not the store position assigned to latLng
        // just above.
        val coordinates = Coordinates(activity.latitude, activity.longitude)
        SharedPrefManager.setCoordinates(activity, coordinates)
        PrefUtils.setADDRESS(activity, activity.fa)
        // Nothing is invoked if the activity has no successResponseCallback.
        activity.successResponseCallback?.invoke()
    }
}
