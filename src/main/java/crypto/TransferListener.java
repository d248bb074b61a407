/*
 * Callback for status codes with messages, whole data and chunks.
 */
package crypto;

public interface TransferListener {
    void onStatus(int statusCode, String message);

    void onData(byte[] data);

    void onChunk(byte[] chunk);
}
