/*
 * Latitude and longitude held as strings, both empty until set.
 */
package za.co.garnero.onecart.model.reqPojo

open class NearestStoresReq {

   var lat: String = ""

    var `long`: String = ""


}
