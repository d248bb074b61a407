/*
 * Holds an ordered product: product fields plus order-line data such as quantity, orderID,
 * orderProductPrice and the substitute fields. Unlike ProductX, it is not Serializable.
 */
package za.co.garnero.onecart.model.responseModels

class ProductXX{
    var price = 0.0
    var substitute_product_qty = 0
    var substitute_product_id = 0
    var barcode = ""
    var categoryID : List<Int> = ArrayList()
    var description : String = ""
    var featured = ""
    var imageURL = ""
    var name = ""
    var offerDesc = ""
    var productID = 0
    var productType = ""
    var quantity = 0
    var storeID = 0
    var orderID = 0
    var orderProductPrice = 0.0
    /**
     * Typed Any, so any value can be stored here. The default is an empty string.
     */
    var product_note : Any = ""
    var shopper_product_option = ""
    var vendorID  : Int = 0
    var vendors: List<Vendor> = ArrayList()
}
