/*
 * Callback for progress, as estimated total bytes and percent complete, and for errors.
 */
package crypto;

public interface ErrorListener
{
  void onProgress(long estimatedTotalBytes, int completedPercent);
  void onError(int status, String message);
}
