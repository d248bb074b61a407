package za.co.garnero.onecart.model.responseModels.sanity

open class SanityCharityMessageResponseModel {
    /**
     * Message text shown for a charity entry.
     */
    var body    : String = ""  //"Fighting to end hunger by collecting, packaging and delivering with communities of food donations to those in need."
}
