package crypto;

/** The HMAC over the first digest Hmac names, keyed with the given key. */
public class EncodedParams extends Hmac
{
	public EncodedParams(byte[] key) throws TlsException
	{
		super(IntFormatter2.formatIntTriple8(111, 4, 124), key);
	}
}
