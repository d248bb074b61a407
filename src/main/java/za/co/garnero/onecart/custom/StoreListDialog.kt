/*
 * Builds and shows, from its constructor, a centered, borderless popup that lists the given stores
 * and reports the tapped one to the caller's OnClick. The private init runs once from the init
 * block. It inflates the layout, makes the window wrap its content, loads the scale animations and
 * calls show(). It then attaches the close listeners and a RecyclerView whose StoreListAdapter is
 * given homeStoreList. The adapter's click is wrapped so the dialog dismisses before the caller's
 * callback runs. The close text and the outer container dismiss at once; cancelling or an outside
 * touch starts the scale-out animation.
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

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.StoreListAdapter
import za.co.garnero.onecart.model.responseModels.StoreServerless
import za.co.garnero.onecart.ui.BaseActivity

class StoreListDialog (
    val context: BaseActivity,
    val homeStoreList: List<StoreServerless>,
    val onClick: OnClick
) : Dialog(context) {

    /**
     * Starts as an empty placeholder so it is never null; init swaps in the inflated layout, which
     * the scale-out animation is started on.
     */
    var view = View(context)

    var scalIn: Animation? = null
    var scalOut: Animation? = null

    init {
        init()
    }

    private fun init() {

        // Must come before setContentView, because window features can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        view = LayoutInflater.from(context).inflate(R.layout.dialog_store_list, null)
        setContentView(view)
        setCanceledOnTouchOutside(true)
        setCancelable(true)

        val displaymetrics = DisplayMetrics()
        context.windowManager.defaultDisplay
                .getMetrics(displaymetrics)
        val screenWidth = displaymetrics.widthPixels
        val lp = LayoutParams()

        // Copies the current attributes first, so only width, height and gravity are overridden.
        lp.copyFrom(window!!.attributes)
        lp.width = LayoutParams.WRAP_CONTENT
        lp.height = LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.attributes = lp
        // Not touch modal: touches outside the window reach whatever lies behind it instead of
        // being blocked by the dialog.
        window!!.setFlags(
                LayoutParams.FLAG_NOT_TOUCH_MODAL,
                LayoutParams.FLAG_NOT_TOUCH_MODAL
        )

        // lets onTouchEvent receive touches outside the dialog
        window!!.setFlags(
                LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )
        val policy = StrictMode.ThreadPolicy.Builder().permitAll()
                .build()
        StrictMode.setThreadPolicy(policy)

        scalIn = AnimationUtils.loadAnimation(context, R.anim.scale_in_dialog)
        scalOut = AnimationUtils.loadAnimation(context, R.anim.scale_out_dialog)

        // Shown here, so the constructor alone displays the dialog.
        show()

        setOnCancelListener {
            //its use on dismiss time
            view.startAnimation(scalOut)
        }

        // The end of scale-out always dismisses, which is how cancelling closes the dialog once
        // the shrink has played.
        scalOut!!.setAnimationListener(object : AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                dismiss()
            }
        })

        findViewById<TfTextView>(R.id.txtClose_StoreList).setOnClickListener {
            dismiss()
        }

        // LinearLayoutManager lays the rows out in a single vertical list by default.
        findViewById<RecyclerView>(R.id.rvStoreList).layoutManager = LinearLayoutManager(context)
        // The wrapper dismisses first and then forwards the tapped store, so the caller's handler
        // runs with the dialog already closing.
        findViewById<RecyclerView>(R.id.rvStoreList).adapter = StoreListAdapter(context, homeStoreList,object :StoreListAdapter.OnClick{
            override fun onClick(storeServerless: StoreServerless) {
                dismiss()
                onClick.onClick(storeServerless)
            }
        })
        actionListner()
    }

    /**
     * A tap on the outer container closes the dialog without reporting any store.
     */
    private fun actionListner() {
        findViewById<LinearLayout>(R.id.llStoreList).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Gets ACTION_OUTSIDE only because init sets FLAG_WATCH_OUTSIDE_TOUCH. It starts scale-out,
     * dismisses right away and returns true; any other action returns false and is left unhandled
     * here.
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
     * Implemented by the caller to receive the store chosen in the list.
     */
    interface OnClick{
        fun onClick(storeServerless: StoreServerless)
    }
}
