/*
 * Holds one slider entry in mutable fields that all start with defaults, so an instance can be
 * built empty and filled one field at a time.
 */
package za.co.alletro.dash.model.responseModels.sanity

import za.co.garnero.onecart.model.responseModels.sanity.BannerTypeResponseModel
import za.co.garnero.onecart.model.responseModels.sanity.SanityDeepLink
import za.co.garnero.onecart.model.responseModels.sanity.SanityMall
import za.co.garnero.onecart.model.responseModels.sanity.SanityVendor

open class SliderDataResponse {
    var _id: String = ""
    var imageURL: SliderImageRefModel = SliderImageRefModel()
    var link: String = ""
    var OS: String = ""
    var endDate: String = ""
    var startDate: String = ""
    /**
     * Unlike the empty-string defaults, these lists start as null and may hold null entries, so
     * readers must check both.
     */
    var vendor: List<SanityVendor?>? = null
    var name: String = ""
    var bannerType: BannerTypeResponseModel = BannerTypeResponseModel()
    var rank: Int = 0
    var mall: List<SanityMall?>? = null
    var mobileType: List<SanityDeepLink?>? = null
    var message: String = ""
}
