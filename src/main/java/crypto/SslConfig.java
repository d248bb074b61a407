/*
 * Groups a socket factory, a KeyEntry and an enabled flag, starting as null, null and false.
 */
package crypto;

import javax.net.ssl.SSLSocketFactory;

/**
 * Holder for SSL settings.
 *
 */
public class SslConfig {
	public SSLSocketFactory socketFactory = null;
	public KeyEntry trustConfig = null;
	public boolean enabled = false;

	public SslConfig() {
	}
}
