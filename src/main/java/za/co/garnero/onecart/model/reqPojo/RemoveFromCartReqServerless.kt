/*
 * Holds a nullable mall ID, null until set, unlike the string mall IDs in other request bodies.
 */
package za.co.garnero.onecart.model.reqPojo

open class RemoveFromCartReqServerless {

    var mallID: Int? = null

}
