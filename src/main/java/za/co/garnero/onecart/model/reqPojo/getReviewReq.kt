/*
 * Holds lngValue and latValue as Doubles, both 0.0 until assigned.
 */
package za.co.garnero.onecart.model.reqPojo

open class getReviewReq{
    var lngValue: Double = 0.0
    var latValue: Double = 0.0
}
