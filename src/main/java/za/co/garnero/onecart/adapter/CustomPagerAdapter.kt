/*
 * Supplies the pages of a promotion slider: each page shows its slide's image, or a placeholder
 * when the URL is empty. Tapping an image acts on the first mobileType entry of that slide. The
 * entry's _type picks the action: a store search within the first saved mall, a product page, a
 * global search, or the deals screen, reached through DashboardActivity or ProductPageActivity. A
 * tap on a slide with a non-empty mobileType is reported to SegmentAnalytics before the action is
 * chosen. Pages are added to the container when created and removed when destroyed, and both page
 * checks cast the inflated root to RelativeLayout.
 */
package za.co.garnero.onecart.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.viewpager.widget.PagerAdapter

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson

import za.co.garnero.onecart.R
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.responseModels.SliderResponse
import za.co.garnero.onecart.model.responseModels.sanity.SanityDeepLink
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.DashboardActivity
import za.co.garnero.onecart.ui.ProductPageActivity

class CustomPagerAdapter(
    val context: BaseActivity,
    val details: List<SliderResponse>
) : PagerAdapter() {

    override fun getCount(): Int {
        return details.size
    }

    /**
     * The cast throws if the page root is not a RelativeLayout, so item_home_pager has to keep
     * that root type.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object` as RelativeLayout
    }

    private lateinit var inflater : LayoutInflater

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        // The inflater is fetched again for every page, so the lateinit field is always assigned
        // before it is read on the next line.
        inflater = (context as BaseActivity).getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = inflater.inflate(R.layout.item_home_pager, container, false)
        val imageView =
            itemView.findViewById(R.id.promotion_image) as SimpleDraweeView

        // Only pages with an image URL get a click listener, so tapping a placeholder page does
        // nothing.
        if (details[position].imageURL.isNotEmpty()) {
            imageView.setImageURI(details[position].imageURL)
            imageView.setOnClickListener {


                if (details[position].mobileType != null) {
                    val mobileType = details[position].mobileType
                    if (mobileType != null) {
                        if (mobileType.isNotEmpty()) {
                            // Only the first entry is acted on, and any later entries are ignored.
                            val promot = mobileType[0]
                            val mallHome = SharedPrefManager.getMallHome(context)
                            val vendorId = promot.vendorID

                            SegmentAnalytics.trackPromotionClicked(context, details[position])
                            when (promot._type) {
                                "searchStore" -> {
                                    // The search text is stored before any store lookup, so it is
                                    // kept even when no store matches.
                                    PrefUtils.setSearchText(context, promot.searchText)
                                    if (mallHome != null) {
                                        if (vendorId.isNotBlank()) {
                                            val mall = mallHome.getOrNull(0)?.stores ?: emptyList()

                                            var matched = false
                                            // The loop has no break, so each store whose vendorID
                                            // string equals vendorId is saved in turn and the last
                                            // match ends up as the home store.
                                            for (stores in mall) {
                                                if (stores.vendorID.toString() == vendorId) {
                                                    PrefUtils.setHomeStore(context, stores)
                                                    matched = true
                                                }
                                            }

                                            // Launches only if a store in the first mall matched
                                            // the promoted vendor on this tap.
                                            if (matched && PrefUtils.getHomeStore(context) != null) {
                                                DashboardActivity.launchActivity(
                                                    context,
                                                    "storePage"
                                                )
                                            }
                                        }
                                    }

                                }
                                "viewProduct" -> {
                                    if (mallHome != null) {
                                        if (vendorId.isNotBlank()) {
                                            // storeId stays 0 when no store matches, and 0 stops
                                            // the launch; for vendorId "12" and stores with
                                            // vendorID 5 then 12, storeId takes the second store's
                                            // ID and the loop stops.
                                            var storeId = 0
                                            val mall = mallHome.getOrNull(0)?.stores ?: emptyList()

                                            for (stores in mall) {
                                                if (stores.vendorID == vendorId.toInt()) {
                                                    storeId = stores.storeID
                                                    break
                                                }
                                            }

                                            if (storeId != 0) {
                                                // productID and vendorId must be numeric strings
                                                // here, since toInt throws NumberFormatException
                                                // otherwise.
                                                ProductPageActivity.launchActivity(
                                                    context, promot.productID.toInt(),
                                                    vendorId.toInt(), storeId
                                                )
                                            }
                                        }
                                    }
                                }
                                "globalSearch" -> {
                                    PrefUtils.setSearchText(context, promot.searchText)
                                    DashboardActivity.launchActivity(
                                        context,
                                        "globalSearch"
                                    )
                                }
                                "deals" -> {
                                    // A _type that matches none of these branches does nothing
                                    // beyond the analytics call already made.
                                    DashboardActivity.launchActivity(context, "deals")
                                }
                            }
                        }
                    }
                }
            }
        } else {
            imageView.setActualImageResource(R.drawable.oc_placeholder)
        }
        container.addView(itemView)

        return itemView
    }

    /**
     * Parses a JSON string into SanityDeepLink with Gson; when parsing throws, the exception
     * message is logged and null is returned.
     */
    fun getSanityDeepLinkData(context: BaseActivity?, deepLinkJsonString : String): SanityDeepLink? {
        val gson = Gson()
        var sanityDeepLink: SanityDeepLink? = null

        try {
            sanityDeepLink = gson.fromJson(deepLinkJsonString, SanityDeepLink::class.java)

        } catch (e: Exception) {
            Log.e("", e.message!!)
        }

        return sanityDeepLink
    }


    /**
     * Removes the page view returned by instantiateItem, using the same RelativeLayout cast as
     * isViewFromObject.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as RelativeLayout)
    }
}
