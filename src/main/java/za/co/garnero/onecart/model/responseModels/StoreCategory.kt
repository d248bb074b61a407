/*
 * Describes a category with its subcategories, and implements Serializable.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

open class StoreCategory : Serializable {
    var categoryID: Int = 0
    var name: String = ""
    var parentID: Int = 0
    var slug: String = ""
    var isPersistentSearch: Boolean = false
    var totalproduct: Int = 0
    /**
     * For Java serialization to succeed, each SubCategory element must also be Serializable.
     */
    var sub_category: List<SubCategory> = ArrayList()
}
