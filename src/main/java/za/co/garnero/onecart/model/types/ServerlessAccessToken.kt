/*
 * Holds two Long fields, iat and exp, both starting at zero.
 */
package za.co.garnero.onecart.model.types

class ServerlessAccessToken {
    var iat: Long = 0
    var exp: Long = 0
}
