/*
 * Declares no members, so an instance carries no data at all.
 */
package za.co.garnero.onecart.model.responseModels

open class EmptyBodyResponse {
}
