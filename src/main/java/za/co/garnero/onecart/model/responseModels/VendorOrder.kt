/*
 * Holds one vendor order's delivery window, status, shopper contact and stage timestamps as
 * mutable strings, along with a nested list of shopper details.
 */
package za.co.garnero.onecart.model.responseModels

/**
 * As a data class, its equality, hashing and copy cover all fourteen constructor properties, and
 * only order_task_id accepts null.
 */
data class VendorOrder(var order_id: String,
                       var deliverydate: String,
                       var deliverydate_to: String,
                       var order_status: String,
                       var Shopper_details: List<ShopperDetail>,
                       var shopper_name: String,
                       var shopper_phone: String,
                       var shopping_started_date: String,
                       var shopping_completed_date: String,
                       var order_delivery_startdate: String,
                       var order_delivery_completedate: String,
                       var order_task_id: String?,
                       var order_tracking_url: String,
                       var vendor_name: String

                    )
