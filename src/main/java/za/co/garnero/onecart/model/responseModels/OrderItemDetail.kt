/*
 * Groups one store's ordered products with its name, image and total; the total and
 * exclude_from_del are kept as text.
 */
package za.co.garnero.onecart.model.responseModels

open class OrderItemDetail {
    var storeID: Int = 0
    var exclude_from_del: String = ""
    var products: List<ProductXX> = ArrayList()
    var store_image: String = ""
    var store_name: String = ""
    var store_total: String = ""
}
