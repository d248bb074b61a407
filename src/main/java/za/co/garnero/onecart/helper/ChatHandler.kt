/*
 * Keeps one process-wide chat client and turns a login session into a connected chat user with
 * push notifications. connectUser first calls chatAuthenticate, which exchanges the session
 * through ChatService for a chat user read back from PrefUtils. It then, when needed, disconnects,
 * connects that user, deletes every registered device except the stored FCM token and adds the
 * token if it is missing. Both methods are synchronized and cache their promises in volatile
 * fields, so repeat callers share one attempt. Rejections carry either a message or an exception,
 * and an exception makes the next call start over.
 */
package za.co.garnero.onecart.helper

import android.content.Context
import android.util.Log

import io.getstream.chat.android.client.ChatClient
import io.getstream.chat.android.client.errors.ChatError
import io.getstream.chat.android.client.models.ConnectionData
import io.getstream.chat.android.client.models.User
import io.getstream.chat.android.client.notifications.handler.NotificationConfig

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.model.responseModels.chat.ChatUserResponse
import za.co.garnero.onecart.model.serviceController.ChatService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity
import za.co.alletro.dash.model.responseModels.chat.ChatUser

/**
 * The constructor is private, so instances come only from getInstance.
 */
class ChatHandler private constructor(applicationContext: Context)  {

    private val applicationContext = applicationContext;

    companion object {
        private var chatHandler:ChatHandler? = null;
        private var sharedContext:Context? = null;
        @JvmStatic
        @Synchronized
        fun getInstance(applicationContext: Context): ChatHandler{
            val tempCh = chatHandler
            // The handler is rebuilt whenever the context differs by equals from the last one,
            // which also builds a new ChatClient. Passing the application context every time keeps
            // one instance, while alternating two activity contexts builds a fresh handler on each
            // switch.
            if (tempCh == null || applicationContext != sharedContext) {
                chatHandler = ChatHandler(applicationContext)
                sharedContext = applicationContext;
            }

            return  chatHandler!!;
        }

    }

    /**
     * Assigned once in init and read by connectUser for connect, device and disconnect calls.
     */
    var chatClient: ChatClient

    /**
     * The authentication promise that connectUserPromise was built from, compared by reference to
     * decide whether a new connection is needed.
     */
    @Volatile
    private var lastAuthenticatePromise: Promise<ChatUser, String>? = null

    @Volatile
    private var connectUserPromise: Promise<ConnectionData, String>? = null

    @Volatile
    private var authenticatePromise: Promise<ChatUser, String>? = null

    /**
     * The session behind the current authenticatePromise, so that a user with no stored chat user
     * can reuse a result only for the same session.
     */
    @Volatile
    private var lastAuthenticatedSession: String? = null;

    init {

        // The notification handler maps the message, channel and channel type fields of Firebase
        // payloads through these three keys.
        chatClient = ChatClient.Builder(AppConstants.STREAM_KEY, applicationContext)
                .loggerHandler(FirebaseLogger)
                .notifications(SampleNotificationHandler(applicationContext, NotificationConfig(
                    firebaseMessageIdKey = "message_id",
                    firebaseChannelIdKey = "channel_id",
                    firebaseChannelTypeKey = "channel_type"
                )))
                .build()
    }

