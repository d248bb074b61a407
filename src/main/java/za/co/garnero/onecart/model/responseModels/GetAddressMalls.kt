/*
 * Mutable record tying a mall to an address through distances, delivery pay rates, priority and
 * its store IDs; storeIDs defaults to an empty list.
 */
package za.co.garnero.onecart.model.responseModels

open class GetAddressMalls {
    var addressID: Int = 0
    var deliveryCost: Double = 0.0
    var drivingDistanceKM: Double = 0.0
    var initialKM: Double = 0.0
    var initialPay: Double = 0.0
    var mallID: Int = 0
    var perKMPay: Double = 0.0
    var priority: Int = 0
    var radius: Double = 0.0
    var radiusDistanceKM: Double = 0.0
    var lastUpdated: String = ""
    var name: String = ""
    var storeIDs: List<Int> = emptyList()
}
