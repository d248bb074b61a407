package za.co.alletro.dash.model.responseModels.sanity

/**
 * A content query's reply: banners or messages in result, with the query that produced them.
 */
open class SanityResponse {
    var ms: Int = 0
    var result: List<SliderDataResponse>? = null
    var query: String = ""
}
