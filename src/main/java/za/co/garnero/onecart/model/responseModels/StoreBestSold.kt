/*
 * Adds no members to Product; it only gives best sellers a type of their own.
 */
package za.co.garnero.onecart.model.responseModels

open class StoreBestSold : Product()
