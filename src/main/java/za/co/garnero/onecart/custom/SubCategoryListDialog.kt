/*
 * Builds and shows, from its constructor, a centered, borderless popup headed with a name and
 * product count. The popup lists subcategories and reports the chosen one through
 * OnSubCategoryItemClick. The private init runs once from the init block: it inflates the layout,
 * makes the window wrap its content, loads the scale animations and calls show(). After that it
 * fills the header and a RecyclerView backed by SubCategoryListDialogAdapter. A row tap forwards
 * categoryId and pos before dismissing, while the back image dismisses first and then calls
 * onSubcategoryBackpressed. The cancel text, the outer container, cancelling and outside touches
 * close the dialog without calling the caller back.
 */
package za.co.garnero.onecart.custom

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.StrictMode
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager.LayoutParams
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationUtils
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.SubCategoryListDialogAdapter
import za.co.garnero.onecart.model.responseModels.SubCategory
import za.co.garnero.onecart.ui.BaseActivity

class SubCategoryListDialog(
    val context: BaseActivity,
    val subCategoryList: List<SubCategory>,
    val name: String,
    val totalproduct: Int,
    val onSubCategoryItemClick: OnSubCategoryItemClick
) : Dialog(context) {

    /**
     * Starts as an empty placeholder so it is never null; init replaces it with the inflated
     * layout, the view that scale-out animates.
     */
    var view = View(context)

    var scalIn: Animation? = null
    var scalOut: Animation? = null

    init {
        init()
    }

    private fun init() {

        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_sub_category_list, null)
        setContentView(view)
        setCanceledOnTouchOutside(true)
        setCancelable(true)

        val displaymetrics = DisplayMetrics()
        context.windowManager.defaultDisplay
            .getMetrics(displaymetrics)
        val screenWidth = displaymetrics.widthPixels
        val lp = LayoutParams()

        // Copies the existing attributes so that only width, height and gravity change.
        lp.copyFrom(window!!.attributes)
        lp.width = LayoutParams.WRAP_CONTENT
        lp.height = LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.attributes = lp
        // Not touch modal: outside touches go to the windows behind instead of being consumed by
        // the dialog.
        window!!.setFlags(
            LayoutParams.FLAG_NOT_TOUCH_MODAL,
            LayoutParams.FLAG_NOT_TOUCH_MODAL
        )

        // lets onTouchEvent receive touches outside the dialog
        window!!.setFlags(
            LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )
        val policy =
            StrictMode.ThreadPolicy.Builder().permitAll()
                .build()
        StrictMode.setThreadPolicy(policy)

        scalIn = AnimationUtils.loadAnimation(context, R.anim.scale_in_dialog)
        scalOut = AnimationUtils.loadAnimation(context, R.anim.scale_out_dialog)

        // Shown from the constructor, so the caller only has to create the dialog.
        show()

        setOnCancelListener {
            //its use on dismiss time
            view.startAnimation(scalOut)
        }

        // Finishing scale-out always dismisses, so cancelling closes the dialog only after the
        // shrink plays.
        scalOut!!.setAnimationListener(object : AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                dismiss()
            }
        })

        // The header is the name followed by the count in brackets; for example, name Fruit with
        // totalproduct 12 reads "Fruit (12)".
        findViewById<TfTextView>(R.id.txtCategoryListName).text = "${name} (${totalproduct})"
        findViewById<RecyclerView>(R.id.rvCategoryList).layoutManager =
            LinearLayoutManager(context)
        // Here the caller's callback runs before dismiss, the reverse of the order used by the
        // back image below.
        findViewById<RecyclerView>(R.id.rvCategoryList).adapter = SubCategoryListDialogAdapter(
            context, subCategoryList, object : SubCategoryListDialogAdapter.OnSubCategoryItemClick {
                override fun onSubCategoryItemClick(categoryId: Int, pos: Int) {
                    onSubCategoryItemClick.onSubCategoryItemClick(categoryId, pos)
                    dismiss()
                }
            })

        // Dismisses first and then notifies the caller, with no subcategory reported.
        findViewById<AppCompatImageView>(R.id.imgCategoryBack).setOnClickListener {
            dismiss()
            onSubCategoryItemClick.onSubcategoryBackpressed()
        }

        // Closes the dialog with no callback, unlike the back image.
        findViewById<TfTextView>(R.id.txtCancle_category).setOnClickListener {
            dismiss()
        }

        // A tap on the outer container closes the dialog without reporting a choice.
        findViewById<LinearLayout>(R.id.llSubCategorylist).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Receives ACTION_OUTSIDE only because init sets FLAG_WATCH_OUTSIDE_TOUCH. It starts
     * scale-out, dismisses immediately and returns true; every other action returns false.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        //its use on touch outside of dialog
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            view.startAnimation(scalOut)
            dismiss()
            return true
        } else {
            return false
        }
    }

    /**
     * onSubCategoryItemClick passes on the id and position given by the adapter, while
     * onSubcategoryBackpressed only signals a tap on the back image.
     */
    interface OnSubCategoryItemClick {
        fun onSubCategoryItemClick(categoryId: Int, pos: Int)
        fun onSubcategoryBackpressed()
    }
}
