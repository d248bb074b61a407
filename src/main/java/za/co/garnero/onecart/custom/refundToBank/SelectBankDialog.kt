/*
 * Shows a centred list of banks fetched from the server, passes the one the user taps back to the
 * caller through SelectedBankListener, and then closes. The constructor runs init(), which
 * configures and shows the window, builds the adapter with this dialog as its click target, wires
 * the close paths and then starts the request. The adapter is attached to the RecyclerView only
 * once a non-empty list arrives. A "201" status is treated as an expired session and sends the
 * user to sign-in.
 */
package za.co.garnero.onecart.custom.refundToBank

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.StrictMode
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.refundToBank.SelectBankAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.responseModels.refundToBank.Bank
import za.co.garnero.onecart.model.responseModels.refundToBank.BanksResponse
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

class SelectBankDialog(
    val context: BaseActivity,
    val selectedBankListener: SelectedBankListener
) : Dialog(context),
    SelectBankAdapter.SelectedBankListener {

    /**
     * Placeholder until init() inflates the bank-selection layout; the close animations run on
     * this view.
     */
    var view: View = View(context)
    /**
     * Replaced wholesale by the list from a successful response.
     */
    private var banksList: MutableList<Bank> = emptyList<Bank>().toMutableList()
    /**
     * Null until initViews() runs, which is why later calls use ?.
     */
    private var banksAdapter: SelectBankAdapter? = null
    var scalIn: Animation? = null
    var scalOut: Animation? = null

    init {
        init()
    }

    /**
     * Order matters: initListeners() dereferences scalOut with !!, so the animations must be
     * loaded first, and getBanks() needs the adapter that initViews() creates.
     */
    private fun init() {

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        view = LayoutInflater.from(context).inflate(R.layout.dialog_select_bank, null)
        setContentView(view)
        setCanceledOnTouchOutside(true)
        setCancelable(true)

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(window!!.attributes)
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.gravity = Gravity.CENTER
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.attributes = layoutParams
        // Together these flags make touches outside the window reach onTouchEvent as
        // ACTION_OUTSIDE.
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
        window!!.setFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )

        val policy: StrictMode.ThreadPolicy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        scalIn = AnimationUtils.loadAnimation(context, R.anim.scale_in_dialog)
        scalOut = AnimationUtils.loadAnimation(context, R.anim.scale_out_dialog)
        show()

        initViews()
        initListeners()
        getBanks()
    }

    private fun initListeners() {
        // On cancel, for example with the back key, the scale-out animation plays, and its end
        // listener below performs the dismiss.
        setOnCancelListener { view.startAnimation(scalOut) }
        scalOut!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                dismiss()
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        // The close button dismisses straight away, without the animation.
        findViewById<TfTextView>(R.id.txtCloseBanksDialog).setOnClickListener {
            dismiss()
        }
    }

    private fun initViews() {
        // Registers this dialog as the adapter's click target before the adapter has any data.
        banksAdapter = SelectBankAdapter(context).also {
            it.setOnclickListeners(this)
        }
        // The layout manager is set now, but the adapter is set only after a successful response.
        findViewById<RecyclerView>(R.id.rvBanksList).layoutManager = LinearLayoutManager(context)
    }

    private fun getBanks() {
        // When offline, only an info toast appears and no request is made, so the list stays
        // empty.
        if (Functions.isConnected(context)) {
            if (!context.isFinishing) {
                context.showProgress()
            }
            RetroFitService.service.getBanks(PrefUtils.getSESSION(context))
                .enqueue(object : Callback<BanksResponse?> {
                    override fun onResponse(call: Call<BanksResponse?>, response: Response<BanksResponse?>) {
                        context.closeProgress()
                        // Branches: a null body shows a generic error toast, and a null status
                        // opens an alert if the activity is alive. Status "200" with banks shows
                        // the list, status "201" resets the session, and anything else shows the
                        // server message. For example, "200" with an empty list is not "201", so
                        // it falls through to the message toast.
                        if (response.body() != null) {
                            if (response.body()?.status != null) {
                                if (response.body()?.status == "200" && response.body()?.banks!!.isNotEmpty()) {
                                    // The response's list becomes banksList and is handed to the
                                    // adapter before the adapter is attached.
                                    banksList = response.body()!!.banks as MutableList<Bank>
                                    banksAdapter?.setBanksList(banksList)
                                    findViewById<RecyclerView>(R.id.rvBanksList).adapter = banksAdapter
                                } else {
                                    // Expired session: marks the session invalid, clears the cart
                                    // and saved address, opens sign-in and finishes the host
                                    // activity.
                                    if (response.body()?.status == "201") {
                                        val error = context.resources.getString(R.string.session_time_out)
                                        Functions.showToast(context, error, MDToast.TYPE_ERROR)
                                        PrefUtils.setSessionValid(context, false)
                                        SharedPrefManager.setCartData(context, null)
                                        PrefUtils.setADDRESS(context, "")
                                        SignInActivity.launchActivity(context, "", false)
                                        context.finish()
                                    } else {
                                        Functions.showToast(context, response.body()!!.message, MDToast.TYPE_ERROR)
                                    }
                                }
                            } else if (!context.isFinishing) Functions.openAlertDialog(context)
                        } else {
                            val error = context.getString(R.string.something_went_wrong)
                            Functions.showToast(context, error, MDToast.TYPE_ERROR)
                        }
                    }

                    // On failure, the progress indicator closes and the error is only logged, so
                    // the user gets no message.
                    override fun onFailure(call: Call<BanksResponse?>, t: Throwable) {
                        context.closeProgress()
                        t.printStackTrace()
                        Log.e("getBanksAPI", "" + Unit)
                    }
                })
            context.closeProgress()
        } else {
            Functions.showToast(
                context, context.getString(
                    R.string.internet_connection
                ), MDToast.TYPE_INFO
            )
        }
    }

    /**
     * ACTION_OUTSIDE arrives because of WATCH_OUTSIDE_TOUCH and is consumed here. Every other
     * event returns false instead of going through Dialog's own handling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            view.startAnimation(scalOut)
            dismiss()
            return true
        }
        return false
    }

    /**
     * Called by the adapter when a bank row is tapped. The choice reaches the caller before the
     * dialog closes.
     */
    override fun onClick(bank: Bank) {
        selectedBankListener.onClick(bank)
        dismiss()
    }

    /**
     * Implemented by the caller to receive the bank the user chose.
     */
    interface SelectedBankListener {
        fun onClick(bank: Bank)
    }
}
