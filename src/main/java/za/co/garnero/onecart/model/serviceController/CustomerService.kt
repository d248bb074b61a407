/*
 * Builds requests for guest, email, Facebook and Google sign-in, registration, email verification
 * and profile calls, and sends each one without blocking through
 * RetroFitService.serverlessService, paired with a matching Callback class. The sign-in and
 * registration requests follow one pattern: they attach device name, OS, FCM token and app
 * version, and they forward the stored session only while PrefUtils reports the user is not real.
 * Each callback hands the parsed reply to one of the nested listener interfaces. The callbacks for
 * sign-in and registration first pass the reply to loginResponseHandler, which writes the session,
 * the real-user flag and the expiry into PrefUtils. Results arrive later through those listeners,
 * never as return values.
 */
package za.co.garnero.onecart.model.serviceController

import android.util.Base64
import com.google.gson.Gson
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.GuestRequest
import za.co.garnero.onecart.model.reqPojo.LoginRequest
import za.co.garnero.onecart.model.reqPojo.SignupRequest
import za.co.garnero.onecart.model.reqPojo.SocialLoginRequest
import za.co.garnero.onecart.model.reqPojo.UpdateProfileRequest
import za.co.garnero.onecart.model.reqPojo.VerifyEmailRequest
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.EmptyBodyResponse
import za.co.garnero.onecart.model.responseModels.InviteFriendResponse
import za.co.garnero.onecart.model.responseModels.LoginResponse
import za.co.garnero.onecart.model.responseModels.UserEditResponse
import za.co.garnero.onecart.model.responseModels.UserResponse
import za.co.garnero.onecart.model.types.ServerlessAccessToken
import za.co.garnero.onecart.ui.BaseActivity

class CustomerService {

    /**
     * Listener for every call whose reply carries a LoginResponse. onSuccess gets the parsed body
     * and the HTTP status code for any reply, including non-2xx ones, so callers must check the
     * status. onError gets only the Throwable from Retrofit's onFailure.
     */
    interface OnLogin {
        fun onSuccess(response: BaseResponseServerless<LoginResponse>, status: Int)
        fun onError(t: Throwable)
    }

    /**
     * Listener for verifyRegistrationEmail. It splits success and error the same way OnLogin does.
     */
    interface OnVerifyEmail {
        fun onSuccess(response: BaseResponseServerless<EmptyBodyResponse>, status: Int)
        fun onError(t: Throwable)
    }

    /**
     * Listener for updateProfile. UpdateProfileCallback may already have merged the reply into
     * stored customer data before this is called.
     */
    interface OnUpdateProfile {
        fun onSuccess(response: BaseResponseServerless<UserEditResponse>, status: Int)
        fun onError(t: Throwable)
    }

    /**
     * Listener for getProfile. Stored customer data has already been overwritten when onSuccess
     * runs.
     */
    interface OnGetProfile {
        fun onSuccess(response: BaseResponseServerless<UserResponse>, status: Int)
        fun onError(t: Throwable)
    }

    /**
     * Listener for inviteFriend. No prefs are written before it is called.
     */
    interface OnInviteFriend {
        fun onSuccess(response: BaseResponseServerless<InviteFriendResponse>, status: Int)
        fun onError(t: Throwable)
    }

