/*
 * Supplies ViewPager pages for onboarding, one page per Lottie animation resource ID.
 * setImageResourceIDs replaces the list and notifies the pager, which then calls instantiateItem
 * to inflate a page and set its animation, and destroyItem to remove it. Each page's view is also
 * the key object returned to the pager, so isViewFromObject just compares the two.
 */
package za.co.garnero.onecart.adapter.onboarding

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.ui.BaseActivity

class OnBoardingPagerAdapter(private val context: BaseActivity) : PagerAdapter() {

  private val animationResourceIDs: MutableList<Int> = mutableListOf()
  private var clickListener: ClickListener? = null

  /**
   * Copies the IDs into the adapter's own list, so later changes to the caller's list do not alter
   * the pages until this is called again.
   */
  fun setImageResourceIDs(imageResourceIDs: List<Int>) {
    animationResourceIDs.clear()
    animationResourceIDs.addAll(imageResourceIDs)
    notifyDataSetChanged()
  }

  fun setClickListener(clickListener: ClickListener?) {
    this.clickListener = clickListener
  }

  interface ClickListener {
    fun onClickCheckItOut()
  }

  override fun getCount(): Int {
    return animationResourceIDs.size
  }

  override fun isViewFromObject(view: View, `object`: Any): Boolean {
    return view == `object`
  }

  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    val mLayoutInflater =
      context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    // Inflated with no parent, so the view gets its layout params from the ViewPager when it is
    // added below.
    val itemView = mLayoutInflater.inflate(R.layout.item_on_boarding, null)
    (itemView.findViewById<View>(R.id.animView) as LottieAnimationView)
      .setAnimation(animationResourceIDs[position])
    val txtOnBoardTitle: TextView = itemView.findViewById(R.id.txtOnBoardTitle)
    val txtOnBoardingDescription: TextView = itemView.findViewById(R.id.txtOnBoardingDescription)
    val vp = container as ViewPager
    vp.addView(itemView, 0)
    return itemView
  }

  override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
    val vp = container as ViewPager
    vp.removeView(`object` as View)
  }
}
