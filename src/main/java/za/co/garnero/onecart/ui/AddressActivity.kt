/*
 * Lets a shopper set a delivery address, either from the device's location or from a place picked
 * in the autocomplete list, and then checks that a store can serve it. Each of the three sources
 * is reverse geocoded into the shared address list, which is also saved as the default customer
 * address. Pressing start shopping sends address[0]'s coordinates to the nearest-stores call. Its
 * callback records the first store's distance and mall, then posts address[0] as a new default
 * address. A 2xx reply opens the dashboard and a 401 reply sends the user back to sign-in.
 */
package za.co.garnero.onecart.ui

import android.app.Activity
import android.app.Dialog
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.AutoCompleteTextView
import android.widget.RelativeLayout
import com.app.kotlinbasews.custom.TfButton
import com.facebook.appevents.AppEventsLogger
import com.rallevan.GetCurrentLocation
import com.rallevan.interfaces.DialogClickListener
import com.rallevan.interfaces.GpsOnListener
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.PlacesClient
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.Arrays
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.PlacesAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.CheckGPSDialog
import za.co.garnero.onecart.helper.Coordinates
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PermissionDeniedDialog
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.AddAddressRequest
import za.co.garnero.onecart.model.reqPojo.NearestStoresReq
import za.co.garnero.onecart.model.reqPojo.StoreDistanceReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.CustomerAddresses
import za.co.garnero.onecart.model.responseModels.NearestStoresRes
import za.co.garnero.onecart.model.serviceController.AddressService

/**
 * Acts as the location listener itself, so the location helper created in initMethod reports GPS
 * state, permission results and fixes straight back into this activity.
 */
class AddressActivity : BaseActivity(), GpsOnListener {

    /**
     * Set to true once a picked place has been fetched; no shown code reads it back.
     */
    var isAutoCompleteLocation: Boolean = false
    /**
     * Hold the last device fix, or the saved fallback point when no fix arrived; both are 0.0
     * until one of those paths runs.
     */
    var latitude: Double = 0.0
    var longitude: Double = 0.0

    lateinit var placesClient: PlacesClient
    lateinit var placesAdapter: PlacesAdapter
    private var appEventsLogger: AppEventsLogger? = null

    var getCurrentLocation: GetCurrentLocation? = null

    internal var geocoder: Geocoder? = null

    /**
     * Holds the two pieces of a split LatLng string, where index 1 is the "lat,lng" part.
     */
    var splitLatlong: List<String> = ArrayList()
    /**
     * Replaced with the picked place's geocoded point after an autocomplete selection.
     */
    var latLng: LatLng = LatLng(0.0, 0.0)

    /*South Africa Bound*/
    val BOUNDS_ZA: LatLngBounds = LatLngBounds(
        LatLng(16.3449768409, -34.8191663551),
        LatLng(32.830120477, -22.0913127581)
    )

    var review_text: String = ""

    /**
     * The shared geocoding result, read as address[0] by the start-shopping click and the
     * nearest-stores callback; it is written by the device-fix path, the saved-point fallback and
     * the place pick. Whatever it holds when the network reply arrives is what gets posted, and
     * every reader checks isNotEmpty or sits behind such a check first.
     */
    var address: List<Address> = ArrayList()


    /**
     * Only a false status triggers a prompt; on the positive button the location request is made
     * again, so a user who turns GPS on gets a fresh fix.
     */
    override fun gpsStatus(_status: Boolean) {
        if (!_status) {
            CheckGPSDialog(this).showDialog(object : DialogClickListener {
                override fun positiveListener(context: Activity, dialog: Dialog) {
                    dialog.dismiss()
                    getCurrentLocation!!.getCurrentLocation()
                }

                override fun negativeListener(context: Activity, dialog: Dialog) {
                    dialog.dismiss()
                }
            })
        }
    }

