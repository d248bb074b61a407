/*
 * Hmac subclass built with a fixed name string. It resolves each digest by name through
 * SslUtil.lookupDigest.
 */
package crypto;

public class CipherProvider extends Hmac
{
	public CipherProvider(byte[] argBytes) throws TlsException
	{
        super(IntTextJoiner.joinInts(467, 3, 77), argBytes);
	}

	@Override
	public StreamDigest createDigest(String name) throws TlsException
	{	
		return (SslUtil.lookupDigest(name));
	}
}
