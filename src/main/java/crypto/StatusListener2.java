/*
 * Callback for progress, as estimated total bytes and percent, and for error status.
 */
package crypto;

public interface StatusListener2
{
  void onProgress(long estimatedTotalBytes, int completedPercent);
  void onError(int status, String message);
}
