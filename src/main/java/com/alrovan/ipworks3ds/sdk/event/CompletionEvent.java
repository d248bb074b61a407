package com.alrovan.ipworks3ds.sdk.event;

/**
 * Handed to ChallengeStatusReceiver.completed when a challenge ends with a result.
 */
public interface CompletionEvent
{
}
