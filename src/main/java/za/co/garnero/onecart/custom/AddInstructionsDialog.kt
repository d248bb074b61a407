/*
 * Shows a centered dialog as soon as it is constructed, with a text field prefilled from note, and
 * passes the trimmed text to the OnSaveClick callback. The init block configures the window, loads
 * the scale animations and calls show(), and only then attaches the listeners, so callers never
 * call show() themselves. The dialog closes through the close text, a tap on llAddInstruction, a
 * cancel (which plays scalOut and dismisses when it ends) or an outside touch caught by
 * onTouchEvent.
 */
package za.co.garnero.onecart.custom

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.StrictMode
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout

import za.co.garnero.onecart.R
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.ui.BaseActivity

class AddInstructionsDialog(val context: BaseActivity, var note : String,  val onSaveClick: OnSaveClick) : Dialog(context) {
    var scalIn: Animation? = null
    var scalOut: Animation? = null
    /**
     * Placeholder until init inflates the layout; the cancel listener and onTouchEvent animate
     * whatever view is stored here.
     */
    var view: View = View(context)

    init {
        init()
    }
    private fun init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        view = LayoutInflater.from(context).inflate(R.layout.dialog_instructions, null)
        this.setContentView(view)
        this.setCanceledOnTouchOutside(true)
        this.setCancelable(true)


        val metrics = DisplayMetrics()
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics)
        val params = WindowManager.LayoutParams()
        val window1 = window!!.attributes
        params.copyFrom(window1)
        // -2 is WRAP_CONTENT, so the inflated layout decides the dialog's width and height.
        params.width = -2
        params.height = -2

        params.gravity = Gravity.CENTER
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.attributes = params
        // Together with the next flag, touches outside the window reach the activity while the
        // dialog still receives ACTION_OUTSIDE in onTouchEvent.
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        )
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )
        val policy = StrictMode.ThreadPolicy.Builder()
            .permitAll().build()
        StrictMode.setThreadPolicy(policy)
        scalIn = AnimationUtils.loadAnimation(context, R.anim.scale_in_dialog)
        scalOut = AnimationUtils.loadAnimation(context, R.anim.scale_out_dialog)
        show()

        // A cancel plays the shrink animation first, and the listener below dismisses the dialog
        // once it ends.
        setOnCancelListener(DialogInterface.OnCancelListener { view.startAnimation(scalOut) })
        scalOut!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                dismiss()
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        initview()
        findViewById<TfTextView>(R.id.txtClose_instruction).setOnClickListener {

            dismiss()
        }
        findViewById<TfTextView>(R.id.btnSave_instruction).setOnClickListener {

            // Whitespace-only input is refused with a toast and the dialog stays open; otherwise "
            // ring bell " reaches the callback as "ring bell".
            if (findViewById<TfEditText>(R.id.edtInstruction).text.toString().trim().length == 0){
                Functions.showToast(context,"Please add instruction", MDToast.TYPE_INFO)

            }else{
                onSaveClick.onSaveClick(findViewById<TfEditText>(R.id.edtInstruction).text.toString().trim())
                dismiss()
            }

        }
        findViewById<LinearLayout>(R.id.llAddInstruction).setOnClickListener{
            dismiss()
        }
    }

    private fun initview() {
        findViewById<TfEditText>(R.id.edtInstruction).setText(note)
    }



    /**
     * Returns false for every other event, which leaves the dialog's default touch handling in
     * place.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            view.startAnimation(scalOut)
            dismiss()
            return true
        }
        return false
    }


    interface OnSaveClick {
        fun onSaveClick(text: String)
    }
}
