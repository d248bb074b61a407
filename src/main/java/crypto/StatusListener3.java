/*
 * Callback that reports a completion code with status text, and progress counts.
 */
package crypto;

/*The simplest listener*/
public interface StatusListener3 
{

	public void onStatus(int complete, String status);

	public void onProgress(long current, int total);
}