    /**
     * Every entry point is a companion function, so callers need no instance. Nothing is kept
     * here; all saved state goes through PrefUtils.
     */
    companion object {

        fun guestLogin(context: BaseActivity, onLogin: OnLogin) {

            val req = GuestRequest()
            // The stored session is sent as previousGuestSession only while the user is not marked
            // real. For a real user the field stays null.
            req.previousGuestSession = if(!PrefUtils.isRealUser(context)) PrefUtils.getSESSION(context) else null
            req.deviceName = Functions.getDeviceName()
            req.deviceOS = Functions.getDeviceOS()
            req.deviceToken = PrefUtils.getFCMToken(context)
            req.deviceAppVersion = Functions.getAppVersion()

            // enqueue returns at once. GuestLoginCallback later stores the new session before it
            // notifies onLogin.
            RetroFitService.serverlessService.guestLogin(req).enqueue(GuestLoginCallback(onLogin,context))

        }

        fun login(context: BaseActivity, email: String, password: String, onLogin: OnLogin) {
            val req = LoginRequest()
            // Credentials are trimmed, so a password typed as " abc " is sent as "abc".
            req.email = email.trim()
            req.password = password.trim()
            req.guestSession = if(!PrefUtils.isRealUser(context)) PrefUtils.getSESSION(context) else null
            req.deviceName = Functions.getDeviceName()
            req.deviceOS = Functions.getDeviceOS()
            req.deviceToken = PrefUtils.getFCMToken(context)
            req.deviceAppVersion = Functions.getAppVersion()

            RetroFitService.serverlessService.login(req).enqueue(LoginCallback(onLogin,context))

        }

        /**
         * The Facebook access token goes in the idToken field of SocialLoginRequest, the same
         * request type googleLogin fills. Only the endpoint and the callback class differ.
         */
        fun facebookLogin(context: BaseActivity, accessToken: String, name: String, onLogin: OnLogin) {
            val req = SocialLoginRequest()
            req.idToken = accessToken.trim()
            req.name = name.trim()
            req.guestSession = if(!PrefUtils.isRealUser(context)) PrefUtils.getSESSION(context) else null
            req.deviceName = Functions.getDeviceName()
            req.deviceOS = Functions.getDeviceOS()
            req.deviceToken = PrefUtils.getFCMToken(context)
            req.deviceAppVersion = Functions.getAppVersion()

            RetroFitService.serverlessService.facebookLogin(req).enqueue(FacebookLoginCallback(onLogin,context))

        }

        /**
         * Same request shape as facebookLogin, with the Google ID token in idToken.
         */
        fun googleLogin(context: BaseActivity, idToken: String, name: String, onLogin: OnLogin) {
            val req = SocialLoginRequest()
            req.idToken = idToken.trim()
            req.name = name.trim()
            req.guestSession = if(!PrefUtils.isRealUser(context)) PrefUtils.getSESSION(context) else null
            req.deviceName = Functions.getDeviceName()
            req.deviceOS = Functions.getDeviceOS()
            req.deviceToken = PrefUtils.getFCMToken(context)
            req.deviceAppVersion = Functions.getAppVersion()

            RetroFitService.serverlessService.googleLogin(req).enqueue(GoogleLoginCallback(onLogin,context))

        }

        /**
         * Sends only the trimmed email and device OS. context is not used, and the callback writes
         * no prefs.
         */
        fun verifyRegistrationEmail(context: BaseActivity, email: String, onVerifyEmail: OnVerifyEmail) {
            val req = VerifyEmailRequest()
            req.email = email.trim()
            req.deviceOS = Functions.getDeviceOS()

            RetroFitService.serverlessService.verifyRegistrationEmail(req).enqueue(VerifyRegistrationEmailCallback(onVerifyEmail))

        }

        /**
         * Every text field is trimmed, including referrerCode and otp. An empty referrer code is
         * sent as an empty string, not null.
         */
        fun register(
            context: BaseActivity,
            email: String,
            password: String,
            firstName: String,
            surname: String,
            phone: String,
            referrerCode: String,
            otp: String,
            onRegisterLogin: OnLogin
        ) {

            val req = SignupRequest()
            req.email = email.trim()
            req.password = password.trim()
            req.fname = firstName.trim()
            req.sname = surname.trim()
            req.phone = phone.trim()
            req.referrerCode = referrerCode.trim()
            req.guestSession = if(!PrefUtils.isRealUser(context)) PrefUtils.getSESSION(context) else null
            req.deviceName = Functions.getDeviceName()
            req.deviceOS = Functions.getDeviceOS()
            req.deviceToken = PrefUtils.getFCMToken(context)
            req.deviceAppVersion = Functions.getAppVersion()
            req.otp = otp.trim()

            // RegisterCallback treats the reply like a login, so a successful sign-up also stores
            // the session and expiry.
            RetroFitService.serverlessService.register(req).enqueue(RegisterCallback(onRegisterLogin,context))

        }

        /**
         * Saves session state from a sign-in reply. It does nothing unless details.oldAccessToken
         * is non-blank, so the callbacks' fallback replies, whose details are null, leave prefs
         * untouched.
         */
        internal fun loginResponseHandler(context: BaseActivity, body: BaseResponseServerless<LoginResponse>) {
            if(body.details?.oldAccessToken != null && !(body.details!!.oldAccessToken).isNullOrBlank()){
                PrefUtils.setRealUser(context, body.details!!.isReal)
                // oldAccessToken is saved as the session. accessToken is read only to get its
                // expiry.
                PrefUtils.setSESSION(context, body.details!!.oldAccessToken)
                PrefUtils.setSessionValid(context, true)
                // The token has three dot-separated parts. For "aaa.bbb.ccc" the substring between
                // the first and last dot is "bbb".
                val sessionToken = body.details!!.accessToken
                // The middle part of the access token holds the session expiry
                val jwtHeader = Base64.decode(sessionToken.substring(sessionToken.indexOf('.') + 1, sessionToken.lastIndexOf('.')), Base64.DEFAULT)
                // The decoded JSON is mapped onto ServerlessAccessToken to read exp.
                val sessionTokenData = Gson().fromJson(String(jwtHeader, Charsets.UTF_8), ServerlessAccessToken::class.java)
                // exp is in seconds and is stored in milliseconds, so exp 90 becomes 90000. exp
                // must be present, or the !! throws.
                PrefUtils.setSessionExpiry(context, sessionTokenData.exp!! * 1000)
            }
        }

        /**
         * The session is passed to the endpoint as given. UpdateProfileCallback merges the reply
         * into the stored customer.
         */
        fun updateProfile(context: BaseActivity, session: String, updateProfileRequest: UpdateProfileRequest, onUpdateProfile: OnUpdateProfile) {
            RetroFitService.serverlessService.updateProfileData(session, updateProfileRequest).enqueue(UpdateProfileCallback(onUpdateProfile,context))
        }

        /**
         * GetProfileCallback replaces the stored customer data with the reply's details.
         */
        fun getProfile(context: BaseActivity, session: String, onGetProfile: OnGetProfile) {
            RetroFitService.serverlessService.getProfile(session).enqueue(GetProfileCallback(onGetProfile,context))
        }

        /**
         * Takes no context or session, and the reply reaches the listener without touching prefs.
         */
        fun inviteFriend(onInviteFriend: OnInviteFriend) {
            RetroFitService.serverlessService.inviteFriend().enqueue(InviteFriendCallback(onInviteFriend))
        }


    }
}
