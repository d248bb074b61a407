/*
 * Keeps app state in one private SharedPreferences file whose name comes from a string resource:
 * mall home data, address malls, the cart, cart fee breakdowns, wishlist IDs, customer addresses
 * and coordinates. The getters and setters are paired on a shared key, and each one opens the same
 * file. Object setters turn their value into JSON with Gson and write it with apply(). The
 * matching getters decode it with the same TypeToken, or return null when the key is absent or
 * blank. setCartData also updates the cart ID and the item count through PrefUtils before it
 * stores the cart.
 */
package za.co.garnero.onecart.helper

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import za.co.garnero.onecart.R
import za.co.garnero.onecart.model.responseModels.CustomerAddresses
import za.co.garnero.onecart.model.responseModels.GetAddressMalls
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.GetMallHome
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.ui.BaseActivity

/**
 * Holds state only in the preferences file and exposes everything through the companion, so
 * callers use SharedPrefManager.setX and SharedPrefManager.getX without creating an instance.
 */
class SharedPrefManager {
    companion object{
        /**
         * Getters look values up by these exact strings, so changing one leaves data already
         * stored under the old key unread.
         */
        private const val MALL_HOME = "mall_home"
        private const val ADDRESS_DATA = "address_data"
        private const val PREF_LATITUDE = "pref_latitude"
        private const val PREF_LONGITUDE = "pref_longitude"
        private const val CART_DATA = "cartData"
        private const val ADDRESS_MALLS = "address_malls"
        private const val CART_FEE_BREAKDOWN = "cart_fee_breakdowns"
        private const val WISHLIST = "wishlist"

        fun setMallHome(activity: BaseActivity, mallHomeData : List<GetMallHome>?){
            // The anonymous TypeToken subclass keeps the full generic List type, which erasure
            // would otherwise lose, so Gson can serialise and later rebuild GetMallHome elements.
            val mallHomeType = object : TypeToken<List<GetMallHome?>?>() {}.type
            val sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                // A null list is written as the JSON text null, which getMallHome later decodes
                // back to null.
                putString(MALL_HOME, Gson().toJson(mallHomeData, mallHomeType))
                // apply() commits to disk in the background, but a getter called right after in
                // the same process already sees the new value.
                apply()
            }
        }

        fun getMallHome(activity: BaseActivity): List<GetMallHome>? {
            val mallHomeType = object : TypeToken<List<GetMallHome?>?>() {}.type
            val sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            val obj = sharedPref.getString(MALL_HOME, "")
            // The "" default stands for a missing key, so a missing key, a blank value and a
            // stored null all give the caller null alike.
            return if (obj != null && obj.trim().isNotEmpty()) {
                Gson().fromJson(obj, mallHomeType)
            } else {
                null
            }
        }

