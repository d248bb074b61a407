package za.co.garnero.onecart.model.responseModels

/**
 * The mall and store nearest to the sent coordinates; distance and duration are the drive from the
 * address to the store.
 */
open class NearestStoresRes {
    var mallID: Int = 0
    var storeID: Int = 0
    var dcCode: String = ""
    var createdTime: String = ""
    var distance: Double = 0.0
    var duration: Int = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
}
