/*
 * Implements the SDK Transaction for one challenge through the shared ThreeDsSdk.INSTANCE session.
 * getAuthenticationRequestParameters builds an AuthRequest from session queries and caches it.
 * doChallenge pushes the challenge parameters and timeout into the session, then starts the
 * challenge activity when ChallengeActivity.checkChallengeResult reports success. close drops the
 * cached request and the progress dialog and disconnects the session. Both public flows stop early
 * when isNetworkUnavailable reports no network, and the lazily built progress dialog is shared
 * between doChallenge and getProgressView.
 */
package crypto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

import com.alrovan.ipworks3ds.sdk.AuthenticationRequestParameters;
import com.alrovan.ipworks3ds.sdk.ChallengeParameters;
import com.alrovan.ipworks3ds.sdk.ChallengeStatusReceiver;
import com.alrovan.ipworks3ds.sdk.Transaction;
import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;
import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;

import java.util.Objects;

public class ChallengeTransaction implements Transaction {

    /**
     * logoName serves both as the dialog's logo name and as the remote address set on the session
     * when the auth request is built.
     */
    public final String logoName;
    public final String requestorId;
    /**
     * Cached result of getAuthenticationRequestParameters; it is null until first built and
     * becomes null again after close.
     */
    public AuthRequest authRequest;
    public ProgressDialogView progressView;

    public ChallengeTransaction(String logoName, String requestorId) {
        this.logoName = logoName;
        this.requestorId = requestorId;
    }

    /**
     * Resolves the UI type of the current challenge from its type code.
     *
     */
    public static FieldType resolveUiType() {
        // Any code other than "01" to "05" leaves INVALID and is logged with the received code.
        // This includes the empty string used when there is no client.
        FieldType type = FieldType.INVALID;
        SslClient client = ThreeDsSdk.INSTANCE.getSession().client;
        final String typeCode = client == null ?
                "" : client.session.genderCode.asString();

        if ("01".equals(typeCode)) {
            type = FieldType.TEXT;
        } else if ("02".equals(typeCode)) {
            type = FieldType.SINGLE_SELECT;
        } else if ("03".equals(typeCode)) {
            type = FieldType.MULTI_SELECT;
        } else if ("04".equals(typeCode)) {
            type = FieldType.OOB;
        } else if ("05".equals(typeCode)) {
            type = FieldType.HTML;
        } else {
            ThreeDsSdk.INSTANCE.logInfo(
                    ChallengeUtil.decodeButton(306, 16, 7) +
                            typeCode);
        }

        return type;
    }

    /**
     * Close the session and disconnect from the server
     */
    @Override
    public void close() {
        ThreeDsSdk.INSTANCE.logError(ChallengeUtil.decodeButton(288, 18, 54));
        // Clearing the cache makes the next getAuthenticationRequestParameters call query the
        // session again.
        this.authRequest = null;
        if (progressView != null) {
            progressView.dismiss();
        }
        progressView = null;

        ThreeDsSdk.INSTANCE.getSession().disconnect();
    }

