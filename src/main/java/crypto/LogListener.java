/*
 * Receives log, warning and error messages, each tagged with an integer type.
 */
package crypto;

public interface LogListener {
	public void fireLog(int type, String method, String msg);
	
	public void logWarning(int type, String msg);
	
	public void logError(int type, String msg);
}
