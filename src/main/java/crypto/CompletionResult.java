package crypto;

import com.alrovan.ipworks3ds.sdk.event.CompletionEvent;

/**
 * The result handed to ChallengeStatusReceiver.completed: the transaction and its completion URL.
 */
public class CompletionResult implements CompletionEvent {
    public final String transactionId;
    public final String url;

    public CompletionResult(String transactionId, String url) {
        this.transactionId = transactionId;
        this.url = url;
    }
}
