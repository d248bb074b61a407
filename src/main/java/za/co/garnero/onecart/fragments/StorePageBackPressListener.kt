/*
 * Runs the store page's back action: it cancels any executed product or category-by-product call,
 * then returns to the home fragment if the category list is visible, and otherwise hands the step
 * back to the fragment.
 */
package za.co.garnero.onecart.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.ui.BaseActivity

class StorePageBackPressListener(private val fragment: StorePageFragment) :
    BaseActivity.StorePageBackPress {
    override fun onStoreOageBackPress() {
        if (fragment.mCall != null && fragment.mCall!!.isExecuted) {
            fragment.mCall!!.cancel()
        }
        if (fragment.catByProductCall != null && fragment.catByProductCall!!.isExecuted) {
            fragment.catByProductCall!!.cancel()
        }
        val rvStoreCategory = fragment.requireView()
            .findViewById<RecyclerView>(R.id.rvStoreCategory)
        // If the category list is missing or not visible, the fragment's own onBackPressView
        // decides where to go back to.
        if (rvStoreCategory != null && rvStoreCategory.visibility == View.VISIBLE) {
            val homeFragment = HomeFragment.getInstance(fragment.baseActivityInstance!!)
            fragment.baseActivityInstance?.pushAddFragments(homeFragment, false, true)
        } else {
            fragment.onBackPressView()
        }
    }
}
