/*
 * Sends Segment analytics calls (one identify, the rest track events) for sign-in, catalogue,
 * cart, checkout, payment, search and location actions. Each method builds a Traits or Properties
 * map from its arguments and from values stored through PrefUtils and SharedPrefManager, then
 * passes it to Analytics.with(context). The product viewed, added, removed and favoured events
 * repeat one store lookup over the cached mall-home list to fill the vendor field, and for all but
 * favoured also the mall field. The cart-viewed, checkout-started and order-completed events share
 * getSegmentProductsListJSONElements, which turns the cached cart into JSON product entries. The
 * object keeps no state of its own, so each event reflects whatever the stored preferences hold at
 * the moment it is sent.
 */
package za.co.garnero.onecart.helper

import android.location.Address

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits

import java.util.Date

import za.co.garnero.onecart.model.responseModels.Product
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.model.responseModels.SliderResponse
import za.co.garnero.onecart.model.responseModels.StoreServerless
import za.co.garnero.onecart.model.responseModels.segmentAnalytics.SegmentProduct
import za.co.garnero.onecart.ui.BaseActivity

object SegmentAnalytics {

    /**
     * Sends nothing unless the session is valid, the user is real and customer data exists.
     * createdAt and registrationMethod are added only when both are non-blank, so a call with the
     * defaults sends only first name, email and last name, plus the phone if one is given.
     */
    fun identifyUser(context: BaseActivity, registrationMethod: String = "", createdAt: String = "", phoneNumber: String = "") {
        if (PrefUtils.isSessionValid(context) && PrefUtils.isRealUser(context)) {
            if (PrefUtils.getCustomerData(context) != null) {
                val traits = Traits()
                // Customer data is read again on each line; the null check above does not bind it,
                // so each read keeps its own empty-string fallback.
                traits.putName(PrefUtils.getCustomerData(context)?.fname ?: "")
                traits.putEmail(PrefUtils.getCustomerData(context)?.email ?: "")
                traits.putLastName(PrefUtils.getCustomerData(context)?.sname ?: "")

                if (registrationMethod.isNotBlank() && createdAt.isNotBlank()) {
                    traits.putCreatedAt(createdAt)
                    traits["registrationMethod"] = registrationMethod
                }

                if (phoneNumber.isNotBlank()) traits.putPhone(phoneNumber)

                // The email is the user ID for identify; the options argument is null.
                Analytics.with(context).identify(PrefUtils.getCustomerData(context)?.email, traits, null)
            }
        }
    }

    /**
     * Unlike identifyUser there is no session or real-user check, so with no stored customer data
     * the name and email fields are sent as empty strings.
     */
    fun trackLogin(context: BaseActivity, loginMethod: String){
        val properties = Properties()
        properties["loginMethod"] = loginMethod
        properties["loginDate"] = Date()
        properties["firstName"] = PrefUtils.getCustomerData(context)?.fname ?: ""
        properties["email"] = PrefUtils.getCustomerData(context)?.email ?: ""
        properties["lastName"] = PrefUtils.getCustomerData(context)?.sname ?: ""

        Analytics.with(context).track("Signed In", properties)
    }

    /**
     * The name keys here are snake_case (first_name, last_name), while trackLogin uses firstName
     * and lastName.
     */
    fun trackSignUp(context: BaseActivity, signUpMethod: String){
        val properties = Properties()
        properties["registrationMethod"] = signUpMethod
        properties["registrationDate"] = Date()
        properties["first_name"] = PrefUtils.getCustomerData(context)?.fname ?: ""
        properties["email"] = PrefUtils.getCustomerData(context)?.email ?: ""
        properties["last_name"] = PrefUtils.getCustomerData(context)?.sname ?: ""

        Analytics.with(context).track("Signed Up", properties)
    }

    /**
     * Both creative and name carry the promotion name, and position carries the banner type.
     */
    fun trackPromotionClicked(context: BaseActivity, promotion: SliderResponse){
        val properties = Properties()
        properties["promotion_id"] = promotion._id
        properties["creative"] = promotion.name
        properties["name"] = promotion.name
        properties["position"] = promotion.bannerType

        Analytics.with(context).track("Promotion Clicked", properties)
    }

