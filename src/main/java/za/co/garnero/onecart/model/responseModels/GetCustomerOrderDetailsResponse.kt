/*
 * Flat holder for one order's details: amounts as Double, dates, status and address parts as
 * String, and items and shopper details as lists. Every field has a non-null default, so a missing
 * value shows as 0, 0.0, an empty string or an empty list rather than null.
 */
package za.co.garnero.onecart.model.responseModels

open class GetCustomerOrderDetailsResponse {
    var ID = 0
    var couponCode : String  = ""
    var dateCreated : String  = ""
    var dateDeliverStart : String  = ""
    var delivery_type : String  = ""
    var delivery_charges : Double = 0.0
    var discount_amount : Double = 0.0
    var food_forward : Double = 0.0
    var net_amount : Double = 0.0
    var order_review_exists : Int = 0
    var orderItemDetails : List<ResultsStore> = mutableListOf()
    var order_delivery_completedate : String  = ""
    var deliverydate : String  = ""
    var order_delivery_startdate : String  = ""
    var order_status : String  = ""
    var order_tracking_url : String  = ""
    var orderstatus_id : Int = 0
    var service_fee : Double = 0.0
    var sub_total : Double = 0.0
    var tip : Double = 0.0
    var shopping_completed_date : String  = ""
    var shopping_started_date : String  = ""
    var shipping_addressType : String  = ""
    var referCode : String  = ""
    var Shopper_details : List<ShopperDetails> = mutableListOf()
    var shipping_address1 : String  = ""
    var shipping_address2 : String  = ""
    var shipping_city : String  = ""
    var shipping_country : String  = ""
    var shipping_instructions : String  = ""
    var shipping_lang : String  = ""
    /**
     * Latitude is kept as a String, so numeric use needs parsing first.
     */
    var shipping_lat : String  = ""
    var shipping_state : String  = ""
}
