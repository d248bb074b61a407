/*
 * Pairs a mall id with its name, both strings that start empty.
 */
package za.co.garnero.onecart.model.responseModels.sanity

open class SanityMall {
    var id  : String = ""
    var name: String = ""
}
