/*
 * Receives log events as a code, a message, or both, each tagged with an area code.
 */
package crypto;

/**
 * Callback interface for logging events.
 */
public interface LogSink2 {
	
	public void logCode(int errorCode, String areaCode);
	
	public void logMessage(String message, String areaCode);
	
	public void logMessageWithCode(String message, String areaCode, int errorCode);

}
