/*
 * Routes key operations on a wrapped Section to one of two implementations chosen at every call by
 * the static CipherSettings.providerSet flag: when set, the target is cast to RsaEcDsaKeyHolder,
 * otherwise to RsaEngine. The target must be of the type matching the flag's current value or each
 * cast throws ClassCastException. Because the flag is read per call, a key loaded through initKey
 * is only seen by later calls while the flag keeps the same value.
 */
package crypto;

public class CipherDelegate
{
	public Section target;
	public int getKeySize()
	{
		try
		{
			// TlsException is rethrown as ValidationException, which this method can throw without
			// declaring it.
			return SslUtil.getKeySize(target);
		}
		catch (TlsException e)
		{
			ValidationException wrapped = new ValidationException(e);
			throw wrapped;
		}
	}
	/**
	 * Drops every key component on the active implementation; for RsaEngine that is the modulus,
	 * both exponents, both primes, the CRT coefficient and dP and dQ.
	 */
	public void clearKey()
	{
		if (CipherSettings.providerSet)
		{
			((RsaEcDsaKeyHolder)target).privateKey = null;
			((RsaEcDsaKeyHolder)target).publicKey = null;
		}
		else
		{
			((RsaEngine)target).modulus = null;
			((RsaEngine)target).publicExponent = null;
			((RsaEngine)target).privateExponent = null;
			((RsaEngine)target).primeP = null;
			((RsaEngine)target).primeQ = null;
			((RsaEngine)target).crtCoefficient = null;
			((RsaEngine)target).dP = null;
			((RsaEngine)target).dQ = null;
		}
		return;
	}
	public void initKey(KeyBundle key)
		throws TlsException
	{
		if (CipherSettings.providerSet)
		{
			((RsaEcDsaKeyHolder)target).importKey(key);
		}
		else
		{
			((RsaEngine)target).initKeyParams(key);
		}
		return;
	}
	public byte[] unwrapKey(byte[] data, boolean hasWrapped, byte[] salt, Object keySpec, String cipherName)
		throws TlsException
	{
		byte[] result = null;
		if (CipherSettings.providerSet)
		{
			result = ((RsaEcDsaKeyHolder)target).unwrapKey(data, hasWrapped, salt, keySpec, cipherName);
		}
		else
		{
			result = ((RsaEngine)target).decodeBlock(data, hasWrapped, salt, keySpec, cipherName);
		}
		return result;
	}
	public boolean verifyMessage(byte[] data, String hashName, byte[] signature, boolean lenient, int saltLength, boolean algorithmParameters)
		throws TlsException
	{
		boolean verified = false;
		if (CipherSettings.providerSet)
		{
			// The provider path takes no saltLength or algorithmParameters; only the RsaEngine
			// path uses them.
			verified = ((RsaEcDsaKeyHolder)target).verifyMessage(data, hashName, signature, lenient);
		}
		else
		{
			verified = ((RsaEngine)target).verifyPadded(data, hashName, signature, lenient, hashName, saltLength, algorithmParameters);
		}
		return verified;
	}
	public byte[] wrapKey(byte[] key, boolean hasUnwrapped, byte[] salt, Object keySpec, String cipherName)
		throws TlsException
	{
		byte[] result = null;
		if (CipherSettings.providerSet)
		{
			result = ((RsaEcDsaKeyHolder)target).wrapKey(key, hasUnwrapped, salt, keySpec, cipherName);
		}
		else
		{
			result = ((RsaEngine)target).encodeBlock(key, hasUnwrapped, salt, keySpec, cipherName);
		}
		return result;
	}
	public CipherDelegate(Section target, int keyType)
	{
		this.target = null;
		this.target = target;
		return;
	}
}
