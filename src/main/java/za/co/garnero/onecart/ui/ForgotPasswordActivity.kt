/*
 * Lets a user ask for a password reset by email. The reset button checks connectivity and the
 * address, shows progress, then sends a ForgotPasswordRequest through
 * RetroFitService.serverlessService. The asynchronous callback closes progress and branches on the
 * HTTP status. On 200 it toasts the server message and opens ResetPasswordActivity with the email
 * and that message. On 404 it shows the message taken from the error body, and on 201 it finishes.
 * The other two links open ResetPasswordActivity with empty values or SignUpActivity.
 */
package za.co.garnero.onecart.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import kotlinx.android.synthetic.main.activity_forgot_password.*
import retrofit2.Call
import retrofit2.Callback
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.ForgotPasswordRequest

class ForgotPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        initListeners()
    }

    /**
     * This will handle listeners as well as adding actions.
     */
    private fun initListeners() {
        exitForgotPasswordActivity?.setOnClickListener {
            onBackPressed()
            finish()
        }
        btnResetPassword?.setOnClickListener {
            // Branches are tried in order, so only the first failing check shows a toast: no
            // connection, then empty email, then bad format.
            when {
                !Functions.isConnected(this) -> Functions.showToast(
                    this,
                    getString(R.string.internet_connection),
                    MDToast.TYPE_INFO
                )

                edtResetEmail.text.toString().trim().isEmpty() -> Functions.showToast(
                    this,
                    getString(R.string.please_enter_email),
                    MDToast.TYPE_INFO
                )
                !Functions.emailValidation(edtResetEmail.text.toString().trim()) -> Functions.showToast(
                    this,
                    getString(R.string.please_enter_valid_email),
                    MDToast.TYPE_INFO
                )
                // Connectivity is checked a second time here, so the else branch runs only if
                // isConnected returns true on the first call and false on this one.
                Functions.isConnected(this) -> {
                    // Guards against showing progress or starting a request while the activity is
                    // closing.
                    if (!isFinishing) {
                        showProgress()
                        sendResetPasswordLinkToUserEmail()
                    }
                }
                else -> {
                    Functions.showToast(
                        this,
                        getString(R.string.internet_connection),
                        MDToast.TYPE_INFO
                    )
                }
            }
        }
        txtResetPassword?.setOnClickListener{
            // Opens the reset screen with an empty email and message, unlike the success path,
            // which passes both.
            ResetPasswordActivity.startActivity(this, "","")
        }

        txtRegisterAccountForgotPassword?.setOnClickListener {
            SignUpActivity.launchActivity(this, true)
        }

    }

    private fun sendResetPasswordLinkToUserEmail() {
        val request = ForgotPasswordRequest()
        // Trimmed the same way as in the checks, so the address sent is the one that was
        // validated.
        request.email = edtResetEmail.text.toString().trim()
        RetroFitService.serverlessService.forgotPassword(request)
            .enqueue(object :
                Callback<za.co.garnero.onecart.model.responseModels.MessageStatusResponse> {
                override fun onFailure(call: Call<za.co.garnero.onecart.model.responseModels.MessageStatusResponse>, t: Throwable) {
                    // Progress is closed before logging, so it is never left showing after a
                    // network failure; no toast is shown on this path.
                    closeProgress()
                    t.printStackTrace()
                    Log.e("RESET_PASSWORD", Unit.toString())
                }

                override fun onResponse(
                    call: Call<za.co.garnero.onecart.model.responseModels.MessageStatusResponse>,
                    response: retrofit2.Response<za.co.garnero.onecart.model.responseModels.MessageStatusResponse>
                ) {
                    closeProgress()
                    // Retrofit only parses a body for 2xx codes, so a 404's message is read from
                    // its error body, in the same shape. Any other null body ends in the generic
                    // error toast.
                    val body = response.body() ?: if (response.code() == 404) try {
                        Gson().fromJson(response.errorBody()?.string(), za.co.garnero.onecart.model.responseModels.MessageStatusResponse::class.java)
                    } catch (e: JsonSyntaxException) {
                        null
                    } else null
                    // A null body covers non-2xx codes other than 404 and any 404 whose error body
                    // is missing or fails to parse.
                    if (body != null) {
                        // Codes are compared as strings, so 200 becomes "200"; other 2xx codes
                        // such as 202 also have a parsed body and reach the final else.
                        if (response.code().toString() == "200") {
                            if (response.code().toString() == "200") {
                                Functions.showToast(
                                    this@ForgotPasswordActivity,
                                    response.body()!!.message,
                                    MDToast.TYPE_SUCCESS
                                )
                                val message = response.body()!!.message

                                ResetPasswordActivity.startActivity(
                                    this@ForgotPasswordActivity,
                                    edtResetEmail.text.toString().trim(),
                                    message
                                )
                                // Clearing after the hand-off leaves the field empty if the user
                                // comes back to this screen.
                                edtResetEmail.text.clear()
                            } else {
                                Functions.showToast(
                                    this@ForgotPasswordActivity,
                                    response.body()!!.message,
                                    MDToast.TYPE_SUCCESS
                                )
                            }
                        } else if (response.code().toString() == "404") {
                            // Uses body, which for a 404 was parsed from the error body, and shows
                            // it with a long toast.
                            Functions.showToast(
                                this@ForgotPasswordActivity,
                                body.message,
                                MDToast.TYPE_INFO,
                                MDToast.LENGTH_LONG
                            )
                        } else if (response.code().toString() == "201") {
                            // A 201 closes the screen without a toast.
                            finish()
                        } else {
                            // Falls back to the generic string when the server message is null.
                            Functions.showToast(
                                this@ForgotPasswordActivity,
                                response.body()!!.message
                                    ?: getString(R.string.something_went_wrong),
                                MDToast.TYPE_ERROR
                            )
                        }
                    } else {
                        Functions.showToast(
                            this@ForgotPasswordActivity,
                            getString(R.string.something_went_wrong),
                            MDToast.TYPE_ERROR
                        )
                    }
                }
            })
    }

    companion object {
        /**
         * A null activity launches nothing.
         */
        fun startActivity(activity: BaseActivity?) {
            activity?.let {
                val intent = Intent(it, ForgotPasswordActivity::class.java)
                Functions.fireIntent(it, intent, true)
            }
        }
    }
}
