/*
 * Shows a live map of a delivery driver for one delivery task, with the task ID arriving as an
 * intent extra. Tracking runs through the Trackio singleton, which calls back into this activity.
 * Job details fill the bottom sheet and supply the destination. Each location update does two
 * things: it requests a driving route and ETA from the Google directions API, then moves the
 * driver marker and camera. The first location that arrives once the map is ready places both
 * markers. Later locations animate the driver marker and frame both points. The bottom sheet also
 * offers call and WhatsApp actions for the driver's phone.
 */
package za.co.garnero.onecart.ui.trackOrder

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Point
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior

import kotlin.math.roundToInt

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import tookan.tookantrack.Trackio
import tookan.tookantrack.appdata.TDependencies
import tookan.tookantrack.callback.TrackListener
import tookan.tookantrack.model.Job
import tookan.tookantrack.model.LocDetails
import tookan.tookantrack.model.RouteModel
import tookan.tookantrack.model.TrackerOptions
import tookan.tookantrack.retrofit2.TCommonParams
import tookan.tookantrack.retrofit2.TRestClient
import tookan.tookantrack.utils.CommonUtils
import tookan.tookantrack.utils.TLog

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.DashboardActivity

/**
 * Tracking callbacks, map readiness and UI clicks all share the fields below, so their values
 * depend on which callback has run first.
 */
class TrackOrderActivity : BaseActivity(), TrackListener, OnMapReadyCallback {

    private var deliveryTaskID: String? = ""
    private var mMap: GoogleMap? = null
    /**
     * Set to true in onCreate and cleared only once moveToCurrentLocation has placed the markers.
     * Until then every location update goes down the initial-placement path.
     */
    private var firstLocation: Boolean = false
    private var originMarker: Marker? = null
    private var destinationMarker: Marker? = null
    private var lastLocation: Location? = null
    private var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>? = null
    /**
     * Latest directions response; it is replaced on every successful ETA request.
     */
    private var routeModel: RouteModel? = null
    private var polyLine: Polyline? = null
    private var polylinePoints: List<LatLng>? = null
    /**
     * Set by onJobDetailsReceived and read for the destination, the ETA request and the phone
     * actions. Those paths expect it to be set before the first location update.
     */
    private var jobDetails: Job? = null

