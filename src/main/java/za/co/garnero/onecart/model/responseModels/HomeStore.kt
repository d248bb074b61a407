/*
 * Describes one store: IDs, coordinates, charge amounts, delivery settings, names and images.
 * Every field is mutable and starts at zero or empty, so an unset value looks like a real zero.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

open class HomeStore : Serializable {
    var ID: Int = 0
    var BannerImg: String = ""
    var categoryID: Int = 0
    var fix: Int = 0
    var isclosed: Int = 0
    /**
     * With latitude and longitude both at 0.0 by default, an unset store reads as the point 0,0
     * and can't be told apart by value alone.
     */
    var latitude: Double = 0.0
    var locationID: Int = 0
    var longitude: Double = 0.0
    var mallID: Int = 0
    var minDelCharge: Double = 0.0
    var perKm: Double = 0.0
    var serviceCharge: Double = 0.0
    var vendorID: Int = 0
    var ImageURL: String = ""
    var deliveryChargeType: String = ""
    var deliveryMethod: String = ""
    var display: String = ""
    var mallName: String = ""
    var name: String = ""
    var slug: String = ""
    var instorePricing: String = ""
    var mobileHeaderIMG: String = ""
    var subtitle: String = ""
}
