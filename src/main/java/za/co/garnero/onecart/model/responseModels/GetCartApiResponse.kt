/*
 * Mutable holder for a cart's totals, fees, coupon and per-vendor contents; every field has a
 * default, so an instance can be read before anything fills it.
 */
package za.co.garnero.onecart.model.responseModels

open class GetCartApiResponse {
    var alcoholMessage : AlcoholMessageResponseModel ?= null
    var cartID = 0
    var cartTotal = 0.0
    var couponDiscount = 0.0
    var dealSavings = 0
    var deliveryFee = 0.0
    var distance = 0.0
    var feeMessage : String ?= null
    var hasAlcoholItem = false
    /**
     * Nullable, unlike cartID, so an absent mall stays distinct from zero.
     */
    var mallID : Int ?= null
    var netTotal = 0.0
    var serviceFee = 0.0
    var serviceFeeMessage : String ?= null
    var vendors : List<ResultsStore> = mutableListOf()
    var couponCode = ""
    var deliveryType = "D"
}
