package com.alrovan.ipworks3ds.sdk;

import com.alrovan.ipworks3ds.sdk.event.CompletionEvent;
import com.alrovan.ipworks3ds.sdk.event.ProtocolErrorEvent;
import com.alrovan.ipworks3ds.sdk.event.RuntimeErrorEvent;

/**
 * Receives the outcome of Transaction.doChallenge: exactly one of these is called.
 */
public interface ChallengeStatusReceiver
{
    void completed(CompletionEvent event);

    void cancelled();

    void timedout();

    void protocolError(ProtocolErrorEvent event);

    void runtimeError(RuntimeErrorEvent event);
}
