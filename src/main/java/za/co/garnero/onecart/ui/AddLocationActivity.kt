/*
 * Lets a user pick a delivery address from saved addresses, the current location or place
 * suggestions, then switches the app to the store serving it. New addresses are built in the form
 * from reverse geocoding, and both new and saved addresses end in nearestStoresApi, which records
 * the coordinates, the address text and a success callback before the store lookup. The shared
 * responseCallback hands the first store found to ChangeAddressListener, which saves store and
 * address preferences and then runs that callback; by default the callback checks for closed-store
 * messages and opens the dashboard. Every server callback in this class treats status "201" as an
 * expired session and sends the user to sign-in.
 */
package za.co.garnero.onecart.ui

import android.content.Intent
import android.content.IntentFilter
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.appevents.AppEventsLogger
import com.rallevan.GetCurrentLocation
import com.rallevan.interfaces.GpsOnListener
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.GetAddressesTypeEditAdapter
import za.co.garnero.onecart.adapter.MyAddressAdapter
import za.co.garnero.onecart.adapter.PlacesAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.MakeCartDeleteDialog
import za.co.garnero.onecart.custom.TfEditText
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.fcm.PushBroadCastReceiver
import za.co.garnero.onecart.fragments.BottomAlertFragment
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.AddAddressRequest
import za.co.garnero.onecart.model.reqPojo.MakedefaultcusAddRequest
import za.co.garnero.onecart.model.reqPojo.NearestStoresReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.CustomerAddresses
import za.co.garnero.onecart.model.responseModels.GetAddressesTypeResponse
import za.co.garnero.onecart.model.responseModels.GetmanageAddressesResponse
import za.co.garnero.onecart.model.responseModels.NearestStoresRes
import za.co.garnero.onecart.model.serviceController.AddressService
import za.co.alletro.dash.model.responseModels.sanity.SanityResponse

/**
 * Implements GpsOnListener so the location helper can report GPS state and fixes back; those
 * callbacks only update fields, and the values are read later when the current-location card is
 * tapped.
 */
class AddLocationActivity : BaseActivity(), GpsOnListener {
    private var appEventsLogger: AppEventsLogger? =null
    private var pushBroadcastReceiver: PushBroadCastReceiver? = null
    private lateinit var placesAdapter: PlacesAdapter
    private lateinit var placesClient: PlacesClient
    /**
     * Address type chosen for the form; 0 counts as none chosen, so saveAddressClicked refuses to
     * save, and tapping the current-location card resets it to 0.
     */
    var addresstypeId = 0
    var isAutoCompleteLocation = false
    /**
     * Replaced wholesale by each successful getManageAddress load, so any adapter built with the
     * old list must be rebuilt; after a load, isDefault is the server's text or "0", never null or
     * empty.
     */
    var addressesList: MutableList<CustomerAddresses> = ArrayList()
    var GetAddressesTypeList: MutableList<GetAddressesTypeResponse> = ArrayList()
    var splitLatlong: List<String> = ArrayList()
    /**
     * Last GPS fix from gpsLocationFetched; 0.0 for both means no fix yet, and the
     * current-location card then falls back to the saved "lat,lng" preference.
     */
    var curlatitude = 0.0
    var curlongitude = 0.0
    /**
     * Coordinates of the address in the form, taken from the geocoder result; saveAddressClicked
     * sends them with the new address and to the store lookup.
     */
    var latitude = 0.0
    var longitude = 0.0
    /**
     * Coordinate from the latest nearestStoresApi call, or the fixed one set when no store serves
     * the area; ChangeAddressListener saves it to preferences.
     */
    var latLng: LatLng = LatLng(0.0, 0.0)
    /**
     * Index into addressesList read by makedefaultcustomerAddress; -1 means none chosen, and
     * startShoppingClicked then requires some saved address to already be default.
     */
    var position: Int = -1
    /**
     * Full address text from the latest nearestStoresApi call, saved by ChangeAddressListener as
     * the current address.
     */
    var fa = ""
    var addressType: String = ""
    /**
     * GPS state from the location helper; true sends a card tap to reverse geocoding, false makes
     * the tap start a new location request instead.
     */
    var gpsStatus: Boolean = true
    /**
     * Latest reverse-geocoding result for the current-location card; the not-in-area tracking and
     * ChangeAddressListener only use it when it is not empty.
     */
    var address: List<Address> = ArrayList()

    /**
     * Becomes 1 once any saved address is default and is never set back to 0 here, so after that
     * the "Please Select Address" check at the top of startShoppingClicked always passes.
     */
    var isDef = 0
    /**
     * Wiring order matters: initMethod sets the lateinit Places client and adapter and the event
     * logger before actionListner attaches handlers that use them, and setUpBroadCast must run for
     * onDestroy to unregister the receiver.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_location)
        val startTime = System.currentTimeMillis()
            // The token request is asynchronous, so the rest of setup does not wait for it; the
            // time from start to token is only logged.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { s ->
                PrefUtils.setFCMToken(this, s)
                val timeTaken = System.currentTimeMillis() - startTime
                Log.i("[FIREBASE_TOKEN]", "got token in ${timeTaken}ms")
            }
        setUpBroadCast()
        setShowBackMessage(false)
        initMethod()
        actionListner()
        findViewById<TfTextView>(R.id.txtToolbar).text = getString(R.string.my_addresses)
    }

    /**
     * Keeps the helper's last reported GPS state for the next current-location tap.
     */
    override fun gpsStatus(_status: Boolean) {
        gpsStatus = _status
    }

