/*
 * Carries a transaction ID and an error message for a protocol-error event and exposes them
 * through the event interface's two getters. Both values are fixed at construction.
 */
package crypto;

import com.alrovan.ipworks3ds.sdk.event.ErrorMessage;
import com.alrovan.ipworks3ds.sdk.event.ProtocolErrorEvent;

public class ProtocolErrorInfo implements ProtocolErrorEvent {
    public final String transactionId;
    public final ErrorInfo errorMessage;

    public ProtocolErrorInfo(String transactionId, ErrorInfo errorMessage){
        this.transactionId = transactionId;
        this.errorMessage = errorMessage;
    }

    @Override
    public ErrorMessage getErrorMessage() {
        // The stored ErrorInfo is returned where the interface expects an ErrorMessage.
        return errorMessage;
    }

    @Override
    public String getSDKTransactionID() {
        return transactionId;
    }
}