    /**
     * Perform a challenge using the given challenge parameters.
     *
     * @param activity The calling activity
     * @param challengeParameters value collected from the authentication response object
     * @param challengeStatusReceiver callback that receives the challenge outcome
     * @param timeout number of minutes for the challenge (at least 5)
     */
    @Override
    public void doChallenge(final Activity activity,
                            ChallengeParameters challengeParameters,
                            ChallengeStatusReceiver challengeStatusReceiver,
                            int timeout)
            throws InvalidInputException, SDKRuntimeException {

        // Timeouts below five minutes are rejected before any UI or session work is done.
        if (timeout < 5) {
            throw new InvalidInputException(ChallengeUtil.decodeButton(90, 48, 45));
        }

        // With no network the method returns without error and without calling the receiver;
        // isNetworkUnavailable has already raised the security event.
        if (isNetworkUnavailable()) return;
        DebugGuard.checkEnvironment(0x04);

        // Installs the caller's receiver as the SDK-wide error handler, so errors reported during
        // this challenge reach it.
        ThreeDsSdk.INSTANCE.errorHandler = new ChallengeStatusReceiverDelegate(challengeStatusReceiver);
        boolean okPost = false;

        try {
            // Builds and shows the dialog on the UI thread with the same settings as
            // getProgressView.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressView == null) {
                        ThreeDsSdk.INSTANCE.logError(ChallengeUtil.decodeButton(262, 26, 34));
                        // The settings strictMode and verifyHostname are copied as they are into
                        // transparentBackground and dismissable.
                        final boolean transparent = ThreeDsSdk.INSTANCE.settings.strictMode;
                        final boolean dismissable = ThreeDsSdk.INSTANCE.settings.verifyHostname;
                        ProgressDialogView pd = new ProgressDialogView(activity);
                        pd.setMinDisplaySeconds(2);
                        pd.dismissable = dismissable;
                        pd.transparentBackground = transparent;
                        pd.logoName = logoName;
                        pd.useLogo = true;
                        progressView = pd;
                    }
                    progressView.show();
                }
            });


            try {
                final SdkClient sdkClient = ThreeDsSdk.INSTANCE.getSession();
                final String cres = challengeParameters.getThreeDSServerAuthResponse();
                sdkClient.query(ChallengeUtil.decodeButton(138, 15, 66) +
                        Objects.toString( challengeParameters.getThreeDSRequestorAppURL(), ""));

                // A non-empty server auth response is sent raw as a whole. Otherwise the ACS
                // transaction ID, server transaction ID and signed content are queried one by one,
                // and sendRawCommand gets null. Null parameters become empty strings through
                // Objects.toString.
                if (cres != null && cres.length() != 0) {
                    if (sdkClient.client != null) {
                        sdkClient.client.sendRawCommand(cres);
                    }
                } else {
                    sdkClient.query(ChallengeUtil.decodeButton(153, 17, 50) +
                            Objects.toString( challengeParameters.getAcsTransactionID(), ""));
                    sdkClient.query(ChallengeUtil.decodeButton(170, 20, 74) +
                            Objects.toString( challengeParameters.get3DSServerTransactionID(), ""));
                    sdkClient.query(ChallengeUtil.decodeButton(190, 17, 50) +
                            Objects.toString(challengeParameters.getAcsSignedContent(), ""));
                    if (sdkClient.client != null) {
                        sdkClient.client.sendRawCommand((String) null);
                    }
                }
                // The timeout is sent in both branches, after the challenge data.
                sdkClient.query(ChallengeUtil.decodeButton(207, 14, 40) + timeout);
            } catch (WrappedError ex) {
                // The error is logged and passed to reportError, which reaches the receiver
                // installed above; the return still runs the finally block below.
                ThreeDsSdk.INSTANCE.logDebug(ChallengeUtil.decodeButton(221, 41, 122) +
                        ex.toString());
                ThreeDsSdk.INSTANCE.reportError(ex);
                return;
            }

            // okPost stays false if anything before it throws, so the activity starts only after a
            // successful result check.
            okPost = ChallengeActivity.checkChallengeResult((Handler) null);
        } finally {
            // Dismissal is posted on every exit path. ProgressDialogView.dismiss may wait out its
            // minimum display time on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressView != null) {
                        progressView.dismiss();
                    }
                }
            });
        }

        if (okPost) {
            activity.startActivity(ChallengeUtil.createChallengeIntent(activity));
        }
    }

    /**
     * Returns the authentication request parameters, building them from the session on first use.
     *
     * @return The authentication request
     */
    @Override
    public AuthenticationRequestParameters getAuthenticationRequestParameters()
            throws SDKRuntimeException {
        // Returns null rather than throwing when there is no network.
        if (isNetworkUnavailable()) return null;

        // Built once; later calls return the same object until close clears it.
        if (authRequest == null) {
            final SdkClient sdkClient = ThreeDsSdk.INSTANCE.getSession();
            sdkClient.ensureConnected();

            DebugGuard.checkEnvironment(0x08);

            String msg;
            String deviceId;
            String commId;
            String certId;
            try {
                sdkClient.query(ChallengeUtil.decodeButton(0, 16, 101) +
                        requestorId);
                // The session's remote address is set from logoName before the message is
                // received.
                sdkClient.setRemoteAddress(logoName);
                if (sdkClient.client != null) {
                    // msg falls back to an empty string when the session has no client, and the
                    // session value below follows the same rule.
                    msg = sdkClient.client.receive();
                } else {
                    msg = "";
                }

                deviceId = sdkClient.query(ChallengeUtil.decodeButton(16, 10, 121));
                commId = sdkClient.query(ChallengeUtil.decodeButton(26, 21, 26));
                certId = sdkClient.query(ChallengeUtil.decodeButton(47, 18, 23));
            } catch (WrappedError ex) {
                // Any WrappedError from the queries is logged and rethrown as SdkWrappedException,
                // leaving authRequest null so a later call retries.
                ThreeDsSdk.INSTANCE.logDebug(ChallengeUtil.decodeButton(65, 25, 121) +
                        ex.toString());
                throw new SdkWrappedException(ex);
            }
            AuthRequest req = new AuthRequest(sdkClient.getTransactionId(), deviceId, commId,
                    sdkClient.client == null ? "" : sdkClient.client.session.getSessionValue(),
                    certId,
                    requestorId,
                    msg);
            this.authRequest = req;
        }
        return this.authRequest;
    }

    /**
     * Instance of a challenge progress dialog.
     *
     * @param activity The activity that owns the dialog.
     */
    @Override
    public ProgressDialog getProgressView(Activity activity) throws InvalidInputException {
        // Reuses the dialog if doChallenge already made one, so both paths share its showing flag
        // and start time.
        if (progressView == null) {
            ThreeDsSdk.INSTANCE.logError(ChallengeUtil.decodeButton(262, 26, 34));
            final boolean transparent = ThreeDsSdk.INSTANCE.settings.strictMode;
            final boolean dismissable = ThreeDsSdk.INSTANCE.settings.verifyHostname;
            ProgressDialogView pd = new ProgressDialogView(activity);
            pd.setMinDisplaySeconds(2);
            pd.dismissable = dismissable;
            pd.transparentBackground = transparent;
            pd.logoName = logoName;
            pd.useLogo = true;
            progressView = pd;
        }
        return progressView;
    }

    public final boolean isNetworkUnavailable() {
        // Reads the static NetworkStatus.available flag; while it is false, every call notifies
        // security event (3, 3).
        if (!NetworkStatus.available) {
            ThreeDsSdk.INSTANCE.notifySecurityEvent(3, 3);
            return true;
        }
        return false;
    }

}
