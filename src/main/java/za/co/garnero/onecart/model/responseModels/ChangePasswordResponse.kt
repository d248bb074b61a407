/*
 * Reply with message and status strings, both empty until set.
 */
package za.co.garnero.onecart.model.responseModels

open class ChangePasswordResponse {

    var message: String = ""

    var status: String = ""

}