    companion object {
        /**
         * Launches tracking for one delivery task. When activity is null, nothing happens. Only
         * deliveryTaskID is read back by this class.
         */
        fun startActivity(
            activity: BaseActivity?,
            isFrom: String,
            deliveryTaskID: String
        ) {
            activity?.let {
                val intent = Intent(activity, TrackOrderActivity::class.java)
                intent.putExtra("isFrom", isFrom)
                intent.putExtra("deliveryTaskID", deliveryTaskID)
                Functions.fireIntent(activity, intent, true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track_order)
        deliveryTaskID = intent.getStringExtra("deliveryTaskID")
        // A missing or blank task ID sends the user back to the dashboard with an error toast.
        if (deliveryTaskID.isNullOrBlank()) {
            Functions.showToast(this, getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
            DashboardActivity.launchActivity(this, "TrackOrder")
            finish()
        }
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment
        // The map arrives later through onMapReady, so mMap can still be null when the first
        // tracking callbacks fire.
        mapFragment.getMapAsync(this)
        firstLocation = true
        initViews()
        initListeners()
    }

    /**
     * Back goes to the dashboard, tagged with the "TrackOrder" source, instead of returning to the
     * previous screen.
     */
    override fun onBackPressed() {
        DashboardActivity.launchActivity(this, "TrackOrder")
        finish()
    }

    private fun initViews() {
        bottomSheetBehavior =
            BottomSheetBehavior.from(findViewById<View>(R.id.trackOrderBottomSheet) as ConstraintLayout)
        initTrackio()
    }

    private fun initListeners() {
        val imgExitTrackOrder: ImageView? =
            findViewById(R.id.imgExitTrackOrder)
        // Each view is looked up as nullable and wired only if present, so a layout without one of
        // these views just loses that action.
        if (imgExitTrackOrder != null) {
            imgExitTrackOrder.setOnClickListener {
                DashboardActivity.launchActivity(this, "TrackOrder")
                finish()
            }
        }
        val txtCallDriver: TextView? =
            findViewById(R.id.txtCallDriver)
        if (txtCallDriver != null) {
            txtCallDriver.setOnClickListener {
                // Calling needs the CALL_PHONE permission, so the click goes through the
                // permission check rather than straight to callPhone.
                checkPermission()
            }
        }
        val txtWhatsApp: TextView? =
            findViewById(R.id.txtWhatsApp)
        if (txtWhatsApp != null) {
            txtWhatsApp.setOnClickListener {
                // Before job details arrive there is no phone number, so the click does nothing.
                if (jobDetails != null) {
                    onWhatsAppClicked(jobDetails!!.fleet_phone)
                }
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap
        if (mMap != null) {
            mMap!!.getUiSettings().setMyLocationButtonEnabled(false)
            mMap!!.getUiSettings().setCompassEnabled(false)
            try {
                // Loads the map style from a raw resource. A style that fails to parse or cannot
                // be found is only logged, and the map keeps its default look.
                val success = googleMap!!.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                        this, R.raw.map_style
                    )
                )
                if (!success) {
                    Log.e("MapStyle", "Style parsing failed.")
                }
            } catch (e: Resources.NotFoundException) {
                Log.e("RES", "Can't find style. Error: ", e)
            }
            // Set the padding. The values are in pixels.
            mMap!!.setPadding(0, 170, 170, dpToPx(220, this))
        }
    }

    /**
     * Scales dp by xdpi over the default density of 160. For example, 220 dp at an xdpi of 320
     * gives 220 × 2 = 440 px.
     */
    private fun dpToPx(dp: Int, context: BaseActivity): Int {
        return (dp * (context.resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT)).roundToInt()
    }

    private fun initTrackio() {
        // The tracker is built only once per process. Later instances of this activity reuse the
        // singleton and only re-register themselves and restart tracking for their own task ID.
        if (!Trackio.isInitialized()) {
            showProgress()
            // passing options
            val trackerOptions = TrackerOptions()
            trackerOptions.setPathUpdateTimer(2000)
            val trackio = Trackio
                .Builder(this)
                .appName(getString(R.string.app_name))
                .apiKey("YOUR_TOOKAN_API_KEY")
                .userId("YOUR_TOOKAN_USER_ID")
                .mapKey("YOUR_GOOGLE_MAPS_API_KEY")
                .trackerOptions(trackerOptions)
                .build()
            Trackio.setSingletonInstance(trackio)
        }
        // The callback must be registered before tracking starts so the first results reach this
        // activity.
        Trackio.get().setTrackerCallback(this)
        Trackio.get().startTrackerLocation(2, deliveryTaskID)
    }

    private fun stopTracking() {
        Trackio.get().stopTrackingLocation()
    }

    /**
     * Stops tracking and clears the callback before teardown, so the singleton keeps no reference
     * to the destroyed activity.
     */
    override fun onDestroy() {
        stopTracking()
        Trackio.get().setTrackerCallback(null)
        super.onDestroy()
    }

    /**
     * Success and failure both dismiss the progress shown while the tracker is being built.
     */
    override fun onSuccess() {
        closeProgress()
    }

    override fun onStatusUpdate() {
        System.out.print("status updated")
    }

    override fun onFailure(message: String?) {
        closeProgress()
        MDToast.makeText(
            this, message ?: "error",
            MDToast.LENGTH_LONG, MDToast.TYPE_ERROR
        ).show()
    }

    override fun onStarted() {
        System.out.print("started")
    }

    /**
     * Every non-null update triggers a directions request and a map update, so updates arrive at
     * the tracker's path-update rate.
     */
    override fun onLocationUpdate(locDetails: LocDetails?) {
        locDetails?.run {
            getETA(deliveryTaskID, locDetails)
            updateMap(locDetails)
        }
    }

    override fun onJobDetailsReceived(jobDetails: Job?, isAgentUpdated: Boolean) {
        closeProgress()
        this.jobDetails = jobDetails
        jobDetails?.run {
            val txtDriverName: TextView? =
                findViewById(R.id.txtDriverName)
            if (txtDriverName != null) {
                txtDriverName.text = jobDetails.fleet_name
            }
            // A blank licence leaves the description text as it was, rather than clearing it.
            if (jobDetails.license.isNotBlank()) {
                val txtDescription: TextView? =
                    findViewById(R.id.txtDescription)
                if (txtDescription != null) {
                    txtDescription.text = jobDetails.license
                }
            }
            val txtAddress: TextView? =
                findViewById(R.id.txtAddress)
            if (txtAddress != null) {
                txtAddress.text = jobDetails.jobAddress
            }
            val txtVehicleDetails: TextView? =
                findViewById(R.id.txtVehicleDetails)
            if (txtVehicleDetails != null) {
                txtVehicleDetails.text = jobDetails.fleet_name
            }
        }
    }

    /**
     * The latitude and longitude are asserted non-null here, so an update without coordinates
     * throws.
     */
    private fun updateMap(locDetails: LocDetails?) {
        val location = Location("")
        location.latitude = locDetails!!.lat!!
        location.longitude = locDetails!!.lng!!
        // The first usable location places the markers. Later locations animate the driver marker
        // and the camera.
        if (firstLocation) {
            moveToCurrentLocation(location)
        } else {
            updateCamera(location, false)
        }
    }

    private fun moveToCurrentLocation(currentLocation: Location?) {
        // With no map yet, nothing is placed and firstLocation stays true, so the next update
        // retries the placement. The progress indicator is closed either way.
        if (mMap != null) {
            if (currentLocation != null) {
                val originMarkerOptions = MarkerOptions()
                    .position(LatLng(currentLocation.latitude, currentLocation.longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_rating_delivery))

                val destinationMarkerOptions = MarkerOptions()
                    .position(jobDetails!!.latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map))
                // The origin marker is added on each successful placement, but the destination
                // marker is added at most once.
                originMarker = mMap!!.addMarker(originMarkerOptions)
                if (destinationMarker == null) {
                    destinationMarker = mMap!!.addMarker(destinationMarkerOptions)
                }
                val latLng = LatLng(currentLocation.latitude, currentLocation.longitude)
                val position: CameraPosition = CameraPosition.Builder()
                    .zoom(15f)
                    .target(latLng)
                    .build()
                mMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(position))
                firstLocation = false
                lastLocation = currentLocation
            }
        }
        closeProgress()
    }

    /**
     * The bounds are built from the two markers' current positions. The driver marker has not
     * moved yet, so the framing uses the driver's previous point.
     */
    private fun updateCamera(currentLocation: Location, zoomCurrentLoc: Boolean) {
        val latLng = LatLng(currentLocation.latitude, currentLocation.longitude)
        lastLocation = currentLocation
        val builder = LatLngBounds.Builder()
        builder.include(originMarker?.position)
        builder.include(destinationMarker?.position)
        val bounds = builder.build()
        // The 20 px padding keeps both markers off the edge of the framed bounds.
        val padding = 20
        val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding)
        if (zoomCurrentLoc) {
            val position: CameraPosition = CameraPosition.Builder()
                .zoom(15f)
                .target(latLng)
                .build()
            mMap!!.animateCamera(cu)
        } else mMap!!.animateCamera(cu)
        // Assumes moveToCurrentLocation has already created the origin marker.
        animateMarker(originMarker!!, latLng)
    }

