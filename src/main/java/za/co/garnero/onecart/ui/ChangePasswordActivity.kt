/*
 * Lets a signed-in user change their password from three text fields. The save button checks the
 * fields on the device, builds a ChangePasswordRequest and sends it with the stored session
 * through RetroFitService, and responseCallback handles the reply. Status "200" shows the server
 * message and leaves the screen. Status "201" is treated as an expired session: stored session,
 * cart and address are cleared and the user is sent to sign-in. Other statuses show the server
 * message, and the companion launchActivity opens the screen.
 */
package za.co.garnero.onecart.ui

import android.os.Bundle
import android.util.Log
import kotlinx.android.synthetic.main.activity_change_password.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions.fireIntent
import za.co.garnero.onecart.helper.Functions.hideKeyPad
import za.co.garnero.onecart.helper.Functions.isConnected
import za.co.garnero.onecart.helper.Functions.openAlertDialog
import za.co.garnero.onecart.helper.Functions.showToast
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.ChangePasswordRequest
import za.co.garnero.onecart.model.responseModels.ChangePasswordResponse

class ChangePasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        // Both setup calls come after setContentView because the synthetic view references resolve
        // against the inflated layout.
        initViews()
        actionListner()

        showBackMessage = false
    }

    private fun actionListner() {

        txtBackChangePassword.setOnClickListener {
            onBackPressed()
        }

        // Each field's click listener shows its cursor, highlights only its own card and resets
        // the other two to white, so one card at a time looks selected.
        edtOldPassword.setOnClickListener {
            edtOldPassword.isCursorVisible = true
            cardviewOldPass.setBackgroundResource(R.drawable.btn_personalize_transparent_rectangle)
            cardviewNewtPass.setBackgroundResource(R.drawable.white_rectangle)
            cardviewCnfPass.setBackgroundResource(R.drawable.white_rectangle)
        }

        edtNewPassword.setOnClickListener {
            edtNewPassword.isCursorVisible = true
            cardviewNewtPass.setBackgroundResource(R.drawable.btn_personalize_transparent_rectangle)
            cardviewOldPass.setBackgroundResource(R.drawable.white_rectangle)
            cardviewCnfPass.setBackgroundResource(R.drawable.white_rectangle)
        }

        edtCnfPassword.setOnClickListener {
            edtCnfPassword.isCursorVisible = true
            cardviewCnfPass.setBackgroundResource(R.drawable.btn_personalize_transparent_rectangle)
            cardviewOldPass.setBackgroundResource(R.drawable.white_rectangle)
            cardviewNewtPass.setBackgroundResource(R.drawable.white_rectangle)
        }
    }

    private fun initViews() {

        btnSaveChangePass.setOnClickListener { view ->

            hideKeyPad(this, view)

            // Checks run in a fixed order and stop at the first failure, so only one toast
            // appears: connectivity, then old, new and confirm fields, then the mismatch check.
            if (!isConnected(this)) {
                showToast(
                    this,
                    getString(R.string.internet_connection),
                    MDToast.TYPE_INFO
                )
                return@setOnClickListener
            }

            // Trimming makes a field holding only spaces count as empty, for example "   " becomes
            // "" and shows the toast.
            if (edtOldPassword.text.toString().trim().isEmpty()) {
                showToast(
                    this,
                    getString(R.string.please_enter_old_pass),
                    MDToast.TYPE_INFO
                )
                return@setOnClickListener
            }

            if (edtNewPassword.text.toString().trim().isEmpty()) {
                showToast(
                    this,
                    getString(R.string.please_enter_new_pass),
                    MDToast.TYPE_INFO
                )
                return@setOnClickListener
            }

            if (edtCnfPassword.text.toString().trim().isEmpty()) {
                showToast(
                    this,
                    getString(R.string.please_enter_cnf_pass),
                    MDToast.TYPE_INFO
                )
                return@setOnClickListener
            }

            // Both values are trimmed before comparing, so "abc " and "abc" are accepted as a
            // match.
            if (edtNewPassword.text.toString().trim() != edtCnfPassword.text.toString().trim()) {
                showToast(
                    this,
                    getString(R.string.confirm_password_mismatch),
                    MDToast.TYPE_INFO
                )
                return@setOnClickListener
            }


            // The request carries the trimmed values, including both the new and confirmed
            // password.
            val reqModel = ChangePasswordRequest()
            reqModel.oldpassword = edtOldPassword.text.toString().trim()
            reqModel.password = edtNewPassword.text.toString().trim()
            reqModel.confirmpassword = edtCnfPassword.text.toString().trim()


            // enqueue returns at once, and the reply arrives later in responseCallback, so nothing
            // after this line waits for the server.
            val responeC = RetroFitService.service.changePassword(
                PrefUtils.getSESSION(this), reqModel
            )
            responeC.enqueue(responseCallback)
        }
    }

    /**
     * A single callback object is created with the activity and reused for every save tap.
     */
    val responseCallback: Callback<ChangePasswordResponse?> =
        object : Callback<ChangePasswordResponse?> {
            override fun onResponse(
                call: Call<ChangePasswordResponse?>,
                response: Response<ChangePasswordResponse?>
            ) {
                closeProgress()
                    // Retrofit leaves body() null for unsuccessful HTTP responses, so those end in
                    // the generic error toast.
                    if (response.body() != null) {
                        if (response.body()?.status != null) {
                            // Status is compared as a string, so a status of "200" succeeds but
                            // any other text falls to the later branches.
                            if (response.body()?.status.equals("200")) {
                                showToast(this@ChangePasswordActivity, response.body()!!.message, MDToast.TYPE_SUCCESS)
                                onBackPressed()
                            } else if (response.body()?.status.equals("201")) {
                                showToast(
                                    this@ChangePasswordActivity,
                                    getString(R.string.session_time_out),
                                    MDToast.TYPE_ERROR
                                )
                                // For "201", the session flag, cart data and saved address are
                                // cleared before sign-in is opened with the "change_password" tag.
                                // finish then removes this screen so Back does not return to it.
                                PrefUtils.setSessionValid(this@ChangePasswordActivity, false)
                                SharedPrefManager.setCartData(this@ChangePasswordActivity, null)
                                PrefUtils.setADDRESS(this@ChangePasswordActivity, "")
                                SignInActivity.launchActivity(
                                    this@ChangePasswordActivity, "change_password", false
                                )
                                finish()
                            } else {
                                showToast(
                                    this@ChangePasswordActivity,
                                    response.body()!!.message,
                                    MDToast.TYPE_ERROR
                                )
                            }
                        } else {
                            // A body without a status opens the alert dialog, but only while the
                            // activity is not already finishing.
                            if (!isFinishing) openAlertDialog(this@ChangePasswordActivity)
                        }
                    } else {
                        showToast(
                            this@ChangePasswordActivity,
                            getString(R.string.something_went_wrong),
                            MDToast.TYPE_ERROR
                        )
                    }
            }

            override fun onFailure(call: Call<ChangePasswordResponse?>, t: Throwable) {
                // A network or parsing failure only closes the progress indicator and logs, with
                // no toast for the user.
                closeProgress()
                Log.e("changePassword", "" + t.printStackTrace())
            }
        }

    companion object {
        fun launchActivity(
            fromCntxt: BaseActivity?
        ) {
            // A null caller opens nothing, and otherwise the screen opens animated with isNew set
            // to false.
            if (fromCntxt != null) {
                fireIntent(
                    fromCntxt, ChangePasswordActivity::class.java,
                    animate = true, isNew = false
                )
            }
        }
    }
}
