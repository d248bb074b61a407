/*
 * Switches the store page to a newly chosen store. It hides the result and category panels, blanks
 * the store texts and image, and clears specials and coupons. It then looks the store up in the
 * cached mall home data and shows its banner and in-store pricing row. Finally it resets the
 * search flags and rebuilds the page and its Algolia search. currentStore is assigned before
 * initViews, actionListener and initAlgoliaSearch run, so they see the new store.
 */
package za.co.garnero.onecart.fragments

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.StoreListDialog
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.responseModels.StoreServerless

class StoreSelectListener(val fragment: StorePageFragment) : StoreListDialog.OnClick {
    override fun onClick(storeServerless: StoreServerless) {


        fragment.type = 1

        fragment.view!!.findViewById<RecyclerView>(R.id.rvStoreCategory).visibility = View.GONE
        fragment.view!!.findViewById<LinearLayout>(R.id.llFullView)?.visibility = (View.GONE)
        fragment.view!!.findViewById<RecyclerView>(R.id.rvSearch).visibility = View.GONE
        fragment.view!!.findViewById<LinearLayout>(R.id.llCateView).visibility = View.GONE
        fragment.view!!.findViewById<TfTextView>(R.id.txtCategoryName_Store).text = ""
        fragment.view!!.findViewById<TfTextView>(R.id.txtCategory).text = ""
        fragment.view!!.findViewById<TfTextView>(R.id.txtStorePagePickPay).text = ""
        fragment.view!!.findViewById<SimpleDraweeView>(R.id.imgStorePage).setActualImageResource(R.drawable.ic_cart_icon)
        fragment.storeTodaySpecialList.clear()
        fragment.couponList.clear()

        // The selected store is looked up again among the stores of the cached mall home data
        fragment.currentStore = SharedPrefManager.getMallHome(fragment.baseActivityInstance!!)?.mapNotNull { it.stores }
            ?.flatten()?.firstOrNull { it.storeID == storeServerless.storeID }!!
        // This is reached only if the lookup above found the store, since its !! throws when the
        // cache is missing or no store has the chosen storeID; the first match wins.
        fragment.view!!.findViewById<SimpleDraweeView>(R.id.imgStoreBG).setImageURI(fragment.currentStore!!.bannerImg)
        if (fragment.currentStore!!.instorePricing.equals("yes", ignoreCase = true) ) {
            fragment.view!!.findViewById<LinearLayout>(R.id.llInStorePricing_Store).visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE, so the pricing row keeps its space in the layout.
            fragment.view!!.findViewById<LinearLayout>(R.id.llInStorePricing_Store).visibility = View.INVISIBLE
        }
        fragment.isPersistentSearch = false
        // Cleared so the next category pick filters on lvl0 before CategoryClickListener switches
        // it to lvl1.
        fragment.useLvl1Categories = false
        fragment.initViews()
        fragment.actionListener()
        fragment.initAlgoliaSearch("")


    }

}
