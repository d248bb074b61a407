/*
 * One entry of SanityCharityResponseModel.result, with an id, an active flag, a title, a theme
 * colour, an image wrapper, and lists of messages and amounts.
 */
package za.co.garnero.onecart.model.responseModels.sanity

open class SanityResultResponseModel {
    var id          : Int                                         = 0                     //":2,
    var isActive    : Boolean                                     = false                 //": true,
    var title       : String                                      = ""                    //": "Course load",
    var themeColor  : String        = ""
    /**
     * Starts as an empty wrapper rather than null, so imageURL.url can be read without a null
     * check, unlike the two lists below.
     */
    var imageURL    : SanityImageURLResponseModel                 = SanityImageURLResponseModel()
    var messages    : List<SanityCharityMessageResponseModel>?    = null  //": [],
    var amounts     : List<SanityAmountResponseModel>?            = null  //": [],
}
