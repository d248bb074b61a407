/*
 * Groups a cartID with a Double distance and an Int duration, all empty or zero by default.
 */
package za.co.garnero.onecart.model.reqPojo

open class StoreDistanceReq {
    var cartID: String = ""
    var distance: Double = 0.0
    var duration: Int = 0
}
