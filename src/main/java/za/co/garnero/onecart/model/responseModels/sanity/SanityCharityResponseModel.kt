/*
 * Wraps a query string, an Int ms and a list of SanityResultResponseModel entries.
 */
package za.co.garnero.onecart.model.responseModels.sanity

open class SanityCharityResponseModel {
    var ms      : Int                                            = 0           //" = 111111,
    /**
     * Starts as null rather than empty, so check it before iterating.
     */
    var result  : List<SanityResultResponseModel>?                      = null        //" = [],
    var query   : String                                         = ""          //" = "*[_type == \"bannerTypes\"]"
}
