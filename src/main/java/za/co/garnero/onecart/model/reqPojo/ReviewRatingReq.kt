/*
 * Review body with a note and an integer rating each for delivery, shopper and overall, plus order
 * details and an integer tip.
 */
package za.co.garnero.onecart.model.reqPojo

open class ReviewRatingReq {


 var delivery_note: String = ""

 var delivery_rating: Int = 0

 var order_id: String = ""

 var order_method: String = ""

 var overall_note: String = ""

 var overall_rating: Int = 0

 var shopper_note: String = ""

 var shopper_rating: Int = 0

 var tip: Int = 0

}
