package com.alrovan.ipworks3ds.sdk;

import android.content.Context;

import com.alrovan.ipworks3ds.sdk.customization.UiCustomization;
import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;
import com.alrovan.ipworks3ds.sdk.exception.SDKAlreadyInitializedException;
import com.alrovan.ipworks3ds.sdk.exception.SDKNotInitializedException;
import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;

import java.util.List;

/**
 * The 3-D Secure service an app calls. crypto.ThreeDsSdk implements it, and its single instance
 * is crypto.ThreeDsClient.INSTANCE.
 */
public interface ThreeDS2Service
{
    /**
     * Sets the service up; it must succeed before any other call.
     */
    void initialize(Context context, ConfigParameters configParameters, String locale, UiCustomization uiCustomization,
                    ClientEventListener clientEventListener, SecurityEventListener securityEventListener)
            throws InvalidInputException, SDKAlreadyInitializedException, SDKRuntimeException;

    /**
     * Starts a transaction with the given directory server for the given message category.
     */
    Transaction createTransaction(String directoryServerID, String messageCategory)
            throws InvalidInputException, SDKNotInitializedException, SDKRuntimeException;

    /**
     * Releases what initialize set up, so initialize may be called again.
     */
    void cleanup(Context context) throws SDKNotInitializedException;

    String getSDKVersion() throws SDKNotInitializedException, SDKRuntimeException;

    /**
     * The warnings the device checks raised during initialize.
     */
    List<Warning> getWarnings();
}
