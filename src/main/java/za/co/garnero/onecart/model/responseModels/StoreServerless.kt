/*
 * Holds one store's details as plain mutable properties, each with a default, so an instance is
 * complete before anything fills it. It is Serializable, and flag-like values are kept as Int
 * while several charge values are Strings.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

open class StoreServerless : Serializable {

    var storeID: Int = 0
    /** The store a sub-store belongs to; 0 when it is a main store. */
    var mainStoreID: Int = 0
    var name: String = ""
    var subtitle: String = ""
    var vendorID: Int = 0
    var locationID: Int = 0
    var independent: Int = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var rootCategoryID: Int = 0
    var isClosed: Int = 0
    var mallID: Int = 0
    var imageURL: String = ""
    var slug: String = ""
    var bannerImg: String = ""
    var deliveryMethod: String = ""
    var deliveryChargeType: String = ""
    var perKm: String = ""
    var excludeFromDel: String = ""
    var serviceCharge: Int = 0
    /**
     * Unlike every other string here, it defaults to a single space instead of empty.
     */
    var display: String = " "
    var minDelCharge: Int = 0
    var maxServiceCharge: Int = 0
    var fix: Int = 0
    var instorePricing: String = ""
    var mallName: String = ""
}
