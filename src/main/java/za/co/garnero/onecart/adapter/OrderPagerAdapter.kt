/*
 * Supplies the ViewPager2 order pages: pageCount pages that alternate between previous-order and
 * current-order fragments. Every page shares the one mediator given to the adapter.
 */
package za.co.garnero.onecart.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import za.co.garnero.onecart.fragments.CurrentOrderFragment
import za.co.garnero.onecart.fragments.PreviousOrderFragment
import za.co.garnero.onecart.helper.orders.CurrentCompletedOrdersMediator

class OrderPagerAdapter(
    private val currentCompletedOrdersMediator: CurrentCompletedOrdersMediator,
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    var pageCount: Int
) : FragmentStateAdapter(fragmentManager, lifecycle) {
    /**
     * Returns pageCount as it stands, since the field is public and mutable.
     */
    override fun getItemCount(): Int {
        return pageCount
    }

    override fun createFragment(position: Int): Fragment {
        // Picks the page type by parity. With pageCount 2, position 0 is PreviousOrderFragment
        // with 0 and position 1 is CurrentOrderFragment with 1. The else branch covers a negative
        // remainder, which % gives only for a negative position.
        return when (position % 2) {
            0 -> {
                PreviousOrderFragment(
                    0,
                    currentCompletedOrdersMediator = currentCompletedOrdersMediator
                )
            }
            1 -> {
                CurrentOrderFragment(
                    1,
                    currentCompletedOrdersMediator = currentCompletedOrdersMediator
                )
            }
            else -> {
                PreviousOrderFragment(
                    0,
                    currentCompletedOrdersMediator = currentCompletedOrdersMediator
                )
            }
        }
    }
}
