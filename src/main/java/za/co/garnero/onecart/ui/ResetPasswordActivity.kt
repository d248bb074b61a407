/*
 * Lets a user set a new password with a verification code, prefilled from the email and
 * description passed in by startActivity. onCreate reads those two extras, fills the matching
 * views and then attaches the click listeners. The reset button runs its field checks in a fixed
 * order, and only when all of them pass does it show progress and call verifyOTP. verifyOTP sends
 * the trimmed field values as a ResetPasswordRequest and closes progress in both callbacks. The
 * response code then decides whether the user goes to sign-in, sees the server message, leaves the
 * screen or gets an error toast.
 */
package za.co.garnero.onecart.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.ResetPasswordRequest
import za.co.garnero.onecart.model.responseModels.MessageStatusResponse

class ResetPasswordActivity : BaseActivity() {
    /**
     * Both fields default to empty, so a missing extra leaves the email field and the description
     * text as the layout defines them; they are read only in onCreate.
     */
    private var userEmail = ""
    private var resetPasswordDescription = ""


    private fun initListeners() {
        // Each view is looked up as nullable, so a layout without this view skips its listener
        // instead of throwing.
        val exitResetPasswordActivity: ImageView? = findViewById(R.id.exitResetPasswordActivity)
        if (exitResetPasswordActivity != null) {
            exitResetPasswordActivity.setOnClickListener {
                onBackPressed()
                finish()
            }
        }

        val btnResetPassword: Button? = findViewById(R.id.btnResetPassword)
        if (btnResetPassword != null) {
            btnResetPassword.setOnClickListener {
                // Connectivity is checked first, then email, code, new password, confirmation and
                // their match, and the first failure picks the toast. For example, with an email
                // typed but a blank code, the user sees please_enter_verification_code and no
                // request is sent.
                if (!Functions.isConnected(this)) {
                    Functions.showToast(
                        this,
                        getString(R.string.internet_connection),
                        MDToast.TYPE_INFO
                    )
                } else if (findViewById<EditText>(R.id.edtResetEmail).text.toString().trim().isNotEmpty()) {
                    if (findViewById<EditText>(R.id.edtVerificationCode).text.toString().trim().isNotEmpty()) {
                        if (findViewById<EditText>(R.id.edtNewPassword).text.toString()
                                .trim().isNotEmpty()
                        ) {
                            if (findViewById<EditText>(R.id.edtConfirmNewPassword).text.toString()
                                    .trim().isNotEmpty()
                            ) {
                                // Both sides are trimmed before comparing, so "abc " matches
                                // "abc"; verifyOTP sends the same trimmed password.
                                if (findViewById<EditText>(R.id.edtNewPassword).text.toString()
                                        .trim() == findViewById<EditText>(R.id.edtConfirmNewPassword).text.toString()
                                        .trim()
                                ) {
                                    if (Functions.isConnected(this)) {
                                        // Once the activity is finishing, no progress indicator is
                                        // shown and no request is started.
                                        if (isFinishing) return@setOnClickListener
                                        showProgress()
                                        verifyOTP()
                                    } else {
                                        Functions.showToast(
                                            this@ResetPasswordActivity,
                                            getString(R.string.internet_connection),
                                            MDToast.TYPE_INFO
                                        )
                                    }
                                } else {
                                    Functions.showToast(
                                        this,
                                        getString(R.string.confirm_password_mismatch),
                                        MDToast.TYPE_INFO
                                    )
                                }
                            } else {
                                Functions.showToast(
                                    this,
                                    getString(R.string.please_enter_cnf_pass),
                                    MDToast.TYPE_INFO
                                )
                            }
                        } else {
                            Functions.showToast(
                                this,
                                getString(R.string.please_enter_pass),
                                MDToast.TYPE_INFO
                            )
                        }
                    } else {
                        Functions.showToast(
                            this,
                            getString(R.string.please_enter_verification_code),
                            MDToast.TYPE_INFO
                        )
                    }
                } else {
                    Functions.showToast(
                        this,
                        getString(R.string.please_enter_email),
                        MDToast.TYPE_INFO
                    )
                }
            }
        }
    }


