package za.co.garnero.onecart.ui.dynamicCharity

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.responseModels.sanity.SanityCharityResponseModel
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * Builds and shows itself from its constructor, so a caller only creates it; the listener gets the
 * chosen charity id and amount, with id 0 and amount 0.0 meaning the user gave nothing.
 */
class DynamicCharityDialog(val activity: BaseActivity, private val clickListener: ClickListener) : Dialog(activity) {

    interface ClickListener {
        fun onOptionClicked(charityID: Int, charityAmount: Double)
    }

    /**
     * Stays a blank placeholder until configureMainView swaps in the inflated layout; the cancel
     * animation runs on this view.
     */
    var view: View = View(activity)
    private var charityDetails: SanityCharityResponseModel? = null
    /**
     * Stays 0.0 until an amount is tapped; the donate button uses 0.0 to mean nothing is selected
     * yet.
     */
    private var charityAmount: Double = 0.0
    private var charityID: Int = 0
    private var scaleOut: Animation? = null

    /**
     * The request is only queued here, and its result comes back later through the callback, by
     * which time configureDialog has set the layout that refreshViewContents looks up.
     */
    init { getRemoteSanityDetails(); configureDialog() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on the first show(), which configureDialog calls during construction, so the window
        // flags are set then.
        configureFlags()
    }

