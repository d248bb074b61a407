package za.co.alletro.dash.model.responseModels.sanity

/**
 * A banner image as the content store keeps it: a reference to an uploaded asset, not a URL.
 */
open class SliderImageRefModel {
    var asset: Asset = Asset()

    /**
     * _ref names the asset as image-<id>-<width>x<height>-<format>.
     */
    open class Asset {
        var _ref: String = ""
    }
}
