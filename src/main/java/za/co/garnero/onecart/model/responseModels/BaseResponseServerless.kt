package za.co.garnero.onecart.model.responseModels

/**
 * message may be null here, unlike BaseResponse, which also has no status.
 */
data class BaseResponseServerless<T> (
    val message: String?,
    val details: T
) {
    /**
     * The envelope with no details, for a reply whose body is missing or unreadable.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(message: String?, details: Nothing?) : this(message, details as T)
}
