/*
 * Describes a cart product with its actual, regular, discounted and total prices, deal flags,
 * discount dates and substitution choices; the nullable fields stay null until a value is set.
 */
package za.co.garnero.onecart.model.responseModels

open class ProductCartServerless {
    var actualPrice: Double = 0.0
    /**
     * Both discounts are whole numbers here, while every price field is a Double.
     */
    var amountDiscount: Int = 0
    /**
     * The deal id and substitution fields stay null when no deal or substitute is set.
     */
    var dealID: Int? = null
    var isDeal: Int = 0
    var percentageDiscount: Int = 0
    var price: Double = 0.0
    var productID: Int = 0
    var productNote: String? = null
    var quantity: Int = 0
    var regularPrice: Double = 0.0
    var storeID: Int = 0
    var substituteProductID: Int? = null
    var substituteQuantity: Int? = null
    var substitutionOption: String? = null
    var totalPrice: Double = 0.0
    var vendorID: Int = 0
    var name: String = ""
    var imageURL: String = ""
    var description: String = ""
    var barcode: String = ""
    var discountStartDate: String = ""
    var discountEndDate: String = ""
    /**
     * Category ids arrive as one string here, not as a list of numbers.
     */
    var categoryIDs: String = ""
}