    @Synchronized
    private fun chatAuthenticate(context: BaseActivity, session: String?): Promise<ChatUser, String> {
        // With a stored chat user, the cached promise is reused for any session. Without one, it
        // is reused only for the same session. A rejection that carries an exception, such as a
        // 500 or a network error, is never reused and forces a new attempt.
        val chatUser = PrefUtils.getChatUser()

        // Reuse the current promise unless it was rejected with an exception
        if ((chatUser != null || lastAuthenticatedSession == session) && authenticatePromise != null && (authenticatePromise?.state != 2 || authenticatePromise!!.resolveRejectData!!.exception == null)) {
            return authenticatePromise!!;
        }
        // A new promise is created before the checks, so even the guest branch returns a fresh,
        // already rejected promise.
        authenticatePromise = Promise();
        lastAuthenticatedSession = session;

        val isRealUser = PrefUtils.isRealUser(context)
        val sessionValid = PrefUtils.isSessionValid(context)

        // The service is called only for a real user with a valid, non-blank session.
        if (isRealUser && sessionValid && !session.isNullOrBlank()) {
            // This captures this attempt's promise, so a late callback settles it even if the
            // field has since been replaced.
            val promise = authenticatePromise!!;
            ChatService.authenticate(context, session, object : ChatService.OnAuthenticate{
                override fun onSuccess(response: ChatUserResponse, status: Int) {
                    // On a 2xx status the result comes from PrefUtils, not from the response body.
                    // If nothing is stored, the promise is rejected with a message.
                    if (status in 200..299) {
                        val chatUser = PrefUtils.getChatUser()
                        if (chatUser != null) {
                            promise.resolve(Promise.ResolveReject(chatUser))
                        } else {
                            Log.i(
                                "[CHAT_HANDLER]",
                                "The chat user authenticated and the current session do not match"
                            )
                            promise.reject(Promise.ResolveReject(null, "Chat session is not valid"))
                        }
                    } else if (status == 401) {
                        // On a 401 the local login is discarded: the session is marked invalid,
                        // the cart and address are cleared, sign-in opens and this activity
                        // finishes. The rejection carries only a message.
                        val err =
                            response.message ?: context.resources.getString(R.string.session_time_out);
                        Functions.showToast(
                            context,
                            err,
                            MDToast.TYPE_ERROR
                        );
                        PrefUtils.setSessionValid(context, false)
                        SharedPrefManager.setCartData(context, null)
                        PrefUtils.setADDRESS(context, "");
                        SignInActivity.launchActivity(context, "store", false)
                        context.finish()
                        promise.reject(Promise.ResolveReject(null, "Session has expired"));
                    } else if (status == 500) {
                        // The toast is skipped when the activity is finishing. The rejection below
                        // carries an exception, so the next call retries.
                        if (!context.isFinishing) {
                            Functions.showToast(
                                context,
                                response.message
                                    ?: "Something went wrong, couldn't authenticate chat",
                                MDToast.TYPE_ERROR
                            )
                        }
                        promise.reject(
                            Promise.ResolveReject(null, null, Exception("Server error"))
                        )
                    } else {
                        // Any other status rejects with a message and no exception, so the cache
                        // check may return this same rejection later.
                        if (!context.isFinishing) {
                            Functions.showToast(
                                context,
                                response.message
                                    ?: "Something went wrong, couldn't authenticate chat",
                                MDToast.TYPE_ERROR
                            )
                        }
                        promise.reject(
                            Promise.ResolveReject(
                                null,
                                response.message
                                    ?: "Something went wrong, couldn't authenticate chat"
                            )
                        )
                    }
                }

                override fun onError(t: Throwable) {
                    Log.e("[CHAT_HANDLER_AUTH]", t.message ?: "");
                    t.printStackTrace()
                    // Transport failures reject with the throwable as the exception, which makes
                    // the next chatAuthenticate call start a new request.
                    promise.reject(Promise.ResolveReject(null, null, t));
                }
            })

        } else {
            Log.i("[CHAT_HANDLER]", "User is a guest or doesn't have a valid login session");
            // Guests and expired sessions are rejected at once, with a message only.
            authenticatePromise?.reject(Promise.ResolveReject(null, "User has not signed in"));
        }

        return authenticatePromise!!;
    }

