package crypto;

import com.alrovan.ipworks3ds.sdk.event.RuntimeErrorEvent;

/**
 * The runtime error handed to ChallengeStatusReceiver.runtimeError: a code and a message.
 */
public class ErrorEvent implements RuntimeErrorEvent {
    public final String errorCode;
    public final String errorMessage;

    public ErrorEvent(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    // A library error gives its code and message, as ThreeDsSdk.reportError reads them.
    public ErrorEvent(WrappedError e) {
        this("" + e.errorCode, e.getMessage());
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }
}
