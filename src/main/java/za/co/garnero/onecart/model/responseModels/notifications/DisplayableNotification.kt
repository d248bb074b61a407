/*
 * Immutable notification whose fields are nullable but default to empty strings; as a data class,
 * equal fields mean equal instances.
 */
package za.co.garnero.onecart.model.responseModels.notifications

data class DisplayableNotification(val title: String? = "",
                                   val body: String? = "",
                                   val data: String? = "",
                                   val type: String? = "")
