/*
 * Describes one wish-list product. Only ID can be reassigned, while the rest are read-only and
 * keep their zero or empty defaults.
 */
package za.co.garnero.onecart.model.responseModels

open class GetWishListResponse {
    var ID: Int = 0
    val featured: Int = 0
    val mallID: Int = 0
    val price: Double = 0.0
    val productID: Int = 0
    val storeID: Int = 0
    val barcode: String = ""
    /**
     * The reference is read-only, but the list itself can change, and it can hold several IDs.
     */
    val categoryID: MutableList<Int> = mutableListOf()
    val description: String = ""
    val imageURL: String = ""
    val name: String = ""
    val offerDesc: String = ""
    val productType: String = ""

}
