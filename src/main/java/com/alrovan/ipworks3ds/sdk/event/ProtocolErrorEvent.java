package com.alrovan.ipworks3ds.sdk.event;

/**
 * Handed to ChallengeStatusReceiver.protocolError when the challenge fails with a protocol error.
 */
public interface ProtocolErrorEvent
{
    ErrorMessage getErrorMessage();

    String getSDKTransactionID();
}
