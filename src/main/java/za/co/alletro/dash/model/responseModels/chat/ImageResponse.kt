package za.co.alletro.dash.model.responseModels.chat

/**
 * Where an uploaded chat image can be fetched from.
 */
open class ImageResponse {
    var file: String = ""
}
