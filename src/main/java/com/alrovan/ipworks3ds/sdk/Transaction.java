package com.alrovan.ipworks3ds.sdk;

import android.app.Activity;
import android.app.ProgressDialog;

import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;
import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;

/**
 * One authentication with a directory server, made by ThreeDS2Service.createTransaction.
 */
public interface Transaction
{
    /**
     * The parameters the app sends to its 3-D Secure server in the authentication request.
     */
    AuthenticationRequestParameters getAuthenticationRequestParameters() throws SDKRuntimeException;

    /**
     * Runs the challenge the authentication response asked for; the outcome goes to the receiver.
     *
     * @param timeout minutes the challenge may take
     */
    void doChallenge(Activity activity, ChallengeParameters challengeParameters,
                     ChallengeStatusReceiver challengeStatusReceiver, int timeout)
            throws InvalidInputException, SDKRuntimeException;

    /**
     * The progress dialog the app shows while the transaction talks to the servers.
     */
    ProgressDialog getProgressView(Activity activity) throws InvalidInputException;

    void close();
}
