/*
 * Holds a mall ID, cart name and type, all strings that default to empty.
 */
package za.co.garnero.onecart.model.reqPojo

open class CreateCartReq {
    var mallID: String =""
    var name: String =""
    var type: String = ""
}
