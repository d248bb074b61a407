/*
 * Serializable holder for one category and its product list, with the parent ID and product count
 * kept as separate fields.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

open class GetCategotyWiseProFResponse : Serializable {
    var categoryID: Int = 0
    var name: String = ""
    var parentID: Int = 0
    var product: List<ProductX> = mutableListOf()
    var slug: String = ""
    var totalproduct: Int = 0
}