    /**
     * Returns a promise of the Stream connection data. A new connect runs only when
     * chatAuthenticate hands back a different promise or the last connect ended with an exception,
     * and otherwise the cached promise is returned.
     */
    @Synchronized
    fun connectUser(context: BaseActivity, session: String): Promise<ConnectionData, String> {

        val authPromise = chatAuthenticate(context, session);

        if (authPromise != lastAuthenticatePromise || connectUserPromise?.resolveRejectData?.exception != null) {
            connectUserPromise = Promise();
            lastAuthenticatePromise = authPromise;

            // Any previous connection is dropped before connecting the newly authenticated user.
            chatClient.disconnect();
            // A local copy ties the callbacks to this attempt's promise even if a later call
            // replaces the field.
            val promise = connectUserPromise;
            authPromise.then(true) { it ->
                val user = it.rootResolve!!
                // The Stream user is built from the authenticated user ID and token, with the
                // display name stored in extraData under name.
                chatClient.connectUser(User(user.userID).also { streamUser ->
                    streamUser.extraData["name"] = user.name
                }, user.token).enqueue { result ->
                    if (result.isSuccess) {

                        // This token decides which registered device is kept and whether a new one
                        // must be added.
                        val currToken = PrefUtils.getChatFCMToken(applicationContext);

                        chatClient.devices.enqueue { it ->
                            if (it.isSuccess) {
                                // Set as a side effect inside the filter and read only after all
                                // deletions finish.
                                var foundCurrDevice = false;

                                // Unregister every device except the one with the current FCM token
                                val deletePromises = it.data().filter { data ->
                                    if (data.id == currToken) {
                                        foundCurrDevice = true;
                                        false;
                                    } else {
                                        true;
                                    }
                                }.map { it ->
                                    val promise = Promise<Unit, ChatError>();

                                    // A failed deletion still resolves its promise, with the
                                    // ChatError in the second slot instead of a value.
                                    chatClient.deleteDevice(it.id).enqueue { it2 ->
                                        if (it2.isSuccess) {
                                            promise.resolve(Promise.ResolveReject(it2.data()));
                                        } else {
                                            promise.resolve(Promise.ResolveReject(null, it2.error()));
                                        }
                                    }
                                    promise;
                                }

                                Promise.all(deletePromises).then(true) {
                                    // If the current token was not among the registered devices,
                                    // it is added before success is reported. Otherwise the
                                    // connection resolves immediately.
                                    if (!foundCurrDevice) {
                                        chatClient.addDevice(
                                            currToken
                                        ).enqueue { it ->
                                            if (it.isSuccess) {
                                                Log.v("[CHAT_HANDLER]", "connected user successfully");
                                                // Resolves with the ConnectionData from the connect
                                                // call, not from addDevice.
                                                promise!!.resolve(Promise.ResolveReject(result.data()));
                                            } else {
                                                MDToast.makeText(
                                                    applicationContext,
                                                    "Application could not register for chat notifications",
                                                    MDToast.TYPE_ERROR
                                                ).show();

                                                // Failing to register the token rejects with an
                                                // exception, so the next connectUser call reconnects
                                                // from scratch.
                                                promise!!.reject(
                                                    Promise.ResolveReject(
                                                        null,
                                                        null,
                                                        Exception(
                                                            it.error().message
                                                        )
                                                    )
                                                )
                                            }
                                        }

                                    } else {
                                        Log.v("[CHAT_HANDLER]", "connected user successfully");
                                        promise!!.resolve(Promise.ResolveReject(result.data()));

                                    }
                                    it
                                }!!.catch_(false) {
                                    // Any failure raised in the deletion chain turns into a fixed
                                    // exception rejection.
                                    Log.e(
                                        "[CHAT_HANDLER]",
                                        "failed to delete all previous devices"
                                    );
                                    promise!!.reject(
                                        Promise.ResolveReject(
                                            null,
                                            null,
                                            Exception(
                                                "Failed to delete all previous devices"
                                            )
                                        )
                                    );
                                    it
                                }


                            } else {
                                // If the device list can't be fetched, the connection counts as
                                // failed even though the user is connected, and the rejection
                                // carries an exception.
                                MDToast.makeText(
                                    applicationContext,
                                    "Failed to get list of registered devices required for chat notifications",
                                    MDToast.TYPE_ERROR
                                ).show();
                                promise!!.reject(
                                    Promise.ResolveReject(
                                        null,
                                        null,
                                        Exception(
                                            it.error().message
                                        )
                                    )
                                )
                            }
                        }

                    } else {
                        // A failed connect rejects with an exception, so the next call reconnects.
                        Log.e("[CONNECT_USER]", "Failed to connect user: ${result.error().message?: ""}");
                        result.error().cause?.printStackTrace()
                        MDToast.makeText(
                            applicationContext,
                            "Couldn't connect to chat",
                            MDToast.TYPE_ERROR
                        ).show()
                        promise!!.reject(Promise.ResolveReject(null, null, Exception(result.error().message)))
                    }
                }

                it
            }!!.catch_(false) { it ->
                promise!!.reject(Promise.ResolveReject(null, it.rootReject));
                it;
            };
        }

        // Every caller during an attempt receives the same shared promise.
        return connectUserPromise!!;
    }
}
