package za.co.garnero.onecart.model.responseModels.orders

/**
 * One line of a vendor's order; substitutionName is set only for a substituted item.
 */
open class OrderedProduct {
    var name: String = ""
    var price: Double = 0.0
    var imageURL: String = ""
    var orderQuantity: Int = 0
    var substitutionName: String = ""
}
