package za.co.garnero.onecart.helper

/**
 * A point in degrees, as SharedPrefManager stores it.
 */
data class Coordinates(val latitude: Double, val longitude: Double)