    override fun gpsPermissionDenied(deviceGpsStatus: Int) {
        // Only the value 1 leads to the permission-denied dialog; any other value is ignored.
        if (deviceGpsStatus == 1) {
            permissionDeniedByUser()
        }
    }

    /**
     * With no connection nothing is geocoded and only a toast appears. A non-null fix is reverse
     * geocoded at the fix itself. A null fix falls back to the point saved by an earlier fix.
     */
    override fun gpsLocationFetched(location: Location?) {

        if (Functions.isConnected(this@AddressActivity)) {

            if (location != null) {
                latitude = location.latitude
                longitude = location.longitude

                // Asks for at most one result, so address ends up with zero or one entry. If the
                // call throws, address keeps whatever it held before, which is an empty list on
                // first use.
                geocoder = Geocoder(this@AddressActivity, Locale.getDefault())

                try {
                    address = geocoder!!.getFromLocation(location.latitude, location.longitude, 1)

                } catch (e: InvocationTargetException) {
                    e.cause!!.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (geocoder != null) {

                    try {
                        // The edit box shows the first address line, and a default Home address
                        // (type id 1) is built from the same result.
                        if (address.isNotEmpty()) {

                            val addressLine0Location =address[0].getAddressLine(0)

                            (findViewById(R.id.edtAddress) as AutoCompleteTextView).setText(addressLine0Location)

                            val customerAddresses = CustomerAddresses()
                            customerAddresses.isDefault = "1"
                            customerAddresses.addressType = "Home"
                            customerAddresses.addressTypeID = 1

                            // A missing or empty postcode or locality is stored as "" rather than
                            // null.
                            if (address[0].postalCode != null && address[0].postalCode != "") {
                                customerAddresses.postcode = address[0].postalCode
                            } else {
                                customerAddresses.postcode = ""
                            }

                            val address0Address1 =address[0].getAddressLine(0)
                            customerAddresses.address1 = address0Address1
                            customerAddresses.address2 = ""

                            if (address[0].locality != null && address[0].locality != "") {
                                customerAddresses.city = address[0].locality
                            } else {
                                customerAddresses.city = ""
                            }

                            // The state is always the fixed text "South Africa", whatever the
                            // geocoder reported.
                            customerAddresses.state = "South Africa"

                                    if (customerAddresses.suburb != null && customerAddresses.suburb != "") {
                                customerAddresses.suburb = address[0].subLocality
                            } else {
                                customerAddresses.suburb = ""
                            }
                            customerAddresses.country = address[0].countryName
                            customerAddresses.latitude = address[0].latitude.toString()
                            customerAddresses.longitude = address[0].longitude.toString()

                            // The address is saved both as the default and as a one-element
                            // address list, replacing any stored list.
                            PrefUtils.setDefaultAddress(this@AddressActivity, customerAddresses)


                            val arrCustmerAddresses = ArrayList<CustomerAddresses>()
                            arrCustmerAddresses.add(customerAddresses)
                            SharedPrefManager.setCustomerAddresses(this, arrCustmerAddresses)


                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                }

                // LatLng prints as "lat/lng: (lat,lng)"; the part after ':' is kept
                val latLng = LatLng(latitude, longitude)
                // For a fix at -33.9, 18.4 the string becomes "lat/lng: -33.9,18.4", so index 1 is
                // " -33.9,18.4", including the leading space. The fallback branch below later
                // splits and parses that same stored value.
                val latlong = latLng.toString()
                splitLatlong = latlong.replace("(", "").replace(")", "").split(":")

                PrefUtils.setLatLong(this@AddressActivity, splitLatlong[1])

            } else {

                val latLongCurrent = PrefUtils.getLatLong(this@AddressActivity).split(",")

                latitude = latLongCurrent[0].toDouble()
                longitude = latLongCurrent[1].toDouble()

                val geocoder = Geocoder(this@AddressActivity, Locale.getDefault())

                try {
                    address = geocoder.getFromLocation(latitude, longitude, 1)

                } catch (e: InvocationTargetException) {
                    e.cause!!.printStackTrace()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    if (address.isNotEmpty()) {
                        (findViewById(R.id.edtAddress) as AutoCompleteTextView).setText(address[0].getAddressLine(0))
                        val customerAddresses = CustomerAddresses()
                        customerAddresses.isDefault = "1"
                        customerAddresses.addressType = "Home"
                        customerAddresses.addressTypeID = 1
                        // Unlike the branch above, this one uses the elvis operator to turn a null
                        // postcode into "".
                        customerAddresses.postcode = address[0].postalCode ?: ""
                        customerAddresses.address1 = address[0].getAddressLine(0)
                        customerAddresses.address2 = ""
                        if (address[0].locality == "" || address[0].locality == null) {
                            customerAddresses.city = ""
                        } else
                            customerAddresses.city = address[0].locality

                        customerAddresses.state = "South Africa"

                        if (customerAddresses.suburb == "") {
                            customerAddresses.suburb = ""
                        } else
                            customerAddresses.suburb = address[0].subLocality

                        customerAddresses.country = address[0].countryName
                        customerAddresses.latitude = address[0].latitude.toString()
                        customerAddresses.longitude = address[0].longitude.toString()

                        PrefUtils.setDefaultAddress(this@AddressActivity, customerAddresses)
                        val arrCustmerAddresses = ArrayList<CustomerAddresses>()
                        arrCustmerAddresses.add(customerAddresses)
                        SharedPrefManager.setCustomerAddresses(this, arrCustmerAddresses)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                // The "unable to find location" toast is shown even when the saved point resolved
                // and filled the address box.
                Functions.showToast(this@AddressActivity, getString(R.string.unable_to_find_location), MDToast.TYPE_INFO)
            }
        } else {
            // Only the fix path is gated on connectivity; a fix that arrives while offline is
            // dropped and not stored.
            Functions.showToast(this@AddressActivity, getString(R.string.internet_connection), MDToast.TYPE_INFO)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initMethod, and initMethod must run before actionListner.
        // The item-click handler uses the lateinit placesClient and placesAdapter, and touching
        // them earlier throws UninitializedPropertyAccessException.
        setContentView(R.layout.activity_address)
        setShowBackMessage(false)
        initMethod()
        actionListner()
    }

    private fun initMethod() {
        appEventsLogger = AppEventsLogger.newLogger(this)

        // Starts a single location request here. Its result comes back through gpsLocationFetched,
        // or through gpsStatus or gpsPermissionDenied.
        getCurrentLocation = GetCurrentLocation(this)
        getCurrentLocation!!.getContinuousLocation(false)
        getCurrentLocation!!.getCurrentLocation()

        // Places.createClient needs the Places SDK to be initialised for the app before this runs,
        // or it throws IllegalStateException.
        placesClient = Places.createClient(this)
        placesAdapter = PlacesAdapter(this, android.R.layout.simple_list_item_1, placesClient)

        (findViewById(R.id.edtAddress) as AutoCompleteTextView).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // The adapter is attached again after every edit, so suggestions start only once the
            // user types.
            override fun afterTextChanged(s: Editable?) {
                (findViewById(R.id.edtAddress) as AutoCompleteTextView).setAdapter(placesAdapter)
            }
        })


        (findViewById(R.id.edtAddress) as AutoCompleteTextView).setOnClickListener {
            (findViewById(R.id.edtAddress) as AutoCompleteTextView).text.clear()
        }
    }

    fun logFindLocationEvent(){
        // Relies on appEventsLogger having been set in initMethod, otherwise the !! throws.
        appEventsLogger!!.logEvent("FindLocation")
    }

    private fun actionListner() {
        (findViewById(R.id.startShoppingLayout) as RelativeLayout).setOnClickListener {

            logFindLocationEvent()

            // Blank or whitespace-only text stops the click before any network call.
            if ((findViewById(R.id.edtAddress) as AutoCompleteTextView).text.toString().trim().isEmpty()) {
                Functions.showToast(this@AddressActivity, getString(R.string.enter_your_address), MDToast.TYPE_INFO)
                return@setOnClickListener
            } else if (Functions.isConnected(this@AddressActivity) && address.isNotEmpty()) {

                val nearestStoresReq = NearestStoresReq()
                nearestStoresReq.lat = address[0].latitude.toString()
                nearestStoresReq.long = address[0].longitude.toString()

                RetroFitService
                    .service
                    .getNearestStores(nearestStoresReq).enqueue(responseCallback)

            } else Functions.showToast(this@AddressActivity, getString(R.string.internet_connection), MDToast.TYPE_INFO)
        }
        (findViewById(R.id.btnSignInAddress) as TfButton).setOnClickListener {

            SignInActivity.launchActivity(this, "dashboard")
        }

        (findViewById(R.id.edtAddress) as AutoCompleteTextView).setOnItemClickListener { parent, view, position, id ->
            Functions.hideKeyPad(this, view)
            // A missing item gives an empty place id, which is still sent to fetchPlace.
            val item = placesAdapter.getItem(position)
            val placeId = item?.placeId ?: ""
            // LAT_LNG is requested because the success handler reverse geocodes place.latLng.
            val placeFields = Arrays.asList(
                Place.Field.ID,
                Place.Field.NAME,
                Place.Field.ADDRESS,
                Place.Field.ADDRESS_COMPONENTS,
                Place.Field.LAT_LNG
            )
            val request = FetchPlaceRequest.newInstance(placeId, placeFields)

            placesClient.fetchPlace(request).addOnSuccessListener { response ->
                val place = response.place

                isAutoCompleteLocation = true

                val latlong = place.latLng.toString()


                // Splits the same way as the device-fix path, but the result is not stored in
                // preferences here.
                splitLatlong = latlong.replace("(", "").replace(")", "").split(":")

                val coder = Geocoder(this, Locale.getDefault())
                try {
                    address = coder.getFromLocation(place.latLng!!.latitude, place.latLng!!.longitude, 1)
                } catch (e: IOException) {
                    e.printStackTrace()
                    // The earlier address is not the picked place, so it is not kept.
                    address = ArrayList()
                }

                try {
                    // Builds and saves the same default Home address as the device-fix path, and
                    // also moves latLng to the geocoded point.
                    if (address.isNotEmpty()) {
                        val customerAddresses = CustomerAddresses()
                        customerAddresses.isDefault = "1"
                        customerAddresses.addressType = "Home"
                        customerAddresses.addressTypeID = 1
                        customerAddresses.postcode = address[0].postalCode ?: ""
                        customerAddresses.address1 = address[0].getAddressLine(0)
                        customerAddresses.address2 = ""

                        if (address[0].locality == "" || address[0].locality == null) {
                            customerAddresses.city = ""
                        } else
                            customerAddresses.city = address[0].locality

                        customerAddresses.state = "South Africa"

                        if (customerAddresses.suburb == "") {
                            customerAddresses.suburb = ""
                        } else
                            customerAddresses.suburb = address[0].subLocality

                        customerAddresses.country = address[0].countryName
                        customerAddresses.latitude = address[0].latitude.toString()
                        customerAddresses.longitude = address[0].longitude.toString()

                        PrefUtils.setDefaultAddress(this@AddressActivity, customerAddresses)
                        val arrCustmerAddresses = ArrayList<CustomerAddresses>()
                        arrCustmerAddresses.add(customerAddresses)
                        SharedPrefManager.setCustomerAddresses(this, arrCustmerAddresses)
                        latLng = LatLng(address[0].latitude, address[0].longitude)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }.addOnFailureListener { exception: Exception ->
                if (exception is ApiException) {
                    val statusCode = exception.statusCode
                    Log.e("PLACE_NO_FOUND", "Place not found: " + exception.message)
                }
            }
        }
    }

    private fun permissionDeniedByUser() {
        // Same flow as the GPS dialog: the positive button asks for the location again, and the
        // negative button just closes the dialog.
        PermissionDeniedDialog(this).showDialog(object : DialogClickListener {
            override fun positiveListener(context: Activity, dialog: Dialog) {
                dialog.dismiss()
                getCurrentLocation!!.getCurrentLocation()
            }

            override fun negativeListener(context: Activity, dialog: Dialog) {
                dialog.dismiss()
            }

        })
    }

    /**
     * Created along with the activity and reused for every start-shopping press. A null body does
     * nothing at all.
     */
    val responseCallback = object : Callback<BaseResponse<List<NearestStoresRes>>> {
        override fun onResponse(call: Call<BaseResponse<List<NearestStoresRes>>>, response: Response<BaseResponse<List<NearestStoresRes>>>) {

            response.body()?.apply {

                if (status != null) {
                    // status is compared as the string "200". Only a non-empty store list goes on;
                    // details[0] is taken as the store to use.
                    if (status == "200" && details != null && details!!.isNotEmpty()) {
                        val storeDistanceReq = StoreDistanceReq()
                        val cartId = PrefUtils.getCARTID(this@AddressActivity)
                        storeDistanceReq.cartID = cartId
                        // Distance and duration are sent to the server and also cached in
                        // preferences; the distance is stored as text.
                        storeDistanceReq.distance = details!![0].distance
                        storeDistanceReq.duration = details!![0].duration
                        PrefUtils.setStoreDistance(this@AddressActivity, details!![0].distance.toString())
                        PrefUtils.setStoreDuration(this@AddressActivity, details!![0].duration)


                        // The distance update runs on its own, and both of its callbacks ignore
                        // the result, so a failure here does not stop the address being added.
                        RetroFitService
                            .service
                            .getStoreDistance(storeDistanceReq)
                            .enqueue(object : Callback<BaseResponse<Any>> {
                                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                                }

                                override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                                }
                            })


                        // Progress is shown or closed only while the activity is not finishing,
                        // which keeps dialogs off a dying window.
                        if (!isFinishing) {
                            showProgress()
                        }
                        val addressTypeIDK = 1
                        val company = ""
                        var streetNumber =address[0].getAddressLine(0)
                        // Keeps the text before the first comma as the street number. For example,
                        // "12 Long St, Cape Town, 8001" gives "12 Long St".
                        streetNumber = streetNumber.substringBefore(',').trim()
                        val address1 = address[0].getAddressLine(0).trim()
                        // Address lines, locality and admin area that are missing become "", and a
                        // missing country becomes "South Africa".
                        val address2 = if (address[0].getAddressLine(1) != null) address[0].getAddressLine(1).trim() else ""
                        val city = if (address[0].locality != null) address[0].locality.trim() else ""
                        val state = if (address[0].adminArea != null) address[0].adminArea.trim() else ""
                        val countryName = if (address[0].countryName != null) address[0].countryName else "South Africa"
                        val poscode = address[0].postalCode?.trim() ?: ""
                        val building = ""
                        val lat = address[0].latitude
                        val lang = address[0].longitude
                        val isDefault = true

                        // The elvis operator applies only to the else branch: subLocality wins,
                        // then locality, then "".
                        val suburb = if (address[0].subLocality != null) address[0].subLocality else address[0].locality ?: ""
                        val deliveryIns = ""


                        val addressReq = AddAddressRequest()
                        addressReq.addressTypeID = addressTypeIDK
                        addressReq.company = company
                        addressReq.streetNumber = streetNumber
                        addressReq.address1 = address1
                        addressReq.address2 = address2
                        addressReq.city = city
                        addressReq.state = state
                        addressReq.country = countryName
                        addressReq.postcode = poscode
                        addressReq.building = building
                        addressReq.latitude = lat
                        addressReq.longitude = lang
                        addressReq.isDefault = isDefault
                        addressReq.suburb = suburb!!
                        addressReq.deliveryNote = deliveryIns

                        // The first address line and the first store's mall id are saved before
                        // the add call, so they persist whatever that call returns.
                        PrefUtils.setADDRESS(this@AddressActivity, address[0].getAddressLine(0))
                        PrefUtils.setMallId(this@AddressActivity, details!![0].mallID.toString())


                        val session = PrefUtils.getSESSION(this@AddressActivity)

                        // The session token from preferences goes with the request, and a 401
                        // reply below treats it as expired.
                        AddressService.addAddress(this@AddressActivity, session, addressReq, object : AddressService.OnModifyAddress {

                            override fun onError(t: Throwable) {
                                if (!isFinishing) {
                                    closeProgress()
                                }
                                Log.e("[ADDRESS_ACTIVITY_ADD]", t.message ?: "")
                                t.printStackTrace()
                            }

                            override fun onSuccess(response: BaseResponseServerless<za.co.garnero.onecart.model.responseModels.Address>, status: Int) {
                                if (!isFinishing) {
                                    closeProgress()
                                }

                                // Any 2xx status saves address[0]'s coordinates and opens the
                                // dashboard; this activity itself is not finished here.
                                when (status) {
                                    in 200..299 -> {
                                        // Saves the coordinates of address[0], the address that
                                        // was just added.
                                        val coordinates = Coordinates(address[0].latitude, address[0].longitude)
                                        SharedPrefManager.setCoordinates(this@AddressActivity, coordinates)

                                        DashboardActivity.launchActivity(this@AddressActivity, "dashboard")

                                    }
                                    401 -> {
                                        // On 401 the session is marked invalid and the cart and
                                        // saved address are cleared. Sign-in then opens with
                                        // "add_location" and this activity finishes. The toast
                                        // uses the server message, or the session-timeout text.
                                        PrefUtils.setSessionValid(this@AddressActivity, false)
                                        SharedPrefManager.setCartData(this@AddressActivity, null)
                                        PrefUtils.setADDRESS(this@AddressActivity, "")
                                        SignInActivity.launchActivity(this@AddressActivity, "add_location", false)
                                        finish()

                                        val message = response.message
                                                ?: this@AddressActivity.getString(R.string.session_time_out)
                                        Functions.showToast(this@AddressActivity, message, MDToast.TYPE_ERROR)
                                    }
                                    else -> {
                                        if (!isFinishing) {
                                            // Other statuses show the server message, or a fixed
                                            // fallback text.
                                            Functions.showToast(this@AddressActivity, response.message
                                                    ?: "Something went wrong, couldn't add the address", MDToast.TYPE_ERROR)
                                        }
                                    }
                                }
                            }
                        })
                    } else {
                        // Reached when status is not "200" or the store list is empty. It shows
                        // the reply's message and, when an address exists, reports it as outside
                        // the delivery area.
                        Functions.showToast(this@AddressActivity, message, MDToast.TYPE_INFO)

                        if (address.isNotEmpty())
                            SegmentAnalytics.trackNotInArea(this@AddressActivity, address)
                    }
                } else {
                    // A body with a null status opens the generic alert dialog instead of a toast.
                    if (!isFinishing) {
                        Functions.openAlertDialog(this@AddressActivity)
                    }
                }
            }
        }

        // A network failure is only logged; the user sees no message and no progress was shown
        // yet.
        override fun onFailure(call: Call<BaseResponse<List<NearestStoresRes>>>, t: Throwable) {
            t.printStackTrace()

            Log.e("NearPlaceStores", "" + Unit)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the default back handling has already finished this activity.
        Functions.fireIntent(this@AddressActivity, false)
    }

    companion object {

        fun launchActivity(activity: BaseActivity?) {
            // A null activity launches nothing.
            activity?.apply {
                Functions.fireIntent(this, AddressActivity::class.java, true, true)
            }
        }
    }

}