    fun trackProductViewed(context: BaseActivity, product: Product){
        val properties = Properties()
        properties["product_id"] = product.ID
        properties["name"] = product.name
        // value and price both hold the product price.
        properties["value"] = product.price
        properties["price"] = product.price
        properties["currency"] = "ZAR"

        // Store lookup: with a positive storeID every mall is searched for that store ID and the
        // first match wins. Otherwise only the mall whose ID equals the current mall ID is
        // searched by vendor ID. For example, with storeID 0, vendorID 7 and current mall 3, only
        // mall 3's stores are checked for vendor 7.
        val mallHome = SharedPrefManager.getMallHome(context)
        mallHome?.let { mallHome ->
            val currentMallID = PrefUtils.getCurrentMallID(context)
            var currentStore: StoreServerless? = null
            for (mall in mallHome) {
                if (product.storeID > 0) {
                    val store = mall.stores.find { it.storeID == product.storeID }
                    if (store != null) {
                        currentStore = store
                        break
                    }
                } else {
                    if (mall.mallID == currentMallID) {
                        val store = mall.stores.find { it.vendorID == product.vendorID }
                        if (store != null) {
                            currentStore = store
                            break
                        }
                    }
                }
            }
            // With no match, vendor and mall are put as null. When mall home is null, these keys
            // are not added at all.
            properties["vendor"] = currentStore?.name
            properties["mall"] = currentStore?.subtitle
        }
        properties["image_url"] = product.imageURL
        Analytics.with(context).track("Product Viewed", properties)
    }

    /**
     * Runs the same store lookup as trackProductViewed, using the storeID and vendorID passed in,
     * and also tags the event with the stored cart ID.
     */
    fun trackProductAddedToCart(context: BaseActivity, productID: String, productName: String, productImgUrl: String, price: Double, storeID: Int = 0, vendorID: String = ""){
        val properties = Properties()
        properties["cart_id"] = PrefUtils.getCARTID(context)
        properties["product_id"] = productID
        properties["name"] = productName
        properties["price"] = price
        properties["currency"] = "ZAR"
        val mallHome = SharedPrefManager.getMallHome(context)
        mallHome?.let { mallHome ->
            val currentMallID = PrefUtils.getCurrentMallID(context)
            var currentStore: StoreServerless? = null
            // A blank vendorID becomes 0. Any other value must parse as an Int, because toInt
            // throws on non-numeric text and the exception leaves this method before any event is
            // sent.
            val vendorIDInt: Int = if (vendorID.isNotBlank()) vendorID.toInt() else 0
            for (mall in mallHome) {
                if (storeID > 0) {
                    val store = mall.stores.find { it.storeID == storeID }
                    if (store != null) {
                        currentStore = store
                        break
                    }
                } else {
                    if (mall.mallID == currentMallID) {
                        val store = mall.stores.find { it.vendorID == vendorIDInt }
                        if (store != null) {
                            currentStore = store
                            break
                        }
                    }
                }
            }
            properties["vendor"] = currentStore?.name
            properties["mall"] = currentStore?.subtitle

        }
        properties["image_url"] = productImgUrl
        Analytics.with(context).track("Product Added", properties)
    }

    /**
     * Matches trackProductAddedToCart step for step, including the store lookup and vendorID
     * parsing; only the event name differs.
     */
    fun trackProductRemovedFromCart(context: BaseActivity, productId: String, productName: String, imageUrl: String, price: Double, storeID: Int = 0, vendorID: String = "") {
        val properties = Properties()
        properties["cart_id"] = PrefUtils.getCARTID(context)
        properties["product_id"] = productId
        properties["name"] = productName
        properties["price"] = price
        properties["currency"] = "ZAR"

        val mallHome = SharedPrefManager.getMallHome(context)
        mallHome?.let { mallHome ->
            val currentMallID = PrefUtils.getCurrentMallID(context)
            var currentStore: StoreServerless? = null
            val vendorIDInt: Int = if (vendorID.isNotBlank()) vendorID.toInt() else 0
            for (mall in mallHome) {
                if (storeID > 0) {
                    val store = mall.stores.find { it.storeID == storeID }
                    if (store != null) {
                        currentStore = store
                        break
                    }
                } else {
                    if (mall.mallID == currentMallID) {
                        val store = mall.stores.find { it.vendorID == vendorIDInt }
                        if (store != null) {
                            currentStore = store
                            break
                        }
                    }
                }
            }
            properties["vendor"] = currentStore?.name
            properties["mall"] = currentStore?.subtitle
        }

        properties["image_url"] = imageUrl
        Analytics.with(context).track("Product Removed", properties)
    }

