/*
 * A category tree node, where children nests more nodes to any depth.
 */
package za.co.garnero.onecart.model.responseModels

import za.co.garnero.onecart.model.responseModels.deals.DealProductOld

class RecursiveCategory {
    var categoryID: Int = 0
    var parentID: Int = 0
    var name: String = ""
    var slug: String = ""
    /**
     * Both lists default to null, so callers must check for null before iterating.
     */
    var products: List<DealProductOld>? = null
    var children: List<RecursiveCategory>? = null
}
