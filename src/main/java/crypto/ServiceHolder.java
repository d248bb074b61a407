/*
 * Groups six service references. All of them start null, and callers assign them directly.
 */
package crypto;

public class ServiceHolder
{
	public KeyManager2 primaryEngine = null;
	public SecureSession secondaryEngine = null;
	public CertificateStore digestEngine = null;
	public CertificateListParser randomEngine = null;
	public KeyFileParser macEngine = null;
	public PkiParser paddingEngine = null;

	public ServiceHolder()
	{
		// reading the default makes sure CipherSettings is initialised
		byte[] transactionId = CipherSettings.TRANSACTION_ID_DEFAULT;
	}
}
