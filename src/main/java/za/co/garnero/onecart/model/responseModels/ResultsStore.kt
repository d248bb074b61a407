/*
 * Groups one store's products with its total, image, name and delivery-exclusion string. Only
 * subtitle is nullable.
 */
package za.co.garnero.onecart.model.responseModels

class ResultsStore {
    var products: List<ProductCartServerless> = emptyList()
    var storeTotal: Double = 0.0
    var excludeFromDelivery: String = ""
    var storeID: Int = 0
    var independent: Int = 0
    var storeImage: String = ""
    var subtitle: String? = null
    var name: String = ""
}