    // Touches outside the dialog are not handled
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // ACTION_OUTSIDE only arrives because configureFlags sets FLAG_WATCH_OUTSIDE_TOUCH.
        when (event.action) { MotionEvent.ACTION_OUTSIDE -> return false }
        return super.onTouchEvent(event)
    }

    /**
     * configureMainView must come first: requestWindowFeature has to precede setContentView, and
     * the later steps find views in the inflated layout.
     */
    private fun configureDialog() {
        configureMainView()
        applyStyling()
        configureThreadPolicy()
        configureAnimations()
        configureClickListeners()
        show()
    }

    private fun configureFlags() {
        window?.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
        // With the not-touch-modal flag cleared, touches outside the dialog are not passed to the
        // windows behind it.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
    }

    private fun refreshViewContents() {
        // Only the first charity in the result is shown; this local hides the field of the same
        // name.
        val charityDetails = charityDetails?.result?.firstOrNull()
        // Falls back to 0, the same id the no-donation path reports.
        charityID = charityDetails?.id ?: 0
        charityDetails?.imageURL?.url?.let {
            findViewById<SimpleDraweeView>(R.id.charityLogoImageView).hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
            findViewById<SimpleDraweeView>(R.id.charityLogoImageView).setImageURI(it)
        }
        findViewById<TextView>(R.id.charityDescriptionTextView).text = getCharityDescription()
        charityDetails?.themeColor?.let {
            (findViewById<TextView>(R.id.txtDonate).background.mutate() as GradientDrawable).setStroke(1, Color.parseColor(it.toHexColorFormat()))
            findViewById<TextView>(R.id.txtDonate).setTextColor(Color.parseColor(it.toHexColorFormat()))
        }
        configureAmountsAdapter()
    }

    /**
     * Adds the leading hash that Color.parseColor needs, for example "FF5722" becomes "#FF5722",
     * while "#FF5722" is left as it is.
     */
    private fun String.toHexColorFormat(): String {
        return  if (!this.startsWith("#", true)){ "#$this" }else{ this }
    }

    private fun configureMainView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        view = LayoutInflater.from(activity).inflate(R.layout.dialog_dynamic_charity, null)
        setContentView(view)
        // Touching outside does not close the dialog, but the back key cancels it, which starts
        // the scale-out animation set in configureClickListeners.
        setCanceledOnTouchOutside(false)
        setCancelable(true)
    }

    private fun applyStyling() {
        val layoutParams = WindowManager.LayoutParams()
        // Starts from the window's current attributes so that only size and gravity change.
        layoutParams.copyFrom(this.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.gravity = Gravity.CENTER
        // A transparent window background lets the layout's own shape and corners show.
        this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.window!!.attributes = layoutParams
    }

    private fun configureThreadPolicy() {
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
    }

    private fun configureAnimations() {
        scaleOut = AnimationUtils.loadAnimation(activity, R.anim.scale_out_dialog)
        scaleOut!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            // Dismissal waits for the animation to end, so a cancel plays the scale-out first.
            override fun onAnimationEnd(animation: Animation?) { this@DynamicCharityDialog.dismiss() }
            override fun onAnimationRepeat(animation: Animation?) {}
        })
    }

    private fun configureClickListeners() {
        setOnCancelListener { view.startAnimation(scaleOut) }
        findViewById<TextView>(R.id.txtDonate).setOnClickListener {
            // A negative amount matches neither branch, so the tap does nothing.
            if (charityAmount == 0.0){
                Functions.showToast(activity, "Please select the amount to donate", MDToast.TYPE_INFO)
            } else if (charityAmount > 0.0){
                clickListener.onOptionClicked(charityID, charityAmount)
                dismiss()
            }
        }
        findViewById<TextView>(R.id.txtNoDonation).setOnClickListener {
            // The no-donation path resets both values, so the listener always gets id 0 and amount
            // 0.0 here.
            charityAmount = 0.0
            charityID = 0
            clickListener.onOptionClicked(charityID, charityAmount)
            dismiss()
        }
    }

    private fun configureAmountsAdapter() {
        // An empty string is passed to the adapter when the charity has no theme colour.
        val themeColor = charityDetails?.result?.firstOrNull()?.themeColor ?: ""
        // With no amounts, no adapter is attached and the list stays empty;
        // updateDonateViewAppearance is only reached from an adapter click, so its cast has an
        // adapter to work on.
        charityDetails?.result?.firstOrNull()?.amounts?.let {
            CharityAmountAdapter(activity, themeColor, it, object : CharityAmountAdapter.OnClick {
                override fun onClick(donationAmount: Double) {
                    charityAmount = donationAmount
                    updateDonateViewAppearance()
                    // Rebinds every row so the adapter can redraw which amount is selected.
                    findViewById<RecyclerView>(R.id.charityAmountRecyclerView).adapter?.notifyDataSetChanged()
                }
            }).also { adapter ->
                findViewById<RecyclerView>(R.id.charityAmountRecyclerView).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                findViewById<RecyclerView>(R.id.charityAmountRecyclerView).adapter = adapter
            }
        }
    }

    private fun updateDonateViewAppearance() {
        val adapter = findViewById<RecyclerView>(R.id.charityAmountRecyclerView).adapter as CharityAmountAdapter
        // A non-null selectedPosition counts as an amount being chosen.
        val anyAmountSelected = adapter.selectedPosition != null
        charityDetails?.result?.firstOrNull()?.themeColor?.let {
            val themeColor = Color.parseColor(it.toHexColorFormat())
            // A colour of 0 is fully transparent, so with a selection the button is filled with
            // the theme colour and has white text; without one it is clear with text in the theme
            // colour.
            val backgroundColor = if (anyAmountSelected) themeColor else 0
            val textColor = if (anyAmountSelected) Color.WHITE else themeColor
            (findViewById<TextView>(R.id.txtDonate).background.mutate() as GradientDrawable).setColor(backgroundColor)
            findViewById<TextView>(R.id.txtDonate).setTextColor(textColor)
        }
    }

    private fun getRemoteSanityDetails() {
        // Asks for active charity documents and follows the references for amounts, their images
        // and messages, renaming fields to match SanityCharityResponseModel.
        val query = "*[_type == 'charity' && isActive == true] { id, title, isActive, themeColor, \"imageURL\": imageURL.asset->{url}, \"amounts\": charityAmounts[]->{amount, description, \"imageURL\": imageURL.asset->{url}, \"selectedImageURL\": selectedImageURL.asset->url}, \"messages\": charityMessages[]->{body}}"

        val call = RetroFitService.sanityService.getCharityDetails(query)

        call.enqueue(object : Callback<SanityCharityResponseModel> {
            override fun onFailure(call: Call<SanityCharityResponseModel?>, t: Throwable) {
                t.printStackTrace()
                Log.e("Charity Data", "" + Unit)
                handleResponseFailure()
            }

            override fun onResponse(call: Call<SanityCharityResponseModel?>, response: Response<SanityCharityResponseModel?>) {
                if (response.body() != null) {
                    // Status codes are compared as strings; 200 means success and 201 is treated
                    // as an expired session.
                    if (response.code().toString() == "200") {
                        charityDetails = response.body()
                        val charityDetails = response.body()?.result?.firstOrNull()
                        // A successful reply with an empty result list is handled like a network
                        // failure.
                        if (charityDetails != null) {
                            refreshViewContents()
                        } else {
                            handleResponseFailure()
                        }
                    } else {
                        if (response.code().toString() == "201") {
                            // On session expiry the session flag, cart and address are cleared,
                            // sign-in opens with "CartPage", and the host activity closes.
                            showToast(activity.getString(R.string.session_time_out))
                            PrefUtils.setSessionValid(activity, false)
                            SharedPrefManager.setCartData(activity, null)
                            PrefUtils.setADDRESS(activity, "")
                            SignInActivity.launchActivity(activity, "CartPage")
                            activity.finish()
                        } else {
                            showToast(response.message())
                        }
                    }
                } else {
                    // A missing body shows only a toast, and the dialog stays open without charity
                    // content.
                    showToast(response.message())
                }
            }
        })
    }

    private fun handleResponseFailure() {
        // This dialog closes at once, and a non-cancellable alert takes its place, so OK is the
        // only way out.
        this@DynamicCharityDialog.dismiss()
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("An error occurred")
        builder.setMessage("Sorry but the wheels came off on our side. \nPlease try again later")
            .setCancelable(false)
            .setPositiveButton("OK") { dialog, id ->
                dialog!!.dismiss()
                charityAmount = 0.0
                // This path only runs when refreshViewContents never ran, so charityID is still 0
                // and the listener gets the no-donation pair.
                clickListener.onOptionClicked(charityID, charityAmount)
            }
        val alert = builder.create()
        alert.setCanceledOnTouchOutside(false)
        alert.setCancelable(false)
        alert.show()
    }

    private fun showToast(message: String) { Functions.showToast(activity, message, MDToast.TYPE_ERROR) }

    /**
     * Joins the message bodies with a blank line between them, for example bodies "A" and "B" give
     * "A\n\nB\n\n", which trims to "A\n\nB"; with no messages the result is empty.
     */
    private fun getCharityDescription(): String {
        var sectionDescription = ""
        charityDetails?.result?.firstOrNull()?.messages?.forEach {
            sectionDescription += "${it.body}\n\n"
        }
        return sectionDescription.trim()
    }
}
