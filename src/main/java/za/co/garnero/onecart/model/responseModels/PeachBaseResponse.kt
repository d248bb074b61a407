/*
 * Pairs a status string with a details payload of a caller-chosen type; both must be passed.
 */
package za.co.garnero.onecart.model.responseModels

data class PeachBaseResponse<T>(
    var status: String,
    var details: T
)
