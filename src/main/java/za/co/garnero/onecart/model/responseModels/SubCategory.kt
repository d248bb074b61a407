/*
 * Holds one category entry with its parent's ID and a product count, and is Serializable.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

open class SubCategory : Serializable {
    var categoryID: Int = 0
    var parentID: Int = 0
    var totalproduct: Int = 0
    var name: String = ""
    var slug: String = ""
}
