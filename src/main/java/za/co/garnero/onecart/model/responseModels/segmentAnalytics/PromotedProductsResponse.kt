/*
 * Response wrapper holding a mutable list of promoted products, empty by default.
 */
package za.co.garnero.onecart.model.responseModels.segmentAnalytics

import za.co.garnero.onecart.model.responseModels.Product

class PromotedProductsResponse {
    var details: MutableList<Product> = mutableListOf()
}