    override fun gpsPermissionDenied(deviceGpsStatus: Int) {
        // A value of 1 turns gpsStatus off and any other value turns it on.
        gpsStatus = deviceGpsStatus != 1
    }

    /**
     * Called by the location helper with a fix; stores it as the current coordinates and saves it
     * to preferences, or shows a toast when the fix is null without touching the fields.
     */
    override fun gpsLocationFetched(latLongLocation: Location?) {
        if (latLongLocation != null) {
            curlatitude = latLongLocation.latitude
            curlongitude = latLongLocation.longitude
            val latLng = LatLng(curlatitude, curlongitude)
            // LatLng.toString gives "lat/lng: (a,b)"; dropping the brackets and splitting on ":"
            // leaves the "a,b" part in index 1. For (-26.2, 28.04) the text becomes "lat/lng:
            // -26.2,28.04", which splits into "lat/lng" and " -26.2,28.04", and the second part is
            // saved.
            val latlong = latLng.toString()
            val replaced = latlong.replace("(", "").replace(")", "")
            splitLatlong = replaced.split(":")
            PrefUtils.setLatLong(this, splitLatlong[1])
        } else {
            Functions.showToast(this, getString(R.string.unable_to_find_location), MDToast.TYPE_INFO)
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first blank one with a toast, so only one
     * problem is reported per tap; the apartment, complex, office or building name is required
     * only while its row is visible. When every check passes it builds the request, but the save
     * itself waits for the store lookup.
     */
    private fun saveAddressClicked() {
        if (findViewById<LinearLayout>(R.id.llAddressTypeName).visibility
            == View.VISIBLE && findViewById<TfEditText>(
                R.id.edtAddressTypeName
            ).text.toString().trim().isEmpty()
        ) {
            Functions.showToast(
                this,
                "Enter Apartment, Complex, Office or Building Name",
                MDToast.TYPE_INFO
            )
        } else if (findViewById<TfEditText>(R.id.edtName_loc).text.toString()
                .trim().isEmpty()
        ) {
            Functions.showToast(
                this,
                getString(R.string.please_enter_name),
                MDToast.TYPE_INFO
            )
        } else if (findViewById<TfEditText>(R.id.edtAddress_loc).text.toString()
                .trim().isEmpty()
        ) {
            Functions.showToast(
                this,
                getString(R.string.please_enter_address),
                MDToast.TYPE_INFO
            )
        } else if (findViewById<TfEditText>(R.id.edtSuburb_loc).text.toString()
                .trim().isEmpty()
        ) {
            Functions.showToast(
                this,
                getString(R.string.please_enter_suburb),
                MDToast.TYPE_INFO
            )
        } else if (findViewById<TfEditText>(R.id.edtProvince_loc).text.toString()
                .trim().isEmpty()
        ) {
            Functions.showToast(
                this,
                getString(R.string.please_enter_province),
                MDToast.TYPE_INFO
            )
        } else if (findViewById<TfEditText>(R.id.edtPostalcode_loc).text.toString()
                .trim().isEmpty()
        ) {
            Functions.showToast(
                this,
                getString(R.string.please_enter_postal_code),
                MDToast.TYPE_INFO
            )
        } else if (addresstypeId == 0) {
            Functions.showToast(
                this,
                getString(R.string.select_address_type),
                MDToast.TYPE_INFO
            )
        } else {
            if (!isFinishing
            ) showProgress()
            // Province text fills both city and state, the country is fixed, and the new address
            // is always sent as the default.
            val addAddressRequest = AddAddressRequest()
            addAddressRequest.addressTypeID = addresstypeId
            // The type-name text goes to company only for "Office" and to building only for
            // "Complex" or "Apartment"; any other type sends empty strings for both.
            addAddressRequest.company =
                if (addressType == "Office") findViewById<TfEditText>(R.id.edtAddressTypeName).text.toString()
                    .trim() else ""
            addAddressRequest.streetNumber =
                findViewById<TfEditText>(R.id.edtName_loc).text.toString().trim()
            addAddressRequest.address1 =
                findViewById<TfEditText>(R.id.edtAddress_loc).text.toString().trim()
            addAddressRequest.address2 = ""
            addAddressRequest.city =
                findViewById<TfEditText>(R.id.edtProvince_loc).text.toString().trim()
            addAddressRequest.state =
                findViewById<TfEditText>(R.id.edtProvince_loc).text.toString().trim()
            addAddressRequest.country = "South Africa"
            addAddressRequest.postcode =
                findViewById<TfEditText>(R.id.edtPostalcode_loc).text.toString()
                    .trim()
            addAddressRequest.building =
                if (addressType == "Complex" || addressType == "Apartment") findViewById<TfEditText>(
                    R.id.edtAddressTypeName
                ).text.toString().trim() else ""
            addAddressRequest.latitude = latitude
            addAddressRequest.longitude = longitude
            addAddressRequest.isDefault = true
            addAddressRequest.suburb =
                findViewById<TfEditText>(R.id.edtSuburb_loc).text.toString().trim()
            addAddressRequest.deliveryNote = ""
            // With address2 always empty the text ends in a comma, so an address1 of "10 Long St"
            // gives "10 Long St,"; this is what ChangeAddressListener later stores as the current
            // address.
            val addrss = addAddressRequest.address1 + "," + addAddressRequest.address2

            // The lambda replaces the default success callback. It runs only after a store is
            // confirmed and the address change is accepted. The save result is then handled by
            // AddressSaveListener.
            nearestStoresApi(latitude.toString(), longitude.toString(), addrss) {
                // the address is only added once the nearest store lookup succeeded
                val session = PrefUtils.getSESSION(this@AddLocationActivity)
                AddressService.addAddress(this@AddLocationActivity, session, addAddressRequest, AddressSaveListener(this@AddLocationActivity))
            }
        }
    }

    /**
     * Needs either a tapped address (position not -1) or a default among the saved ones. It then
     * calls nearestStoresApi for each default address with its saved coordinates and address1,
     * address2, city and state joined by commas. With several defaults each call replaces fa,
     * latLng and the pending callback, so the last call made sets them. If a position is set but
     * no saved address is default, no request is made.
     */
    private fun startShoppingClicked() {
        logFindLocationEvent()
        for (i in 0 until addressesList.size) {
            if (addressesList[i].isDefault == "1") {
                isDef = 1
            }
        }
        if (position == -1 && isDef == 0) {
            Functions.showToast(
                this@AddLocationActivity,
                "Please Select Address",
                MDToast.TYPE_INFO
            )
        } else {
            if (addressesList.isNotEmpty()
            ) {
                for (i in 0 until addressesList.size) {
                    if (addressesList[i].isDefault == "1") {
                        val addrss: String = addressesList[i].address1 + "," + addressesList[i].address2 + "," +
                                addressesList[i].city + "," + addressesList[i].state
                        nearestStoresApi(addressesList[i].latitude, addressesList[i].longitude, addrss)
                    }
                }
            } else {
                Functions.showToast(
                    this@AddLocationActivity,
                    "Please Select Address",
                    MDToast.TYPE_INFO
                )
            }
        }
    }

    /**
     * The bottom button does two jobs: while the detail form is visible it saves a new address,
     * otherwise it continues with the saved default address.
     */
    private fun actionListner() {

        findViewById<LinearLayout>(R.id.rlshopping_loc).setOnClickListener {
                if (findViewById<LinearLayout>(R.id.llDetailsAddress_loc).visibility
                    == View.VISIBLE
                ) {
                    saveAddressClicked()
                } else {
                    startShoppingClicked()
                }
            }
        // Tapping or deleting in the search box discards the whole text and hides the form, so a
        // partly edited suggestion is never saved; the key listener returns false so the box still
        // handles the key.
        findViewById<AutoCompleteTextView>(R.id.edtDeliveryAddress_loc).setOnClickListener {
                findViewById<AutoCompleteTextView>(R.id.edtDeliveryAddress_loc).text.clear()
                findViewById<LinearLayout>(R.id.llDetailsAddress_loc).visibility =
                    View.GONE
            }
        findViewById<AutoCompleteTextView>(R.id.edtDeliveryAddress_loc).setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                findViewById<AutoCompleteTextView>(R.id.edtDeliveryAddress_loc).text.clear()
                findViewById<LinearLayout>(R.id.llDetailsAddress_loc).visibility =
                    View.GONE
            }
            false
        }
        // Sets the starting state: with an empty search box the form stays hidden.
        if (findViewById<AutoCompleteTextView>(R.id.edtDeliveryAddress_loc).text.toString()
                .trim().isEmpty()
        ) findViewById<LinearLayout>(R.id.llDetailsAddress_loc).visibility =
            View.GONE

        //Using Current Location as The address
        findViewById<CardView>(R.id.cardview_loc).setOnClickListener {
                // Each tap starts over: type selection, type-name row and form are cleared before
                // a new lookup.
                addresstypeId = 0
                findViewById<LinearLayout>(R.id.llAddressTypeName).visibility =
                    View.GONE
                findViewById<LinearLayout>(R.id.llDetailsAddress_loc).visibility =
                    View.GONE
                if (findViewById<AutoCompleteTextView>(R.id.edtDeliveryAddress_loc).text.toString()
                        .trim().isNotEmpty()
                ) {
                    findViewById<AutoCompleteTextView>(R.id.edtDeliveryAddress_loc).setText("")
                    findViewById<LinearLayout>(R.id.llDetailsAddress_loc).visibility =
                        View.GONE
                }
                // The geocoder uses the device's default locale, so the text of the filled fields
                // follows the phone's language.
                val geocoder = Geocoder(this, Locale.getDefault())
                if (Functions.isConnected(this)) {
                    // With GPS off it only starts a new location request; address is not updated
                    // in that branch, so the fill step below uses whatever result an earlier tap
                    // left.
                    if (!gpsStatus) {
                        getCurrentLocation = GetCurrentLocation(this@AddLocationActivity)
                        getCurrentLocation!!.getContinuousLocation(false)
                        getCurrentLocation!!.getCurrentLocation()
                    } else {
                        try {
                            address =
                                if (curlatitude != 0.0 && curlongitude != 0.0) {
                                    geocoder.getFromLocation(
                                        curlatitude,
                                        curlongitude,
                                        1
                                    )!!
                                } else {
                                    val latLong =
                                        PrefUtils.getLatLong(this)
                                    val split =
                                        latLong!!.split(",").toTypedArray()
                                    val splitLat = split[0]
                                    val splitLng = split[1]
                                    geocoder.getFromLocation(
                                        splitLat.toDouble(),
                                        splitLng.toDouble(),
                                        1
                                    )!!
                                }
                        } catch (e: InvocationTargetException) {
                            // Lookup errors are only printed; address then keeps its earlier value
                            // and the fill step below uses that.
                            val inMsg = e.cause
                            inMsg!!.printStackTrace()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    Functions.showToast(
                        this,
                        getString(R.string.internet_connection),
                        MDToast.TYPE_INFO
                    )
                }
                try {
                    // Fills the form from the first result. Name is feature name and street joined
                    // by two spaces, so "10" and "Long St" give "10  Long St"; the address line
                    // adds locality and country name after commas. The form's latitude and
                    // longitude come from the result, not from the GPS fix.
                    if (address!!.isNotEmpty()) {
                        findViewById<AutoCompleteTextView>(R.id.edtDeliveryAddress_loc).setText(
                            address!![0].getAddressLine(0)
                        )
                        findViewById<TfEditText>(R.id.edtName_loc).setText(
                            address!![0].featureName + "  " + address!![0].thoroughfare
                        )
                        findViewById<TfEditText>(R.id.edtAddress_loc).setText(
                            address!![0].featureName + "  " + address!![0].thoroughfare + ", " +
                                    address!![0].locality + ", " + address!![0].countryName
                        )
                        findViewById<TfEditText>(R.id.edtPostalcode_loc).setText(
                            address!![0].postalCode
                        )
                        findViewById<TfEditText>(R.id.edtSuburb_loc).setText(
                            address!![0].subLocality
                        )
                        findViewById<TfEditText>(R.id.edtProvince_loc).setText(
                            address!![0].adminArea
                        )
                        latitude = address!![0].latitude
                        longitude = address!![0].longitude
                        findViewById<LinearLayout>(R.id.llDetailsAddress_loc).visibility =
                            View.VISIBLE
                        // Reloads the address types, passing 1 as the selected type id to the
                        // adapter.
                        getAddressType(1)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

        //Filling the address from the selected place suggestion
        findViewById<AutoCompleteTextView>(R.id.edtDeliveryAddress_loc).onItemClickListener =
            AdapterView.OnItemClickListener { _, v, position, _ ->
                findViewById<LinearLayout>(R.id.llAddressTypeName)?.visibility = View.GONE
                Functions.hideKeyPad(this, v)
                // Only the place id comes from the suggestion; the listed fields are fetched so
                // name, address and coordinates exist in the success handler.
                val prediction = placesAdapter.getItem(position)
                val placeId = prediction?.placeId ?: ""
                val placeFields = Arrays.asList(
                    Place.Field.ID,
                    Place.Field.NAME,
                    Place.Field.ADDRESS,
                    Place.Field.ADDRESS_COMPONENTS,
                    Place.Field.LAT_LNG
                )
                val request = FetchPlaceRequest.newInstance(placeId, placeFields)
                // fetchPlace is asynchronous: on success the form is filled, and on failure only
                // an ApiException is logged while the form is left as it was.
                placesClient.fetchPlace(request)
                    .addOnSuccessListener { response: FetchPlaceResponse ->
                        val place = response.place
                        //mark the location as picked from the suggestions
                        isAutoCompleteLocation = true
                        val latLng = place.latLng.toString()
                        val replaced =
                            latLng.replace("(", "").replace(")", "")
                        splitLatlong = replaced.split(":")
                        val geocoder = Geocoder(this@AddLocationActivity)
                        var addresses: List<Address>? = null
                        try {
                            // The place coordinates are used only for reverse geocoding; they are
                            // replaced below by the geocoder result's coordinates.
                            latitude = place.latLng!!.latitude
                            longitude = place.latLng!!.longitude
                            // An IOException leaves addresses null. Without a result the form is
                            // not filled.
                            addresses = geocoder.getFromLocation(latitude, longitude, 1)
                        } catch (exception: IOException) {
                            exception.printStackTrace()
                        }
                        // A null result from the exception and an empty list both stop here with a
                        // toast, leaving the form as it was.
                        if (addresses.isNullOrEmpty()) {
                            Functions.showToast(this@AddLocationActivity, getString(R.string.unable_to_find_location), MDToast.TYPE_INFO)
                            return@addOnSuccessListener
                        }

                        //Set the values of name and address
                        findViewById<TfEditText?>(R.id.edtName_loc)?.setText(place.name)
                        findViewById<TfEditText?>(R.id.edtAddress_loc)
                            ?.setText(place.address)
                        // Postal code, suburb and province come from the geocoder result, while
                        // the name and address above come from the place itself.
                        findViewById<TfEditText?>(R.id.edtPostalcode_loc)
                            ?.setText(addresses!![0].postalCode)
                        findViewById<TfEditText?>(R.id.edtSuburb_loc)
                            ?.setText(addresses!![0].subLocality)
                        findViewById<TfEditText?>(R.id.edtProvince_loc)
                            ?.setText(addresses!![0].adminArea)
                        // These coordinates replace the place's own, so the saved address and the
                        // store lookup use the geocoder's position.
                        latitude = addresses!![0].latitude
                        longitude = addresses[0].longitude
                        findViewById<LinearLayout>(R.id.llDetailsAddress_loc)
                            .visibility = View.VISIBLE
                        getAddressType(1)
                    }
                    .addOnFailureListener { exception: Exception ->
                        if (exception is ApiException) {
                            val apiException = exception
                            val statusCode = apiException.statusCode
                            Log.e("PLACE_NO_FOUND", "Place not found: " + exception.message)
                        }
                    }
            }

        //Save the entered address
        findViewById<LinearLayout>(R.id.llSaveAddress_loc).setOnClickListener { saveAddressClicked() }
    }

    /**
     * Needs initMethod to have set appEventsLogger first.
     */
    fun logFindLocationEvent() {
        appEventsLogger!!.logEvent("FindLocation")
    }



    /**
     * Loads address types from the server and builds a new adapter with addressTypeID as its
     * selected id, because GetAddressesTypeList is replaced rather than changed in place. Status
     * "200" with an empty list falls through to showing the server message; a body without status
     * opens the alert dialog unless finishing; no body shows a generic error; no connection shows
     * a toast without calling.
     */
    private fun getAddressType(addressTypeID: Int) {
        if (Functions.isConnected(this)) {
            RetroFitService.service.getAddressesType().enqueue(object :
                Callback<BaseResponse<List<GetAddressesTypeResponse>>> {
                override fun onFailure(
                    call: Call<BaseResponse<List<GetAddressesTypeResponse>>>,
                    t: Throwable
                ) {
                    t.printStackTrace()
                    Log.e("getAddressesType", "" + Unit)
                }

                override fun onResponse(
                    call: Call<BaseResponse<List<GetAddressesTypeResponse>>>,
                    response: Response<BaseResponse<List<GetAddressesTypeResponse>>>
                ) {
                    val resource = response.body()
                    when {
                        resource != null -> {
                            if (resource.status != null) {
                                when {
                                    resource.status == "200" && resource.details != null && resource.details!!.isNotEmpty() -> {
                                        GetAddressesTypeList = resource.details!!.toMutableList()
                                        findViewById<RecyclerView>(R.id.rvAddressesType_loc).adapter =
                                            GetAddressesTypeEditAdapter(
                                                this@AddLocationActivity, GetAddressesTypeList, addressTypeID,
                                                AddressTypeClickListener(this@AddLocationActivity)
                                            )
                                    }
                                    // Expired session: marks the session invalid, clears the cart
                                    // and saved address, opens sign-in and closes this screen; the
                                    // same steps appear in every server callback here.
                                    resource.status == "201" -> {
                                        PrefUtils.setSessionValid(this@AddLocationActivity, false)
                                        SharedPrefManager.setCartData(this@AddLocationActivity, null)
                                        PrefUtils.setADDRESS(this@AddLocationActivity, "")
                                        SignInActivity.launchActivity(this@AddLocationActivity, "add_location", false)
                                        finish()
                                        Functions.showToast(this@AddLocationActivity,
                                            getString(R.string.session_time_out),
                                            MDToast.TYPE_ERROR
                                        )
                                    }
                                    else -> Functions.showToast(this@AddLocationActivity,
                                        resource.message,
                                        MDToast.TYPE_ERROR
                                    )
                                }
                            } else if (!isFinishing
                            ) Functions.openAlertDialog(this@AddLocationActivity)
                        }
                        else -> Functions.showToast(this@AddLocationActivity,
                            getString(R.string.something_went_wrong),
                            MDToast.TYPE_ERROR
                        )
                    }
                }
            })
        } else {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
        }
    }

    var getCurrentLocation: GetCurrentLocation? = null

    //Initialize Methods
    private fun initMethod() {
        // Sets up, in order: event logger, a location request, the Places client, the two lists
        // with their starting adapters, the suggestion adapter backed by the Places client, and
        // finally the saved-address load. The type list starts with 0 as its selected id, matching
        // addresstypeId's none value.
        appEventsLogger = AppEventsLogger.newLogger(this)
        findViewById<AppCompatImageView>(R.id.imgBack)?.visibility = View.GONE
        getCurrentLocation = GetCurrentLocation(this@AddLocationActivity)
        getCurrentLocation!!.getContinuousLocation(false)
        getCurrentLocation!!.getCurrentLocation()
        placesClient = Places.createClient(this)
        findViewById<RecyclerView>(R.id.rvlocation_loc)?.layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rvlocation_loc)?.adapter = MyAddressAdapter(
            this,
            addressesList,
            1,
            AddressItemClickListener(this@AddLocationActivity)
        )
        findViewById<RecyclerView>(R.id.rvAddressesType_loc)?.layoutManager =
            LinearLayoutManager(
                this@AddLocationActivity,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        findViewById<RecyclerView>(R.id.rvAddressesType_loc)?.adapter =
            GetAddressesTypeEditAdapter(
                this@AddLocationActivity,
                GetAddressesTypeList,
                0,
                AddressTypeClickListener(this@AddLocationActivity)
            )
        placesAdapter = PlacesAdapter(this, android.R.layout.simple_list_item_1, placesClient)
        findViewById<AutoCompleteTextView?>(R.id.edtDeliveryAddress_loc)
            ?.setAdapter(placesAdapter)
        getManageAddress()
    }

     /**
      * Shows progress while loading; the shared responseCallbackGetAddress closes it and fills the
      * list. Without a connection only a toast is shown and the list is left as it is.
      */
     internal fun getManageAddress() {
        if (Functions.isConnected(this)) {
            if (!isFinishing
            ) showProgress()
            val service = RetroFitService.service
            val session = PrefUtils.getSESSION(this@AddLocationActivity)
            service.getManageAddresses(session).enqueue(responseCallbackGetAddress)
        } else {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
        }
    }

    private val responseCallbackGetAddress: Callback<BaseResponse<List<GetmanageAddressesResponse>>> = object : Callback<BaseResponse<List<GetmanageAddressesResponse>>> {
            override fun onFailure(call: Call<BaseResponse<List<GetmanageAddressesResponse>>>, t: Throwable) {
                closeProgress()
                t.printStackTrace()
                Log.e("getManageAddresses", "" + Unit)
            }

            override fun onResponse(call: Call<BaseResponse<List<GetmanageAddressesResponse>>>,
                                    response: Response<BaseResponse<List<GetmanageAddressesResponse>>>) {
                closeProgress()
                val resource = response.body()
                when {
                    resource != null -> {
                        if (resource.status != null) {
                            when {
                                // Only the first details entry's customerAddresses are used; a
                                // null customerAddresses there throws.
                                resource.status == "200" && resource.details != null && resource.details!!.isNotEmpty() -> {
                                    addressesList =
                                        resource.details!![0].customerAddresses!!.toMutableList()
                                    var i = 0
                                    val len = addressesList.size
                                    // Null or empty isDefault becomes "0", so the checks against
                                    // "1" in startShoppingClicked see a plain value.
                                    while (i < len) {
                                        val default = addressesList[i].isDefault
                                        if (default == null || default.equals(null) || default == "") {
                                            addressesList[i].isDefault = "0"
                                        }
                                        ++i
                                    }
                                    // A new adapter is needed because addressesList now points to
                                    // a new list, not the one initMethod gave the earlier adapter.
                                    findViewById<RecyclerView>(R.id.rvlocation_loc).adapter =
                                        MyAddressAdapter(
                                            this@AddLocationActivity, addressesList, 1,
                                            AddressItemClickListener(this@AddLocationActivity)
                                        )
                                }
                                resource.status == "201" -> {
                                    PrefUtils.setSessionValid(this@AddLocationActivity, false)
                                    SharedPrefManager.setCartData(this@AddLocationActivity, null)
                                    PrefUtils.setADDRESS(this@AddLocationActivity, "")
                                    SignInActivity.launchActivity(this@AddLocationActivity, "add_location", false)
                                    finish()
                                    Functions.showToast(this@AddLocationActivity,
                                        getString(R.string.session_time_out),
                                        MDToast.TYPE_ERROR
                                    )
                                }
                                else -> Functions.showToast(this@AddLocationActivity,
                                    resource.message,
                                    MDToast.TYPE_ERROR
                                )
                            }
                        } else if (!isFinishing
                        ) Functions.openAlertDialog(this@AddLocationActivity)
                    }
                    else -> Functions.showToast(this@AddLocationActivity,
                        getString(R.string.something_went_wrong),
                        MDToast.TYPE_ERROR
                    )
                }
            }
        }

     /**
      * Marks addressID default on the server, then looks up the store for the address at position.
      * On status "200" it uses the default callback and reloads the saved list; on a network
      * failure it still switches store and passes switchAddressCallback on; other statuses only
      * show the message. Both paths read addressesList[position], so position must be a valid
      * index when the reply arrives.
      */
     internal fun makedefaultcustomerAddress(addressID: Int, fullAddress: String, switchAddressCallback: () -> Unit) {
        if (Functions.isConnected(this)) {
            if (!isFinishing
            ) showProgress()
            val makedefaultcusAddRequest = MakedefaultcusAddRequest()
            makedefaultcusAddRequest.addressID = addressID
            val service = RetroFitService.service
            val session = PrefUtils.getSESSION(this@AddLocationActivity)
            service.makeDefaultCustomerAddress(session, makedefaultcusAddRequest)
                .enqueue(object : Callback<BaseResponse<Any>> {
                    override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                        closeProgress()
                        t.printStackTrace()
                        Log.e("makedefaultcusAddress", "" + Unit)
                        val lat_nearby = addressesList[position].latitude
                        val long_nearby = addressesList[position].longitude
                        nearestStoresApi(lat_nearby, long_nearby, fullAddress, switchAddressCallback)
                    }

                    override fun onResponse(call: Call<BaseResponse<Any>>,
                                            response: Response<BaseResponse<Any>>) {
                        closeProgress()
                        val resource = response.body()
                        if (resource != null) {
                            if (resource.status != null) {
                                if (resource.status == "200") {
                                    val lat_nearby = addressesList[position].latitude
                                    val long_nearby = addressesList[position].longitude
                                    nearestStoresApi(lat_nearby, long_nearby, fullAddress)
                                    getManageAddress()
                                }
                                else if (resource.status == "201") {
                                    PrefUtils.setSessionValid(this@AddLocationActivity, false)
                                    SharedPrefManager.setCartData(this@AddLocationActivity, null)
                                    PrefUtils.setADDRESS(this@AddLocationActivity, "")
                                    SignInActivity.launchActivity(this@AddLocationActivity, "add_location", false)
                                    finish()
                                    Functions.showToast(this@AddLocationActivity,
                                        getString(R.string.session_time_out),
                                        MDToast.TYPE_ERROR
                                    )
                                } else {
                                    Functions.showToast(this@AddLocationActivity,
                                        resource.message,
                                        MDToast.TYPE_ERROR
                                    )
                                }
                            } else if (!isFinishing
                            ) {
                                Functions.openAlertDialog(this@AddLocationActivity)
                            }
                        } else {
                            Functions.showToast(
                                this@AddLocationActivity,
                                getString(R.string.something_went_wrong),
                                MDToast.TYPE_ERROR)
                        }
                    }
                })
        } else {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
        }
    }

    /**
     * Set by each nearestStoresApi call and run by ChangeAddressListener after the preferences are
     * saved; since responseCallback is shared, a later call replaces the callback of one still in
     * flight.
     */
    var successResponseCallback: (() -> Unit)? = null
    /**
     * Records fa and, when both strings parse as numbers, latLng before sending; text that does
     * not parse leaves latLng unchanged while the raw strings still go in the request. Progress
     * shows first and is closed either here without a connection or by responseCallback.
     */
    private fun nearestStoresApi(latitude: String, longitude: String, fullAdrress: String,
                                 successCallback: () -> Unit =  NearestStoresApiDefault(this)) {
        fa = fullAdrress
        val chosenLat = latitude.toDoubleOrNull()
        val chosenLng = longitude.toDoubleOrNull()
        if (chosenLat != null && chosenLng != null) latLng = LatLng(chosenLat, chosenLng)
        if (!isFinishing
        ) showProgress()
        if (Functions.isConnected(this)) {
            val nearestStoresReq = NearestStoresReq()
            nearestStoresReq.lat = latitude
            nearestStoresReq.long = longitude
            successResponseCallback = successCallback
            RetroFitService.service.getNearestStores(nearestStoresReq)
                .enqueue(responseCallback)
        } else {
            closeProgress()
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
        }
    }

    /**
     * Shared by every store lookup. A non-empty store list builds ChangeAddressListener for the
     * first store; when the cart holds items and the saved mall id differs from that store's, the
     * listener is passed to MakeCartDeleteDialog instead of being run. Mall ids are compared as
     * text.
     */
    private val responseCallback: Callback<BaseResponse<List<NearestStoresRes>>> = object : Callback<BaseResponse<List<NearestStoresRes>>> {
            override fun onFailure(call: Call<BaseResponse<List<NearestStoresRes>>>, t: Throwable) {
                closeProgress()
                t.printStackTrace()
                Log.e("NearPlaceStores", "" + Unit)
            }

            override fun onResponse(call: Call<BaseResponse<List<NearestStoresRes>>>,
                                    response: Response<BaseResponse<List<NearestStoresRes>>>) {
                closeProgress()
                val resource = response.body()
                if (resource != null && resource.status != null) {
                    when {
                        resource.status == "200" && resource.details != null && resource.details!!.isNotEmpty() -> {
                            val listener = ChangeAddressListener(
                                this@AddLocationActivity,
                                response
                            )
                            // With an empty cart nothing can be lost, so the switch runs without
                            // asking.
                            if (PrefUtils.getCartItem(this@AddLocationActivity) != 0) {
                                val mallId = PrefUtils.getMallId(this@AddLocationActivity)
                                if (mallId!=resource.details!![0].mallID.toString()) {
                                    MakeCartDeleteDialog(this@AddLocationActivity, listener)
                                } else {
                                    listener.onChangeAddress()
                                }
                            } else {
                                listener.onChangeAddress()
                            }
                        }
                        resource.status == "201" -> {
                            PrefUtils.setSessionValid(this@AddLocationActivity, false)
                            SharedPrefManager.setCartData(this@AddLocationActivity, null)
                            PrefUtils.setADDRESS(this@AddLocationActivity, "")
                            SignInActivity.launchActivity(this@AddLocationActivity, "add_location", false)
                            finish()
                            Functions.showToast(this@AddLocationActivity,
                                getString(R.string.session_time_out),
                                MDToast.TYPE_ERROR
                            )
                        }
                        else -> {
                            // Any other status, including "200" with no stores, lands here; no
                            // preferences are saved and no callback runs.
                            Functions.showToast(this@AddLocationActivity,
                                resource.message,
                                MDToast.TYPE_ERROR
                            )
                            //this is to tell the segment that we are not in this area yet
                            if (address.isNotEmpty()) {
                                SegmentAnalytics.trackNotInArea(this@AddLocationActivity, address)
                            }
                            // latLng is replaced by this fixed coordinate whatever the request
                            // used.
                            latLng = LatLng(-28.816, 24.991)
                        }
                    }
                } else if (!isFinishing) {
                    // A missing body or missing status opens the alert dialog unless finishing; a
                    // network failure only closes the progress.
                    Functions.openAlertDialog(this@AddLocationActivity)
                }
            }
        }

    /**
     * Expose the two shared callbacks so code outside this class can enqueue calls that are
     * handled the same way.
     */
    fun getResponseCallbackGetAddress(): Callback<BaseResponse<List<GetmanageAddressesResponse>>> {
        return responseCallbackGetAddress
    }

    fun getResponseCallback(): Callback<BaseResponse<List<NearestStoresRes>>> {
        return responseCallback
    }

    /**
     * Performs the switch for the first store in the stored response, so the response, its body,
     * details and first entry must be non-null. It saves mall id, distribution centre, store id
     * and created time, then the address data, and runs the pending callback last.
     */
    private class ChangeAddressListener(
        val activity: AddLocationActivity,
        val response: Response<BaseResponse<List<NearestStoresRes>>>?
    ) : MakeCartDeleteDialog.OnChangeAddress {

            override fun onChangeAddress() {
                // Flags the home screen to reload and drops local cart data before the new store's
                // ids are saved.
                PrefUtils.setIsHomeLoadCallNeeded(activity, true)
                val session = PrefUtils.getSession(activity)
                session?.deleteAddedCartData()
                activity.getCurrentLocation!!.getContinuousLocation(false)
                activity.getCurrentLocation!!.getCurrentLocation()
                PrefUtils.setMallId(activity, response!!.body()!!.details!![0]!!.mallID.toString())
                PrefUtils.setDistributionCenter(activity, response.body()!!.details!![0]!!.dcCode!!)
                PrefUtils.setNearStore(activity, response.body()!!.details!![0]!!.storeID!!)

                // address only changes on a current-location tap, so saved-address and suggestion
                // paths store the list from an earlier tap, if any.
                if (activity.address.isNotEmpty()) {
                    PrefUtils.setAddressString(activity, activity.address)
                }
                PrefUtils.setAddTime(activity, response.body()!!.details!![0]!!.createdTime!!)
                if (activity.fa!=null) {
                    PrefUtils.setADDRESS(activity, activity.fa)
                }
                // latLng is never null, so this always runs. It is saved in the "lat,lng" form
                // that gpsLocationFetched stores and AddressActivity reads back.
                if (activity.latLng != null) {
                    PrefUtils.setLatLong(activity, "${activity.latLng.latitude},${activity.latLng.longitude}")
                }
                // Runs last so the save-address call or closed-store check sees the new mall id
                // and address.
                activity.successResponseCallback?.invoke()
            }
        }

    /**
     * Default success step for nearestStoresApi: after the store switch, check for closed-store
     * messages before going to the dashboard.
     */
    private class NearestStoresApiDefault(val mActivity: AddLocationActivity) : () -> Unit {
        override fun invoke() {
            mActivity.getClosedStoreMessage()
        }

    }

     /**
      * Asks the content service for messages active on today's date, formatted yyyy-MM-dd in the
      * default locale, then shows a bottom sheet for each message whose mall list holds the saved
      * mall id. When none match, the call fails, another code returns or the body is missing, it
      * opens the dashboard; HTTP code 201 is treated as an expired session.
      */
     internal fun getClosedStoreMessage() {
        // the query only returns messages that are active today
        val queryStore = try {
            val sdf2 = SimpleDateFormat("yyyy-MM-dd")
            val date = Date()
            val datValue = sdf2.format(date)
            "*[_type == 'message' && startDate <= '$datValue' && endDate >= '$datValue']{_id, name, message," +
                    "closeMall,general,mall,mall[]->{id,name}}"
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        RetroFitService.sanityService.getClosedStoreMessage(queryStore)
            .enqueue(object : Callback<SanityResponse> {
                override fun onFailure(call: Call<SanityResponse>, t: Throwable) {
                    t.printStackTrace()
                    Log.e("StoreMessage", "" + Unit)
                    DashboardActivity.launchActivity(this@AddLocationActivity, "dashboard")
                }

                override fun onResponse(
                    call: Call<SanityResponse>,
                    response1: Response<SanityResponse>
                ) {
                    when {
                        response1.body() != null -> {
                            when {
                                // The HTTP status code is turned to text and compared, so these
                                // branches test the HTTP code, not a status field in the body.
                                response1.code().toString() == "200" -> {
                                    val sliderDataList = response1.body()!!.result
                                    var isPresent = false
                                    val mallId = PrefUtils.getMallId(this@AddLocationActivity)
                                    when {
                                        sliderDataList != null -> {
                                            // Every matching mall in every message opens its own
                                            // sheet, so several matches open several sheets;
                                            // isPresent then stops the direct dashboard launch.
                                            for (sliderData in sliderDataList) {
                                                if (sliderData.mall != null) {
                                                    for (mall in sliderData.mall.orEmpty().filterNotNull()) {
                                                        if (mall.id == mallId) {
                                                            showLoginBottomAlertFragment(sliderData.name, sliderData.message)
                                                            isPresent = true
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (!isPresent) {
                                        DashboardActivity.launchActivity(this@AddLocationActivity, "dashboard")
                                    }
                                }
                                response1.code().toString() == "201" -> {
                                    Functions.showToast(this@AddLocationActivity, getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                                    PrefUtils.setSessionValid(this@AddLocationActivity, false)
                                    SharedPrefManager.setCartData(this@AddLocationActivity, null)
                                    PrefUtils.setADDRESS(this@AddLocationActivity, "")
                                    SignInActivity.launchActivity(this@AddLocationActivity, "HomePage")
                                    finish()
                                }
                                else -> {
                                    Functions.showToast(this@AddLocationActivity, response1.message() ?: getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
                                    DashboardActivity.launchActivity(this@AddLocationActivity, "dashboard")
                                }
                            }
                        }
                        else -> {
                            DashboardActivity.launchActivity(this@AddLocationActivity, "dashboard")
                            Functions.showToast(this@AddLocationActivity, response1.message() ?: getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
                        }
                    }
                }
            })
    }

    /**
     * Dismissing the sheet opens the dashboard, so the user reaches it after reading the message.
     */
    private fun showLoginBottomAlertFragment(title: String, message: String) {
        val bottomSheetFragment = BottomAlertFragment(
            title,
            message,
            object : BottomAlertFragment.DismissListener {
                override fun onDismiss() {
                    DashboardActivity.launchActivity(this@AddLocationActivity, "dashboard")
                }
            }
        )

        bottomSheetFragment.show(supportFragmentManager, bottomSheetFragment.tag)
    }

    /**
     * Back only works when the screen was opened with isFrom "home"; from anywhere else the press
     * is ignored and the screen stays.
     */
    override fun onBackPressed() {
        if (intent.getStringExtra("isFrom") == "home") {
            Functions.fireIntent(this, false)
            super.onBackPressed()
        }
    }

    /**
     * Registered here and unregistered in onDestroy, which uses !! and so relies on this having
     * run in onCreate.
     */
    private fun setUpBroadCast() {
        pushBroadcastReceiver = PushBroadCastReceiver()
        val intentFilter = IntentFilter("")
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(pushBroadcastReceiver!!, intentFilter)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(pushBroadcastReceiver!!)
        super.onDestroy()
    }

    companion object {
        /**
         * A null activity does nothing; isFrom is what onBackPressed checks.
         */
        fun launchActivity(activity: BaseActivity?, isFrom: String) {
            if (activity != null) {
                val intent = Intent(activity, AddLocationActivity::class.java)
                intent.putExtra("isFrom", isFrom)
                Functions.fireIntent(activity, intent, true)
            }
        }
    }
}
