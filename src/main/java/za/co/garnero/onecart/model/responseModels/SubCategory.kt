package za.co.garnero.onecart.model.responseModels

/**
 * All fields default to zero or empty, so absent keys never yield null.
 */
open class SubCategory {
    var categoryID: Int = 0
    var parentID: Int = 0
    var totalproduct: Int = 0
    var name: String = ""
    var slug: String = ""
}
