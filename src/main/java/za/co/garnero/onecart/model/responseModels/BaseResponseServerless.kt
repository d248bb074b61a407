package za.co.garnero.onecart.model.responseModels

/**
 * message may be null here, unlike BaseResponse, which also has no status.
 */
data class BaseResponseServerless<T> (
    val message: String?,
    val details: T
)
