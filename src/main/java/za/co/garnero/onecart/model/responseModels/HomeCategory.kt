/*
 * Describes one category: numeric IDs, a name, URLs, a slug and string settings, each defaulting
 * to zero or empty.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

open class HomeCategory : Serializable {
    var ID: Int = 0
    var old_id: Int = 0
    var parentID: Int = 0
    var vendorID: Int = 0
    var name: String = ""
    var categoryURL: String = ""
    var ImageURL: String = ""
    var slug: String = ""
    var feature: String = ""
    var instorePricing: String = ""
}
