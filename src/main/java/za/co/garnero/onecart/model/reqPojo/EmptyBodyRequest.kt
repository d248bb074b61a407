/*
 * An open class with no members, so its instances hold no data.
 */
package za.co.garnero.onecart.model.reqPojo

open class EmptyBodyRequest{
}