    /**
     * Moves the marker along a straight line in latitude and longitude over 500 ms, redrawing on
     * the main looper.
     */
    private fun animateMarker(marker: Marker, toPosition: LatLng?) {
        val handler = Handler(Looper.getMainLooper())
        val start = SystemClock.uptimeMillis()
        val proj: Projection = mMap!!.projection
        val startPoint: Point = proj.toScreenLocation(marker.position)
        // The start position is taken through the projection, converting screen coordinates and
        // back, rather than read directly from the marker.
        val startLatLng = proj.fromScreenLocation(startPoint)
        val duration: Long = 500
        val interpolator: Interpolator = LinearInterpolator()
        handler.post(object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - start
                // t is the fraction of the duration that has passed. For example, 250 ms in gives
                // t = 0.5, which puts the marker halfway between the two points.
                val t = interpolator.getInterpolation(elapsed.toFloat() / duration)
                try {
                    val lng = t * toPosition!!.longitude + (1 - t) * startLatLng.longitude
                    val lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude
                    marker.position = LatLng(lat, lng)
                    // Re-posting stops once t reaches 1, and that frame puts the marker at
                    // toPosition.
                    if (t < 1.0) {
                        // Post again 16ms later.
                        handler.postDelayed(this, 16)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Builds directions query parameters. The origin is the driver and the destination is the
     * job's coordinates; both are formatted as "lat,lng". The request is sent asynchronously.
     */
    private fun getETA(uniqueId: String?, newLocation: LocDetails?) {
        CommonUtils.checkNotNull(newLocation, "Location must not be null")
        CommonUtils.checkNotNull(uniqueId, "unique Id must not be null")
        val commonParams = TCommonParams.Builder()
            .add("origin", newLocation!!.lat.toString() + "," + newLocation.lng)
            .add("destination", jobDetails!!.latitude.toString() + "," + jobDetails!!.longitude)
            .add("sensor", false)
            .add("mode", "driving")
            .add("alternatives", "false")
            .add("key", TDependencies.getGoogleApiKey(this))
            .add("channel", TDependencies.getAppName(this))
        val waypointsList = Trackio.get().waypoints
        // Waypoints are joined after an "optimize:true" prefix. For example, two waypoints give
        // "optimize:true|lat1,lng1|lat2,lng2".
        if (CommonUtils.hasData(waypointsList)) {
            val sb = StringBuilder()
            sb.append("optimize:true")
            for (job in waypointsList) {
                sb.append("|").append(job.latitude).append(",").append(job.longitude)
            }
            commonParams.add("waypoints", sb.toString())
        }
        TRestClient.getGoogleApiInterface().getWaypointsDirectionApi(commonParams.build()
            .map).enqueue(object : Callback<RouteModel?> {
            override fun onResponse(call: Call<RouteModel?>, response: Response<RouteModel?>) {
                // A response with a null body is only logged, and the previous ETA text and route
                // line are left in place.
                if (response.body() != null) {
                    routeModel = response.body()
                    val txtEta: TextView =
                        findViewById(R.id.txtEta)
                    txtEta.text = "Arriving in " + routeModel!!.getEta() + " minutes"

                    if (mMap != null && routeModel != null && routeModel!!.getPolylines(this@TrackOrderActivity) != null) {
                        // The route is decoded from the response, and getPolylines is called again
                        // here after the null check.
                        polylinePoints = routeModel!!.getPolylines(this@TrackOrderActivity).getPoints()
                        val polyLineOptions = PolylineOptions()
                            .width(5f)
                            .color(ContextCompat.getColor(this@TrackOrderActivity, R.color.colorPrimaryDark))
                        polyLineOptions.addAll(polylinePoints)
                        // The old route line is removed first, so only the newest route stays on
                        // the map.
                        if(polyLine != null){
                            polyLine!!.remove()
                        }
                        polyLine = mMap!!.addPolyline(polyLineOptions)
                    }
                } else
                    TLog.e("ETA", "Message :: " + "Failed to get ETA")

            }

            override fun onFailure(call: Call<RouteModel?>, t: Throwable) {
                TLog.e("ETA", "Message :: " + t.message)
            }
        })
    }

    /**
     * An empty phone number does nothing. Otherwise the number is prefixed with "+27", placed in a
     * WhatsApp send URI and opened with ACTION_VIEW.
     */
    fun onWhatsAppClicked(fleet_phone: String) {
        if (fleet_phone.length > 0) {
            val uri = "https://api.whatsapp.com/send?phone=" + "+27"+fleet_phone
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(uri)
            startActivity(intent)
        }
    }


    /**
     * If permission is already granted, the call starts at once. Otherwise a request is made with
     * code 42, and the call continues in onRequestPermissionsResult.
     */
    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CALL_PHONE
                )
            ) {
                // Both branches send the same request; no rationale is shown to the user first.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CALL_PHONE),
                    42
                )
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CALL_PHONE),
                    42
                )
            }
        } else {
            callPhone()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only request code 42 is handled here. A denied or cancelled request, which has empty
        // results, shows an error toast.
        when (requestCode) {
            42 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone()
                } else {
                    Functions.showToast(this, "Call permission is required", MDToast.TYPE_ERROR);
                }
            }
        }
    }

    /**
     * ACTION_CALL dials directly with no confirmation step, which is why the permission check must
     * come first. With no job details or phone number, nothing happens.
     */
    private fun callPhone() {
        if (jobDetails != null) {
            if (jobDetails!!.fleet_phone != null) {
                val intent = Intent(
                    Intent.ACTION_CALL,
                    Uri.parse("tel:" + jobDetails!!.fleet_phone)
                )
                startActivity(intent)
            }
        }
    }
}
