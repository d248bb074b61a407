package crypto;

import com.alrovan.ipworks3ds.sdk.event.ErrorMessage;

/**
 * The error a ProtocolErrorInfo carries: the transaction it belongs to, the error's code (message),
 * its description and its details.
 */
public class ErrorInfo implements ErrorMessage {
    public final String transactionId;
    public final String errorCode;
    public final String errorDescription;
    public final String errorDetails;

    public ErrorInfo(String transactionId, String errorCode, String errorDescription, String errorDetails) {
        this.transactionId = transactionId;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.errorDetails = errorDetails;
    }
}
