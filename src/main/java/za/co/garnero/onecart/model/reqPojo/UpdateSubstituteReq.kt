/*
 * Two string fields, substitute_option and type, both starting as empty strings.
 */
package za.co.garnero.onecart.model.reqPojo

open class UpdateSubstituteReq {
    var substitute_option: String=""
    var type: String=""
}
