/*
 * Holds only a type string, which is empty by default.
 */
package za.co.garnero.onecart.model.reqPojo

open class GetCartReq {
    var type: String =""
}