    /**
     * Unlike the cart events, this one carries no cart ID, image URL or mall; only vendor comes
     * from the lookup. storeID has no default here.
     */
    fun trackProductFavoured(context: BaseActivity, productId: String, productName: String, price: Double, storeID: Int, vendorID: String = ""){
        val properties = Properties()
        properties["product_id"] = productId
        properties["name"] = productName
        properties["price"] = price
        properties["currency"] = "ZAR"

        val mallHome = SharedPrefManager.getMallHome(context)
        mallHome?.let { mallHome ->
            val currentMallID = PrefUtils.getCurrentMallID(context)
            var currentStore: StoreServerless? = null
            // A non-numeric, non-blank vendorID throws here as in the cart events.
            val vendorIDInt: Int = if (vendorID.isNotBlank()) vendorID.toInt() else 0
            for (mall in mallHome) {
                if (storeID > 0) {
                    val store = mall.stores.find { it.storeID == storeID }
                    if (store != null) {
                        currentStore = store
                        break
                    }
                } else {
                    if (mall.mallID == currentMallID) {
                        val store = mall.stores.find { it.vendorID == vendorIDInt }
                        if (store != null) {
                            currentStore = store
                            break
                        }
                    }
                }
            }
            properties["vendor"] = currentStore?.name

        }

        Analytics.with(context).track("Product Added to Wishlist", properties)
    }

    /**
     * The wallet balance passed in is reported as the amount of an "Order Refunded" event.
     */
    fun trackWalletRefund(context: BaseActivity, walletBalance: Double){
        val properties = Properties()
        properties["amount"] = walletBalance
        Analytics.with(context).track("Order Refunded", properties)
    }

    /**
     * A valid session for a real user yields "first last", built even when parts are empty (first
     * name "Ann" with no surname gives "Ann "). Any other case sends "Guest".
     */
    fun trackSubstituteOption(context: BaseActivity, substituteOption: String) {
        val properties = Properties()
        if(PrefUtils.isSessionValid(context) && PrefUtils.isRealUser(context)) {
            val firstName =  PrefUtils.getCustomerData(context)?.fname ?: ""
            val lastName = PrefUtils.getCustomerData(context)?.sname ?: ""
            properties["name"] = "$firstName $lastName"
        } else {
            properties["name"] = "Guest"
        }

        properties["substitution_option"] = substituteOption
        Analytics.with(context).track("substitution_option", properties)
    }

    /**
     * Vendor and mall come straight from the given store, with no lookup.
     */
    fun trackViewedStore(context: BaseActivity, store: StoreServerless) {
        val properties = Properties()
        properties["vendor"] = store.name
        properties["mall"] = store.subtitle
        Analytics.with(context).track("view_store", properties)
    }

    /**
     * The product list is rebuilt from the cached cart each time this is called.
     */
    fun trackViewedCart(context: BaseActivity) {
        val segmentProductsJson = getSegmentProductsListJSONElements(context)
        val properties = Properties()
        properties["cart_id"] = PrefUtils.getCARTID(context)
        properties["products"] = segmentProductsJson
        Analytics.with(context).track("Cart Viewed", properties)
    }

    fun orderCancelled(context: BaseActivity, orderID: String) {
        val properties = Properties()
        properties["order_id"] = orderID
        Analytics.with(context).track("Order Cancelled", properties)
    }

    /**
     * free_delivery is true when the coupon code equals "freedelivery" ignoring case, so
     * "FreeDelivery" also counts.
     */
    fun appliedCoupon(context: BaseActivity, amount: Double, couponCode: String) {
        val properties = Properties()
        properties["cart_id"] = PrefUtils.getCARTID(context)
        properties["discount"] = amount
        properties["coupon_name"] = couponCode
        properties["free_delivery"] = couponCode.equals("freedelivery", true)
        Analytics.with(context).track("Coupon Applied", properties)
    }

