package za.co.garnero.onecart.helper

import android.app.Activity

/**
 * The location dialog of PermissionDeniedDialog, for a device whose location is turned off.
 */
class CheckGPSDialog(activity: Activity) : PermissionDeniedDialog(
    activity,
    "Location is turned off",
    "We need your location to find stores that deliver to you. Please turn on your device's location and try again."
)
