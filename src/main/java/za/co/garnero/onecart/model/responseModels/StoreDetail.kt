/*
 * Holds one store's summary; BannerImg and Location are capitalised, unlike StoreAllStore's
 * bannerImg.
 */
package za.co.garnero.onecart.model.responseModels

open class StoreDetail {
    var BannerImg: String = ""
    var ID: Int = 0
    var imageURL: String = ""
    var Location: String = ""
    var name: String = ""
    var slug: String = ""
    var instorePricing: String = ""
}