    /**
     * Reads the three fields again at call time instead of taking values from the listener, so it
     * sends whatever the views hold now. Callers show progress before calling it, because both
     * callbacks close progress.
     */
    private fun verifyOTP() {
        val resetPasswordRequest = ResetPasswordRequest()
        resetPasswordRequest.email = findViewById<EditText>(R.id.edtResetEmail).text.trim().toString()
        resetPasswordRequest.otp = findViewById<EditText>(R.id.edtVerificationCode).text.trim().toString()
        resetPasswordRequest.password = findViewById<EditText>(R.id.edtNewPassword).text.trim().toString()
        RetroFitService.serverlessService
            .verifyOTP(resetPasswordRequest).enqueue(object :
                Callback<MessageStatusResponse?> {
                // Transport errors, such as no route or a timeout, are only logged here, so the
                // user gets no toast beyond the spinner closing.
                override fun onFailure(call: Call<MessageStatusResponse?>, t: Throwable) {
                    closeProgress()
                    t.printStackTrace()
                    Log.e("RESET_PASSWORD", "" + t.toString())
                }

                override fun onResponse(
                    call: Call<MessageStatusResponse?>,
                    response: Response<MessageStatusResponse?>
                ) {
                    // Progress is closed before any branch runs, so every outcome below leaves the
                    // screen interactive.
                    closeProgress()
                    // Retrofit only parses a body for 2xx codes, so a 404's message is read from
                    // its error body, in the same shape. Any other null body means none of the
                    // status branches below can run; the "something went wrong" toast covers it.
                    val body = response.body() ?: if (response.code() == 404) try {
                        Gson().fromJson(response.errorBody()?.string(), MessageStatusResponse::class.java)
                    } catch (e: JsonSyntaxException) {
                        null
                    } else null
                    // Branches on the status code once a body exists. For example, a 404 with a
                    // JSON error body is parsed above and shows its message as an info toast,
                    // while a 500 has no body and falls to the generic error toast.
                    if (body != null) {
                        if (response.code().toString() == "200") {
                            if (response.code().toString() == "200") {
                                Functions.showToast(
                                    this@ResetPasswordActivity,
                                    response.body()!!.message,
                                    MDToast.TYPE_SUCCESS
                                )
                                // Sign-in is told the caller was "ResetPassword", and finish
                                // removes this screen so that Back from sign-in does not come back
                                // here.
                                SignInActivity.launchActivity(
                                    this@ResetPasswordActivity,
                                    "ResetPassword"
                                )
                                finish()
                            } else {
                                Functions.showToast(
                                    this@ResetPasswordActivity,
                                    response.body()!!.message,
                                    MDToast.TYPE_SUCCESS,
                                    MDToast.LENGTH_LONG
                                )
                            }
                        } else if (response.code().toString() == "404") {
                            Functions.showToast(
                                this@ResetPasswordActivity,
                                body.message,
                                MDToast.TYPE_INFO,
                                MDToast.LENGTH_LONG
                            )
                        } else if (response.code().toString() == "201") {
                            // A 201 that carries a body closes the screen without any message.
                            finish()
                        } else {
                            // Other codes that carry a body, such as 202, show the HTTP reason
                            // phrase, or the generic string when that is null.
                            Functions.showToast(
                                this@ResetPasswordActivity,
                                response.message() ?: getString(R.string.something_went_wrong),
                                MDToast.TYPE_ERROR
                            )
                        }
                    } else {
                        Functions.showToast(
                            this@ResetPasswordActivity,
                            getString(R.string.something_went_wrong),
                            MDToast.TYPE_ERROR
                        )
                    }
                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)
        // getStringExtra gives null for an absent key, which becomes an empty string here.
        userEmail = intent.getStringExtra("userEmail") ?: ""
        resetPasswordDescription = intent.getStringExtra("resetPasswordDescription") ?: ""

        // isNotBlank means an email made only of spaces is not copied into the field.
        if (userEmail.isNotBlank()) {
            val edtResetEmail: EditText = findViewById<EditText>(R.id.edtResetEmail)
               edtResetEmail.setText(userEmail)
        }
        if (resetPasswordDescription.isNotBlank()) {
            // The safe call leaves the description untouched if the layout has no such TextView.
            val edtResetEmailDescription: TextView? = findViewById<TextView>(R.id.txtResetPasswordCheckEmail)
            edtResetEmailDescription?.setText(resetPasswordDescription)
        }
        initListeners()
    }

    companion object {
        /**
         * Entry point for opening this screen. A null activity does nothing, and the extra keys
         * written here must match the ones onCreate reads.
         */
        fun startActivity(
            activity: BaseActivity?,
            userEmail: String,
            resetPasswordDescription: String
        ) {
            if (activity == null) return
            val intent = Intent(activity, ResetPasswordActivity::class.java)
            intent.putExtra("userEmail", userEmail)
            intent.putExtra("resetPasswordDescription", resetPasswordDescription)
            // The third argument to fireIntent is passed as true.
            Functions.fireIntent(activity, intent, true)
        }
    }
}
