/*
 * An Hmac built from a decoded constant and a null second argument.
 */
package crypto;

public class DefaultConfig extends Hmac
{
	public DefaultConfig() throws TlsException
	{
		super(XorDecoder.decode("", 0, 6, 45), null);
	}
}
