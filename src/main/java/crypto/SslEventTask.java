/*
 * Holds one pending event for a SecureProxyClient, with its arguments kept in fields. dispatch
 * runs under the session's lock. It reads and clears eventType, calls the matching callback, then
 * wakes every thread waiting on that lock.
 */
package crypto;

public class SslEventTask
{
	public SecureProxyClient target;
	public Object lock;
	public int eventType;
	public String host;
	public String statusMessage;
	public String authType;
	public String serverName;
	public byte[] serverCert;
	public Object owner;
	public ValidationException exception;
	public Object state;
	public boolean[] trustFlags;
	
	public SslEventTask(SecureProxyClient session)
	{
		target = session;
		// Shares the session's lock object, so dispatch excludes other code synchronized on the
		// same object.
		lock = session.lock;
	}
	
	public void dispatch()
	{
		synchronized (lock)
        {
        	int what = eventType;
            // Cleared before the callback so an event is delivered once. Type 0 or an unknown
            // value calls nothing but still notifies.
            eventType = 0;
            
            switch (what)
            {
                case 2:
                {
                	target.fireSSLStatus(statusMessage);
                	break;
                }

                case 7:
                {
                	target.notifyMessage(host, exception);
                	break;
                }
                
                case 4:
                {
                	target.onConnectResult(exception);
                	break;
                }
                
                case 5:
                {
                	target.onDisconnected(exception);
                	break;
                }
                
                case 6:
                {
                	SecureProxyClient session = target;
                	ValidationException err = exception;
                	Object currentSocket = owner;
                	Object currentCompsoite = state;
                	
                	// Ignore results for a socket that is no longer the current one
                	if (session.connection.socket != currentSocket)
                	{
                		break;
                	}
                			                	
                	if (err != null)
                	{
                		// The error is recorded on the session before the notification, which
                		// reports session.pendingError.
                		session.setException(err);
                		session.notifyMessage(StringLookup.joinThreeIntsAlt(4508, 22, 
                            95), session.pendingError);
                	}
                	else
                	{
                		session.notifyMessage(StringLookup.joinThreeIntsAlt(4530, 
                            23, 40), session.pendingError);
                	}
                	
                	// Runs on both the error and success paths, after the notification.
                	session.releaseSocket(err, currentSocket, currentCompsoite, true);
                	
                	break;
                }
                
                case 3:
                {
                	target.fireSSLServerAuthentication(serverCert, authType, serverName, statusMessage, trustFlags);
                	break;
                }
                
                case 8:
                {
                	target.onError(exception);
                	break;
                }
            }
            
            // Reached for every event type, including ignored stale-socket events.
            lock.notifyAll();
        }
	}
}
