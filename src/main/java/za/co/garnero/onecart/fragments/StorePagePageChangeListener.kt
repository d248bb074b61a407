/*
 * Each page selection removes any pending run of promoPagerRunnable and posts it again for five
 * seconds later, so only one run is queued. Scroll events are ignored.
 */
package za.co.garnero.onecart.fragments

import androidx.viewpager.widget.ViewPager

class StorePagePageChangeListener(private val fragment: StorePageFragment) : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        fragment.handler.removeCallbacks(fragment.promoPagerRunnable)
        fragment.handler.postDelayed(fragment.promoPagerRunnable, 5000)
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
