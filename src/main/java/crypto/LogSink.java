/*
 * Receives numeric metrics with a status, and coded text messages.
 */
package crypto;

public interface LogSink {
    void logMetric(long code, int status);
    void logMessage(int code, String message);
}
