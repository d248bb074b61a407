package com.alrovan.ipworks3ds.sdk.event;

/**
 * Handed to ChallengeStatusReceiver.runtimeError when the challenge fails inside the client.
 */
public interface RuntimeErrorEvent
{
    String getErrorCode();

    String getErrorMessage();
}