    /**
     * Flattens the cached cart's vendors into one product list and maps each vendor by store ID to
     * supply store names. If two vendors share a store ID, the later one's name wins. Products
     * whose store ID has no vendor get an empty store name. With no cached cart, the result is an
     * empty list.
     */
    fun getSegmentProductsListJSONElements(context: BaseActivity): MutableList<JsonElement> {
        val cartProducts = mutableListOf<ProductCartServerless>()
        val cartVendors = SharedPrefManager.getCartData(context)?.vendors ?: mutableListOf()
        val cartVendorsMap = mutableMapOf<Int, ResultsStore>()
        cartVendors.forEach {
            cartProducts.addAll(it.products)
            cartVendorsMap[it.storeID] = it
        }
        var segmentProductsJson: JsonArray = JsonArray()
        val segmentProducts = mutableListOf<SegmentProduct>().apply {
            cartProducts.forEach {
                val storeName = cartVendorsMap[it.storeID]?.name ?: ""
                add(SegmentProduct(it.productID, it.name, it.price, it.imageURL, storeName))
            }
        }
        try {
            // The products are serialised with Gson and parsed back into a JsonArray. On any
            // exception the stack trace is printed and the array stays empty, so the method
            // returns an empty list instead of failing.
            segmentProductsJson = JsonParser().parse(Gson().toJson(segmentProducts)).asJsonArray
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Convert to List<JsonElement>
        val segmentProductsJsonElements = mutableListOf<JsonElement>()
        // Copies the array's elements into a MutableList<JsonElement>, which is the value the
        // callers put under "products".
        for (i in 0 until segmentProductsJson.size()) {
            segmentProductsJsonElements.add(segmentProductsJson.get(i))
        }
        return segmentProductsJsonElements
    }

    /**
     * value adds the discount back onto the subtotal, while revenue is the subtotal alone.
     * Example: subtotal 180 and discount 20 give value 200 and revenue 180.
     */
    fun initiatedCheckOut(context: BaseActivity, subtotal: Double, couponName: String, couponDiscount: Double) {
        val segmentProducts = getSegmentProductsListJSONElements(context)

        val properties = Properties()
        properties["value"] = subtotal + couponDiscount
        properties["revenue"] = subtotal
        properties["coupon"] = couponName
        properties["currency"] = "ZAR"
        properties["discount"] = couponDiscount
        properties["products"] = segmentProducts

        Analytics.with(context).track("Checkout Started", properties)
    }

    /**
     * The reported subtotal adds the discount back, and revenue also adds the fees. Example:
     * subtotal 180, discount 20, service fee 10 and delivery 35 give subtotal 200 and revenue 245.
     * free_delivery uses the same case-insensitive "freedelivery" test as appliedCoupon.
     */
    fun checkOutCompleted(context: BaseActivity, orderId: String, subtotal: Double, couponName: String, couponDiscount: Double, deliveryFeeTotal: Double, serviceFeeTotal: Double) {
        val segmentProducts = getSegmentProductsListJSONElements(context)

        val properties = Properties()
        properties["order_id"] = orderId
        properties["free_delivery"] = couponName.equals("freedelivery", true)
        properties["coupon"] = couponName
        properties["discount"] = couponDiscount
        properties["subtotal"] = subtotal + couponDiscount
        properties["revenue"] = subtotal + couponDiscount + serviceFeeTotal + deliveryFeeTotal
        properties["currency"] = "ZAR"
        properties["products"] = segmentProducts

        Analytics.with(context).track("Order Completed", properties)
    }

    /**
     * The tip is reported as an Int amount.
     */
    fun userTipped(context: BaseActivity, tippedAmount: Int) {
        val properties = Properties()
        properties["amount"] = tippedAmount
        Analytics.with(context).track("tip_on_checkout", properties)
    }

    /**
     * The same payment method string fills both payment_type and wallet_op.
     */
    fun addedPaymentMethod(context: BaseActivity, paymentMethod: String) {
         val properties = Properties()
         properties["payment_type"] = paymentMethod
         properties["wallet_op"] = paymentMethod
         Analytics.with(context).track("Payment Info Entered", properties)
     }

    /**
     * Both branches send "Products Searched" with the query. The store is added only when it is
     * neither null nor blank.
     */
    fun trackSearchedProduct(context: BaseActivity, searchedWord: String, store: String? = ""){
        val properties = Properties()
         if (!store.isNullOrBlank()) {
             properties["store"] = store
             properties["query"] = searchedWord
             Analytics.with(context).track("Products Searched", properties)
         } else {
             properties["query"] = searchedWord
             Analytics.with(context).track("Products Searched", properties)
         }
     }

    /**
     * Only the first Address is used. An empty list throws IndexOutOfBoundsException, so callers
     * must pass at least one address.
     */
    fun trackNotInArea(context: BaseActivity, address: List<Address>){
        val properties = Properties()
        properties["suburb"] = address[0].subLocality
        properties["city"] = address[0].locality
        properties["latitude"] = address[0].latitude
        properties["longitude"] = address[0].longitude
        Analytics.with(context).track("not_in_area", properties)
    }
}
