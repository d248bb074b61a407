package crypto;

/**
 * Takes the progress messages CryptoUtil's store loader writes while it tries each format.
 */
public interface Logger {
    void log(String message);
}
