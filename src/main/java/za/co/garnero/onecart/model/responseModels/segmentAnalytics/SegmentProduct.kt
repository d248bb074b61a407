/*
 * Product record for segment analytics; every field has a default, so it can be built without
 * arguments.
 */
package za.co.garnero.onecart.model.responseModels.segmentAnalytics

data class SegmentProduct(
                         var product_id: Int = 0,
                        var name: String= "",
                        var price: Double= 0.0,
                        var image_url: String= "",
                        var vendor: String = "")
