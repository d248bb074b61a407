/*
 * Vendor data with mutable product and category lists; matchingHomStore is a mutable, nullable
 * StoreServerless link, null by default.
 */
package za.co.garnero.onecart.model.globalSearch

import za.co.garnero.onecart.model.responseModels.StoreServerless

data class Vendor(
    val id: String = "",
    val name: String = "",
    val image: String = "",
    var matchingHomStore: StoreServerless? = null,
    val vendorProducts: MutableList<ProductItem> = ArrayList(),
    val vendorCategories: MutableList<String> = ArrayList()
)
