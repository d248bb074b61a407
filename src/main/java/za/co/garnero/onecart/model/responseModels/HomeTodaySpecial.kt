/*
 * Adds no fields of its own, just Product marked Serializable.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

open class HomeTodaySpecial : Product(), Serializable {}
