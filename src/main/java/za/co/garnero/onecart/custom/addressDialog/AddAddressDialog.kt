/*
 * Shows a modal dialog that asks for a delivery address, turns a Places autocomplete pick into a
 * geocoded Address, and on confirmation finds the nearest store and saves that address before
 * handing control back. Construction inflates, sizes and shows the dialog at once, then wires the
 * autocomplete field and the confirm button. A pick fills the shared latitude, longitude and
 * address fields and stores a default CustomerAddresses locally. The confirm button reads those
 * same fields and queries nearest stores, then responseCallback saves mall, coordinates and
 * address, posts the address to the server, runs requestCallBack and dismisses.
 */
package za.co.garnero.onecart.custom.addressDialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Geocoder
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.TextView
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.common.api.ApiException
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.PlacesAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Coordinates
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.AddAddressRequest
import za.co.garnero.onecart.model.reqPojo.NearestStoresReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.CustomerAddresses
import za.co.garnero.onecart.model.responseModels.NearestStoresRes
import za.co.garnero.onecart.model.serviceController.AddressService
import za.co.garnero.onecart.ui.BaseActivity
import java.io.IOException
import java.util.ArrayList
import java.util.Arrays

/**
 * isReferFriend only swaps the title and description texts; requestCallBack runs once the server
 * has saved the address, just before dismissal.
 */
class AddAddressDialog(val context: BaseActivity, val isReferFriend: Boolean, requestCallBack: () -> Unit) : Dialog(context) {

    /**
     * Holds a blank View until init replaces it with the inflated dialog layout.
     */
    var view: View = View(context)
    var isAutoCompleteLocation = false //if location was selected from the list
    lateinit var placesAdapter: PlacesAdapter
    private lateinit var placesClient: PlacesClient
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var splitLatlong: List<String> = ArrayList()
    /**
     * Reverse-geocoded result of the last successful pick; empty until then or after a geocoder
     * IOException, and every later step reads only element 0.
     */
    var address: List<Address> = ArrayList()


    init {
        init()
    }
    private var appEventsLogger: AppEventsLogger? = null

    private fun init() {
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        view = LayoutInflater.from(context).inflate(R.layout.dialog_add_address, null)
        setContentView(view)
        val wlmp = WindowManager.LayoutParams()
        // The transparent background lets the layout's own shape show; the window wraps its
        // content and is centred.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        wlmp.copyFrom(window!!.attributes)
        wlmp.width = WindowManager.LayoutParams.WRAP_CONTENT
        wlmp.height = WindowManager.LayoutParams.WRAP_CONTENT
        wlmp.gravity = Gravity.CENTER
        window!!.attributes = wlmp
        window!!.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)

