package za.co.garnero.onecart.model.responseModels.sanity

open class SanityAmountResponseModel {
    /**
     * Amount is a string, so convert it before doing any arithmetic.
     */
    var amount          : String                    = "" //10.00",
    var description     : String                    = "" //"Basic food parcel (maize, rice, beans, soap, dishwash)",
    var imageURL        : SanityImageURLResponseModel     = SanityImageURLResponseModel()
    var selectedImageURL: String = ""
}
