/*
 * Generic envelope around details of type T; total_records is 0 unless the caller passes it.
 */
package za.co.garnero.onecart.model.responseModels

data class BaseResponse<T> (
    val status: String,
    val message: String,
    val total_records: Int = 0,
    val details: T
)
