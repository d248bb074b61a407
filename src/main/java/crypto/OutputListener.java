package crypto;

/**
 * A Message2 listener that also receives the JSON text as it is written.
 */
public interface OutputListener extends StatusListener {
    void onOutput(String text);
}
