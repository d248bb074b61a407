/*
 * Holds one ordered product's price, quantity, category ids and display name and image, defaulting
 * to zero or empty.
 */
package za.co.garnero.onecart.model.responseModels

open class OrderItem {
    var price: Double = 0.0
    var productID: Int = 0
    var quantity: Int = 0
    var categoryID: List<Int> = ArrayList()
    var imageURL: String = ""
    var name: String = ""
}
