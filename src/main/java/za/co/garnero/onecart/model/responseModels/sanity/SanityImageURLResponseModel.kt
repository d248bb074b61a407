/*
 * Wraps a single image url string, nested inside SanityResultResponseModel and
 * SanityAmountResponseModel.
 */
package za.co.garnero.onecart.model.responseModels.sanity

open class SanityImageURLResponseModel {
    var url: String = ""
}
