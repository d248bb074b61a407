/*
 * Describes one store, with its map position and the fields that set its delivery and service
 * charges.
 */
package za.co.garnero.onecart.model.responseModels

open class StoreAllStore {
    var ID: Int = 0
    var bannerImg: String = ""
    var categoryID: Int = 0
    var delivery_charge_type: String = ""
    var exclude_from_del: String = ""
    var fix: Int = 0
    var imageURL: String = ""
    /**
     * Latitude and longitude default to 0.0, so a store whose coordinates are never set reads as
     * zero coordinates.
     */
    var latitude: Double = 0.0
    var locationID: Int = 0
    var longitude: Double = 0.0
    var mallID: Int = 0
    /**
     * min_del_charge and per_km are whole numbers, while service_charge is a double.
     */
    var min_del_charge: Int = 0
    var name: String = ""
    var per_km: Int = 0
    var service_charge: Double = 0.0
    var slug: String = ""
    var vendorID: Int = 0
    var delivery_method: String = ""
    var instorePricing: String = ""
}
