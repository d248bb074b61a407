/*
 * Cart line body with product, store, quantity, note, type and substitute product details, all
 * defaulting to zero or empty.
 */
package za.co.garnero.onecart.model.reqPojo

open class RemoveCartReq {

    var productID: Int = 0

    var storeID: Int = 0

    var product_note: String = ""

    var type: String = ""

    var substitute_productID: Int = 0

    var substitute_productQty: Int = 0

    var substitute_option: String = ""

    var quantity: Int = 0


}
