/*
 * Describes a product as it sits in a cart, with cart, mall, store and vendor ids, both a cart
 * quantity and a product quantity, substitution choices, a note and its vendors list.
 */
package za.co.garnero.onecart.model.responseModels

open class ProductCart {
    var ID: Int = 0
    var cartID: Int = 0
    var cart_qty: Int = 0
    var featured: Int = 0
    var mallID: Int = 0
    var orderProductPrice: Double = 0.0
    var price: Double = 0.0
    var productID: Int = 0
    /**
     * This quantity starts as null, while cart_qty defaults to 0, so the two can disagree.
     */
    var quantity: Int? = null
    var storeID: Int = 0
    /**
     * A substitute id and quantity of 0 stand for no substitute being set.
     */
    var substitute_productID: Int = 0
    var substitute_productQty: Int = 0
    var vendorID: Int = 0
    var barcode: String = ""
    var categoryID: List<Int> = ArrayList()
    var description: String = ""
    var imageURL: String = ""
    var name: String = ""
    var offerDesc: String = ""
    var productType: String = ""
    var product_note: String = ""
    var substitute_option: String = ""
    var vendors: List<Vendors> = ArrayList()
}
