/*
 * Wraps a list of ResultXX results with status and message strings.
 */
package za.co.garnero.onecart.model.responseModels

open class GetRecipeResponse {
    var results: List<ResultXX> = mutableListOf()
    var status: String = ""
    var message: String = ""
}