        /**
         * Same JSON round trip as setMallHome, under the ADDRESS_MALLS key.
         */
        fun setAddressLocations(activity: BaseActivity, addressLocationData : List<GetAddressMalls>?){
            val locationType = object : TypeToken<List<GetAddressMalls?>?>() {}.type
            val sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                putString(ADDRESS_MALLS, Gson().toJson(addressLocationData, locationType))
                apply()
            }
        }

        fun getAddressLocations(activity: BaseActivity): List<GetAddressMalls>? {
            val addressLocation = object : TypeToken<List<GetAddressMalls?>?>() {}.type
            val sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            val obj = sharedPref.getString(ADDRESS_MALLS, "")
            return if (obj != null && obj.trim().isNotEmpty()) {
                Gson().fromJson(obj, addressLocation)
            } else {
                null
            }
        }

        // -----------------------------------------------CART------------------------------------------------------------
        fun setCartData(activity: BaseActivity, cartData: GetCartApiResponse?) {

            // When cartData or its cartID is null, the text "null" is what gets stored as the cart
            // ID.
            PrefUtils.setCARTID(activity,cartData?.cartID.toString())

            var quantity = 0

            // Counts product entries across all vendors, not the units inside them. For example,
            // vendors holding 2 and 3 products give 5. A null cart or a null vendor list gives 0.
            val vendors=ArrayList(cartData?.vendors ?: ArrayList())
            vendors.forEach { storeproduct ->
                quantity += storeproduct.products.size
            }
            // The count is written before the cart JSON, so PrefUtils holds the new count even
            // though CART_DATA is saved afterwards.
            PrefUtils.setCartItem(activity, quantity)

            val cartType = object : TypeToken<GetCartApiResponse?>() {}.type

            val sharedPref =
                activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                putString(CART_DATA, Gson().toJson(cartData, cartType))
                apply()
            }
        }

        /**
         * Returns the last cart passed to setCartData, or null if there is none or it was stored
         * as null.
         */
        fun getCartData(activity: BaseActivity): GetCartApiResponse? {
            val sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            val obj = sharedPref.getString(CART_DATA, "")
            val cartType = object : TypeToken<GetCartApiResponse?>() {}.type
            return if (obj != null && obj.trim().isNotEmpty()) {
                Gson().fromJson(obj, cartType)
            } else {
                null
            }
        }

        //Cart Fee Breakdowns
        fun setCartFeeBreakdowns(activity: BaseActivity, feeBreakdowns: ModifyCartResponse?) {
            // Fee breakdowns are stored apart from CART_DATA, so saving one never overwrites the
            // other.
            val cartFeeBreakdownType = object : TypeToken<ModifyCartResponse?>() {}.type
            val sharedPref =
                activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                putString(CART_FEE_BREAKDOWN, Gson().toJson(feeBreakdowns, cartFeeBreakdownType))
                apply()
            }
        }

        fun getCartFeeBreakdowns(activity: BaseActivity): ModifyCartResponse? {
            val sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            val obj = sharedPref.getString(CART_FEE_BREAKDOWN, "")
            val cartFeeBreakdownType = object : TypeToken<ModifyCartResponse?>() {}.type
            return if (obj != null && obj.trim().isNotEmpty()) {
                Gson().fromJson(obj, cartFeeBreakdownType)
            } else {
                null
            }
        }

        //Wishlist
        fun setWishListId(activity: BaseActivity, wishlist: List<WishlistOnlyProductIDResponse>?) {
            // Only the wishlist response objects are stored, under WISHLIST. getWishListId decodes
            // them with the same token.
            val wishlistType = object : TypeToken<List<WishlistOnlyProductIDResponse>?>() {}.type
            val sharedPref =
                activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                putString(WISHLIST, Gson().toJson(wishlist, wishlistType))
                apply()
            }
        }

        fun getWishListId(activity: BaseActivity): List<WishlistOnlyProductIDResponse>? {
            val sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            val obj = sharedPref.getString(WISHLIST, "")
            val wishlistType = object : TypeToken<List<WishlistOnlyProductIDResponse>?>() {}.type
            return if (obj != null && obj.trim().isNotEmpty()) {
                Gson().fromJson(obj, wishlistType)
            } else {
                null
            }
        }

        fun setCustomerAddresses(activity: BaseActivity, addressList : List<CustomerAddresses>?){
            val addressType = object : TypeToken<List<CustomerAddresses>?>() {}.type
            val sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                putString(ADDRESS_DATA, Gson().toJson(addressList, addressType))
                apply()
            }
        }

        fun getCustomerAddresses(activity: BaseActivity): List<CustomerAddresses>? {
            val sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            val obj = sharedPref.getString(ADDRESS_DATA, "")
            // This token uses nullable elements while the setter's does not. Both give Gson the
            // same List of CustomerAddresses type, so the stored JSON reads back.
            val addressType = object : TypeToken<List<CustomerAddresses?>?>() {}.type
            return if (obj != null && obj.trim().isNotEmpty()) {
                Gson().fromJson(obj, addressType)
            } else {
                null
            }
        }

        fun setCoordinates(activity: BaseActivity, coordinates: Coordinates){
            val sharedPref = activity.getSharedPreferences(activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            with (sharedPref.edit()) {
                // Both values are stored as text, and getCoordinates parses them back into
                // numbers.
                putString(PREF_LATITUDE, coordinates.latitude.toString())
                putString(PREF_LONGITUDE, coordinates.longitude.toString())
                apply()
            }
        }

        /**
         * Takes a plain Context rather than BaseActivity, so it can be called where no activity is
         * at hand.
         */
        fun getCoordinates(context: Context): Coordinates {
            val sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            val latitude = sharedPref.getString(PREF_LATITUDE, "0")!!.toDouble()
            val longitude = sharedPref.getString(PREF_LONGITUDE, "0")!!.toDouble()
            return Coordinates(latitude,longitude)
        }
    }
}
