/*
 * Holds one product's fields as mutable properties, each with a default. A bare ProductX()
 * therefore has zero numbers, empty strings and empty lists. Serializable lets it pass through
 * Java serialization.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

class ProductX : Serializable {
    var ID = 0
    var barcode = ""
    var categoryID: List<Int> = ArrayList()
    var description: String = ""
    var featured = 0
    var imageURL: String = ""
    var mallID = 0
    var name: String = ""
    var offerDesc: String = ""
    var price = 0.0
    var productID = 0
    var productType: String = ""
    var productURL: String = ""
    var regular_price = 0.0
    var slug: String = ""
    var storeID = 0
    var vendorID = 0
    var vendors: List<Vendor> = ArrayList()
}
