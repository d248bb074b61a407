/*
 * Callback that receives a numeric status code with a text message.
 */
package crypto;

public interface StatusListener {
   void report(int code, String msg);
}
