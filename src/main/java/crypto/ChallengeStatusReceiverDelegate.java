/*
 * Wraps a ChallengeStatusReceiver and forwards each of its five callbacks to the wrapped receiver
 * when one is set. Timeout, protocol error and runtime error callbacks first log a line through
 * ThreeDsSdk.INSTANCE2. A NullPointerException thrown by a forwarded call is caught and its
 * message logged, so it never reaches the caller.
 */
package crypto;

import com.alrovan.ipworks3ds.sdk.ChallengeStatusReceiver;
import com.alrovan.ipworks3ds.sdk.event.CompletionEvent;
import com.alrovan.ipworks3ds.sdk.event.ProtocolErrorEvent;
import com.alrovan.ipworks3ds.sdk.event.RuntimeErrorEvent;

/**
 * Receives authentication result, then delegates to the original receiver.
 *
 */
public class ChallengeStatusReceiverDelegate implements ChallengeStatusReceiver {
	/**
	 * May be null, in which case every callback only does its own logging or checking and forwards
	 * nothing.
	 */
	public ChallengeStatusReceiver delegate;

	public ChallengeStatusReceiverDelegate(ChallengeStatusReceiver real) {
		this.delegate = real;
	}

	@Override
	public void completed(CompletionEvent event) {
		// Runs before forwarding, so it happens even when no delegate is set.
		DebugGuard.checkEnvironment(1);
		try {
			if (this.delegate != null) {
				this.delegate.completed(event);
			}
		} catch(NullPointerException ne) {
			ThreeDsSdk.INSTANCE2.logInfo(ne.getMessage());
		}
	}

	@Override
	public void cancelled() {
		try {
			if (this.delegate != null) {
				this.delegate.cancelled();
			}
		} catch(NullPointerException ne) {
			ThreeDsSdk.INSTANCE2.logInfo(ne.getMessage());
		}
	}

	@Override
	public void timedout() {
		ThreeDsSdk.INSTANCE2.logInfo(ChallengeUtil.decodeMessage(0, 8, 39));
		try {
			if (this.delegate != null) {
				this.delegate.timedout();
			}
		} catch(NullPointerException ne) {
			ThreeDsSdk.INSTANCE2.logInfo(ne.getMessage());
		}
	}

	@Override
	public void protocolError(ProtocolErrorEvent event) {
		// The logged line ends with the event's error message.
		ThreeDsSdk.INSTANCE2.logInfo(ChallengeUtil.decodeMessage(8, 15, 64) + event.getErrorMessage());
		try {
			if (this.delegate != null) {
				this.delegate.protocolError(event);
			}
		} catch(NullPointerException ne) {
			ThreeDsSdk.INSTANCE2.logInfo(ne.getMessage());
		}
	}

	@Override
	public void runtimeError(RuntimeErrorEvent event) {
		// The logged line carries the event's error code and message, joined by a colon and a
		// space.
		ThreeDsSdk.INSTANCE2.logInfo(ChallengeUtil.decodeMessage(23, 13, 124) + event.getErrorCode() + ": " + event.getErrorMessage());
		try {
			if (this.delegate != null) {
				this.delegate.runtimeError(event);
			}
		} catch(NullPointerException ne) {
			ThreeDsSdk.INSTANCE2.logInfo(ne.getMessage());
		}
	}
}
