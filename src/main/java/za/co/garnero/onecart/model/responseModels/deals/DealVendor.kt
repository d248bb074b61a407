/*
 * Serializable entry that groups DealProduct items under one vendor, store and mall.
 */
package za.co.garnero.onecart.model.responseModels.deals

import java.io.Serializable

class DealVendor: Serializable {
    var mallID: Int = 0
    var storeID: Int = 0
    var vendorID: Int = 0
    var storeName: String = ""
    var mallName: String = ""
    var imageURL: String = ""
    var categoryID:Int = 0
    /**
     * Null, not empty, until assigned, so readers must check it.
     */
    var deals: List<DealProduct>? = null

}