        window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window!!.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
        // Neither outside taps nor Back close it; inside this class the only dismiss call follows
        // a successful address save.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        // Building the dialog displays it; the findViewById calls below work because the content
        // view is already set.
        show()
        if(isReferFriend){
            findViewById<TextView>(R.id.txtDialogTitle)?.text = context.getString(R.string.refer_friend_title)
            findViewById<TextView>(R.id.txtDialogDescription)?.text = context.getString(R.string.refer_friend_description)
        }
        initPlacesClient()
        actionListeners()
    }

    private fun initPlacesClient() {
        // Create a new Places client instance.
        placesClient = Places.createClient(context)
        // The adapter gets the same client that fetchPlace uses later; each suggestion row uses
        // the platform's simple_list_item_1 layout.
        placesAdapter = PlacesAdapter(context, android.R.layout.simple_list_item_1, placesClient)
        appEventsLogger = AppEventsLogger.newLogger(context)
        findViewById<AutoCompleteTextView>(R.id.edtAddress).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Re-attaches the same adapter after every edit, so the field offers no suggestions
            // before the first keystroke.
            override fun afterTextChanged(s: Editable?) {
                findViewById<AutoCompleteTextView>(R.id.edtAddress).setAdapter(placesAdapter)
            }

        })
    }

    private fun actionListeners() {

        findViewById<TextView>(R.id.txtStartShopping).setOnClickListener {
            validateAddressInput()
        }

        findViewById<AutoCompleteTextView>(R.id.edtAddress).onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>, view: View, position: Int, id: Long ->
            Functions.hideKeyPad(context, view)
            // A missing prediction gives an empty place ID, which is still sent to fetchPlace.
            val placeId = placesAdapter.getItem(position)?.placeId ?: ""
            // Specify the fields to return.
            val placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS, Place.Field.LAT_LNG)
            val request = FetchPlaceRequest.newInstance(placeId, placeFields)
            placesClient.fetchPlace(request).addOnSuccessListener { response: FetchPlaceResponse ->
                val place = response.place
                // Set before geocoding, so it stays true even if the geocoder then fails.
                isAutoCompleteLocation = true
                val value= place.latLng.toString()
                // LatLng's text form, e.g. "lat/lng: (-26.1,28.0)", loses its parentheses and
                // splits at ':' into "lat/lng" and " -26.1,28.0".
                splitLatlong = value.replace("(","").replace(")","").split(":")
                var geocoder = Geocoder(context)
                try {
                    // The place's coordinates drive the reverse lookup; further down they are
                    // overwritten with the geocoded match's own coordinates.
                    latitude = place.latLng!!.latitude
                    longitude = place.latLng!!.longitude
                    // Only the first reverse-geocode match is used.
                    address= geocoder.getFromLocation(latitude, longitude, 1)
                }catch (e:IOException){
                    e.printStackTrace()
                    // The earlier address is not the picked place, so it is not kept.
                    address = ArrayList()
                }


                // With no geocoder match nothing is stored and address stays empty, so the confirm
                // button later shows the invalid-address toast.
                if(address.isNotEmpty()) {
                    var address1 = CustomerAddresses()
                    // Stored locally as the default Home address with type ID 1; the list handed
                    // to SharedPrefManager holds only this entry.
                    address1.isDefault = "1"
                    address1.addressType = "Home"
                    address1.addressTypeID = 1
                    address1.postcode = address[0].postalCode ?: ""
                    address1.address1 = address[0].getAddressLine(0)
                    address1.address2 = ""
                    // Both a null and an "" locality give city ""; any other value is copied
                    // unchanged.
                    if (address[0].locality == "" || address[0].locality == null) {
                        address1.city = ""
                    } else {
                        address1.city = address[0].locality
                    }
                    // The state is fixed here, whereas the server request further down takes
                    // adminArea.
                    address1.state = "South Africa"
                    if (address1.suburb == "") {
                        address1.suburb = ""
                    } else {
                        address1.suburb = address[0].subLocality
                    }
                    address1.country = address[0].countryName
                    address1.latitude = address[0].latitude.toString()
                    address1.longitude = address[0].longitude.toString()
                    // From here latitude and longitude hold the geocoded match's coordinates,
                    // which the saved Coordinates later use.
                    latitude = address[0].latitude.toDouble()
                    longitude = address[0].longitude.toDouble()
                    PrefUtils.setDefaultAddress(context, address1)
                    val addresses = ArrayList<CustomerAddresses>()
                    addresses.add(address1)
                    SharedPrefManager.setCustomerAddresses(context, addresses)
                }
            }.addOnFailureListener { exception: java.lang.Exception ->
                if (exception is ApiException) {
                    val apiException = exception
                    val statusCode = apiException.statusCode
                    Log.e("PLACE_NO_FOUND", "Place not found: " + exception.message)
                }
            }
        }
    }

    /**
     * Handles the nearest-stores reply: a null body is ignored, a null status opens the generic
     * alert, and a non-200 status or empty store list shows the server message. Only status "200"
     * with at least one store goes on to save.
     */
    val responseCallback: Callback<BaseResponse<List<NearestStoresRes>>> = object : Callback<BaseResponse<List<NearestStoresRes>>> {
        override fun onFailure(call: Call<BaseResponse<List<NearestStoresRes>>>, t: Throwable) {
            t.printStackTrace()
            Log.e("NearPlaceStores", "" + Unit)
        }

        override fun onResponse(call: Call<BaseResponse<List<NearestStoresRes>>>, response: Response<BaseResponse<List<NearestStoresRes>>>) {
            if (response.body() != null) {
                if (response.body()?.status != null) {
                    if (response.body()?.status == "200" && response.body()?.details != null && response.body()?.details!!.isNotEmpty()) {
                        // Progress is not shown when the activity is finishing; here it is closed
                        // only when the address save fails.
                        if (!context.isFinishing) {
                            context.showProgress()
                        }
                        // Only the first store in details becomes the mall.
                        PrefUtils.setMallId(context, response.body()?.details!![0].mallID.toString())
                        val coordinates = Coordinates(latitude, longitude)
                        SharedPrefManager.setCoordinates(context, coordinates)
                        PrefUtils.setADDRESS(context, address[0].getAddressLine(0))
                        // The server answers the mall home from the customer's default address,
                        // so the picked address is saved there as the default (as AddressActivity
                        // does) before the callback runs, then the dialog is dismissed.
                        val addressReq = AddAddressRequest().apply {
                            addressTypeID = 1
                            isDefault = true
                            address1 = address[0].getAddressLine(0)
                            // Falls back from subLocality to locality to empty; e.g. subLocality
                            // null with locality set gives suburb equal to the city.
                            suburb = address[0].subLocality ?: address[0].locality ?: ""
                            city = address[0].locality ?: ""
                            state = address[0].adminArea ?: ""
                            country = address[0].countryName ?: "South Africa"
                            postcode = address[0].postalCode ?: ""
                            latitude = address[0].latitude
                            longitude = address[0].longitude
                        }
                        // Control returns to the caller only through onSuccess, whatever status
                        // value it receives.
                        AddressService.addAddress(context, PrefUtils.getSESSION(context), addressReq, object : AddressService.OnModifyAddress {
                            override fun onSuccess(response: BaseResponseServerless<za.co.garnero.onecart.model.responseModels.Address>, status: Int) {
                                requestCallBack()
                                dismiss()
                            }

                            // On error the dialog stays open, so confirming again repeats the
                            // whole nearest-store query.
                            override fun onError(t: Throwable) {
                                context.closeProgress()
                                t.printStackTrace()
                            }
                        })
                    } else {
                        Functions.showToast(context, response.body()!!.message, MDToast.TYPE_INFO)
                    }
                } else {
                    if (!context.isFinishing) {
                        Functions.openAlertDialog(context)
                    }
                }


            }
        }

    }

    private fun validateAddressInput() {
        logFindLocationEvent()
        // Only checks that the field has text; the request uses the last geocoded pick, not the
        // current text, so editing after a pick keeps the old address.
        if (findViewById<AutoCompleteTextView>(R.id.edtAddress).text.toString().trim().isEmpty()) {
            Functions.showToast(context, context.getString(R.string.enter_your_address), MDToast.TYPE_INFO)
        } else {
            if (Functions.isConnected(context)) {
                // Empty when nothing was picked, when the geocoder found no match, or when it
                // threw.
                if (address.isEmpty()) {
                    Functions.showToast(context, "insert a valid address", MDToast.TYPE_INFO)
                } else{
                    val nearestStoresReq = NearestStoresReq()
                    nearestStoresReq.lat = address[0].latitude.toString()
                    nearestStoresReq.long = address[0].longitude.toString()
                    // Runs asynchronously; responseCallback reads address[0] again, so the sent
                    // and saved addresses match unless another pick lands in between.
                    RetroFitService.service.getNearestStores(nearestStoresReq).enqueue(responseCallback)
                }
            } else {
                Functions.showToast(context, context.getString(R.string.internet_connection), MDToast.TYPE_INFO)
            }
        }
    }

    /**
     * Logged on every confirm tap, before any validation, so blank or offline attempts are counted
     * too.
     */
    private fun logFindLocationEvent(){
        appEventsLogger!!.logEvent("FindLocation")
    }
}
