/*
 * Single-field body identifying an address by numeric ID, defaulting to zero.
 */
package za.co.garnero.onecart.model.reqPojo

open class MakedefaultcusAddRequest {
    var addressID: Int = 0
}
