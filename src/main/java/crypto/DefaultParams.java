package crypto;

/** The HMAC over the last digest Hmac names, with an empty key until one is set. */
public class DefaultParams extends Hmac
{
	public DefaultParams() throws TlsException
	{
		super(IntFormatter2.formatIntTriple8(142, 9, 31), null);
	}
}
