/*
 * Holds one banner type, identified only by its codeName string.
 */
package za.co.garnero.onecart.model.responseModels.sanity

open class BannerTypeResponseModel {
    var codeName: String = "" //    "codeName": "bannerTypeCharityStore"
}
