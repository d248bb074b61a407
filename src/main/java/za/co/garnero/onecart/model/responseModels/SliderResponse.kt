/*
 * Describes one slider banner, with its start and end dates as strings, an image, a link and
 * optional deep links.
 */
package za.co.garnero.onecart.model.responseModels

import za.co.garnero.onecart.model.responseModels.sanity.SanityDeepLink

open class SliderResponse {
    /**
     * This is null rather than empty when no deep links are set.
     */
    var mobileType: List<SanityDeepLink>? = null
    var OS: String = ""
    var _type: String = ""
    var _id: String = ""
    var bannerType: String = ""
    var endDate: String = ""
    var imageURL: String = ""
    var link: String = ""
    var name: String = ""
    var startDate: String = ""
}
