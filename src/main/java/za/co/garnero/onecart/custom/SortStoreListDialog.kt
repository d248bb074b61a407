/*
 * Builds and shows, from its own constructor, a centered, borderless popup that offers four sort
 * orders and reports the chosen one to the caller's OnItemClickSort. The private init runs once
 * from the init block. It inflates the layout, makes the window wrap its content, loads the scale
 * animations and calls show(), and only after that attaches the listeners, so callers never call
 * show() themselves. Every option, the close text and the outer container dismiss at once.
 * Cancelling or an outside touch starts the scale-out animation instead.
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

import za.co.garnero.onecart.R
import za.co.garnero.onecart.ui.BaseActivity

class SortStoreListDialog(
    val context: BaseActivity,
    val onItemClickSort: OnItemClickSort
) : Dialog(context) {

    /**
     * Starts as an empty placeholder so it is never null; init replaces it with the inflated
     * layout, which is the view the scale-out animation runs on.
     */
    var view = View(context)
    var scalIn: Animation? = null
    /**
     * scalOut is the only animation started anywhere in this class.
     */
    var scalOut: Animation? = null

    init {
        init()
    }

    private fun init() {

        // Must come before setContentView, because Android only accepts window feature requests
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        view = LayoutInflater.from(context)
            .inflate(R.layout.dialog_sort_list, null)
        setContentView(view)
        // Lets back presses and outside touches cancel the dialog, which fires the cancel listener
        // set below.
        setCanceledOnTouchOutside(true)
        setCancelable(true)

        val displaymetrics = DisplayMetrics()
        context.windowManager.defaultDisplay
            .getMetrics(displaymetrics)
        val screenWidth = displaymetrics.widthPixels
        val lp = LayoutParams()

        // Copies the current attributes first, so only width, height and gravity change and every
        // other window setting keeps its value.
        lp.copyFrom(window!!.attributes)
        lp.width = LayoutParams.WRAP_CONTENT
        lp.height = LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.attributes = lp
        // Not touch modal: touches outside the window pass to the windows behind it instead of
        // being swallowed by the dialog.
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

        // Shown from the constructor, so creating the dialog is enough to display it.
        show()

        setOnCancelListener {
            //its use on dismiss time
            view.startAnimation(scalOut)
        }

        // Whenever scale-out finishes, the dialog is dismissed, so starting scalOut is how
        // cancelling closes the dialog after the shrink plays.
        scalOut!!.setAnimationListener(object : AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                dismiss()
            }
        })

        // Each option sends a fixed code with the field it sorts on, Price for 1 and 2 and Name
        // for 3 and 4. It then dismisses at once, without the scale-out animation.
        findViewById<LinearLayout>(R.id.llPriceL2H_sort).setOnClickListener {
            /*(1-Price low to high,2-Price high to low,3-Name A to Z,4-Name Z to A)*/
            onItemClickSort.onItemClickSort(1,"Price")
            dismiss()
        }
        findViewById<LinearLayout>(R.id.llPriceH2L_sort).setOnClickListener {
            onItemClickSort.onItemClickSort(2,"Price")
            dismiss()
        }
        findViewById<LinearLayout>(R.id.llNameA2Z_sort).setOnClickListener {
            onItemClickSort.onItemClickSort(3,"Name")
            dismiss()
        }
        findViewById<LinearLayout>(R.id.llNameZ2A_sort).setOnClickListener {
            onItemClickSort.onItemClickSort(4,"Name")
            dismiss()
        }
        findViewById<TfTextView>(R.id.txtClose_sortstore).setOnClickListener {
            dismiss()
        }
        // A tap on the outer container also closes the dialog, and no sort choice is reported.
        findViewById<LinearLayout>(R.id.llSortStoreList).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Receives ACTION_OUTSIDE only because FLAG_WATCH_OUTSIDE_TOUCH is set in init. It starts
     * scale-out, calls dismiss straight after and returns true to mark the event handled; every
     * other action returns false.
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
     * Implemented by the caller. pos is one of the four codes 1 to 4, and item is "Price" or
     * "Name" to match.
     */
    interface OnItemClickSort {
        /*pos : (1-Price low to high,2-Price high to low,3-Name A to Z,4-Name Z to A)*/
        fun onItemClickSort(pos:Int,item:String)
    }
}
