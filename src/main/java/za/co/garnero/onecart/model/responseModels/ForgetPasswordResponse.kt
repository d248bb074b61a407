/*
 * Read-only pair of a message and a status, both plain strings.
 */
package za.co.garnero.onecart.model.responseModels

data class ForgetPasswordResponse(val message: String, val status: String)
