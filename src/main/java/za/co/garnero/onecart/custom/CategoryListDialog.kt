/*
 * Shows a centred, cancellable list of store categories and reports the tapped category's id and
 * position to the caller. Construction runs init, which inflates the layout, sets the window size
 * and flags, shows the dialog and then attaches an adapter over categoryList. The adapter's click
 * callback dismisses the dialog before forwarding to OnCategoryItemClick. The cancel text, the
 * llCategory layout and touches outside the window all close the dialog without a selection.
 */
package za.co.garnero.onecart.custom

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.StrictMode
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.CategoryListDialogAdapter
import za.co.garnero.onecart.model.responseModels.StoreCategory
import za.co.garnero.onecart.ui.BaseActivity

/**
 * categoryList is handed to the adapter as given, so an empty list shows an empty dialog.
 */
class CategoryListDialog(
    val activity: BaseActivity, val categoryList: List<StoreCategory>,
    val onCategoryItemClick: OnCategoryItemClick
) : Dialog(activity) {
    var scalIn: Animation? = null
    var scalOut: Animation? = null
    var view: View = View(activity)

    init {
        init()
    }

    @Suppress("DEPRECATION")
    private fun init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        view = LayoutInflater.from(activity).inflate(R.layout.dialog_category_list, null)
        setContentView(view)

        // Unlike the cancel-reason dialog, outside taps and back presses cancel this one, which
        // goes through the cancel listener set below.
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        val displaymetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displaymetrics)
        val screenWidth = displaymetrics.widthPixels

        val wmlp = WindowManager.LayoutParams()
        wmlp.copyFrom(window!!.attributes)
        wmlp.width = ViewGroup.LayoutParams.WRAP_CONTENT
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        wmlp.gravity = Gravity.CENTER
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.attributes = wmlp
        // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it, and
        // FLAG_WATCH_OUTSIDE_TOUCH delivers them here as ACTION_OUTSIDE events for onTouchEvent.
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )
        val perm = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(perm)
        show()

        scalIn = AnimationUtils.loadAnimation(activity, R.anim.scale_in_dialog)
        scalOut = AnimationUtils.loadAnimation(activity, R.anim.scale_out_dialog)
        show()

        // Cancelling starts the exit animation, and the animation listener below dismisses the
        // dialog once it ends.
        setOnCancelListener { view.startAnimation(scalOut) }

        scalOut!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                dismiss()
            }
        })
        findViewById<RecyclerView>(R.id.rvCategoryList).setLayoutManager(LinearLayoutManager(activity))
        findViewById<RecyclerView>(R.id.rvCategoryList).setAdapter(CategoryListDialogAdapter(activity,
            categoryList, object : CategoryListDialogAdapter.OnCategoryItemClick {
                // The dialog closes first, then the caller receives the id and position exactly as
                // the adapter reported them.
                override fun onCategoryItemClick(categoryId: Int, pos: Int) {
                    dismiss()
                    onCategoryItemClick.onCategoryItemClick(categoryId, pos)
                }
            }))
        findViewById<TfTextView>(R.id.txtCancle_category).setOnClickListener { dismiss() }
        // Tapping the llCategory container also closes the dialog with no category chosen.
        findViewById<LinearLayout>(R.id.llCategory).setOnClickListener {
            dismiss()
        }
    }

    // A touch outside the dialog plays the exit animation and closes it
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = if (event.action == MotionEvent.ACTION_OUTSIDE) {
        view.startAnimation(scalOut)
        dismiss()
        // Returning true consumes the outside touch; any other event returns false, and the base
        // Dialog handling is not called because super is never invoked.
        true
    } else false

    /**
     * Implemented by the caller; it receives the category id and the adapter position of the
     * tapped row.
     */
    interface OnCategoryItemClick {
        fun onCategoryItemClick(categoryId: Int, pos: Int)
    }
}
