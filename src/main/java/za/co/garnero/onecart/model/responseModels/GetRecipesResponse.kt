/*
 * Serializable wrapper for ResultX results with status and message strings, all defaulting to
 * empty.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

open class GetRecipesResponse : Serializable {
    var results: List<ResultX> = mutableListOf()
    var status: String = ""
    var message: String = ""
}
