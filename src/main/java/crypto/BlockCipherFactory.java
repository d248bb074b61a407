/*
 * Creates cipher engines and random key and IV material from fixed defaults. The constructor sets
 * 128-bit blocks and IVs, a 256-bit key, and mode and padding codes of 1. The create methods pass
 * these settings to the encryptor and decryptor engines.
 */
package crypto;

public class BlockCipherFactory extends CipherSpecBase
{
	public BlockCipherFactory()
	{
		this.keySizes = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };
		this.blockSizes = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };
		this.blockBits = 128;
		this.ivBits = 128;
		this.keyBits = 256;
		this.mode = 1;
		this.padding = 1;
	}
	
	@Override
	public void generateKey() throws TlsException
	{
		// 256 / 8 gives a random key of 32 bytes.
		setKey(SslUtil.randomBytes(keyBits / 8));
	}
	
	@Override
	public CipherEngine createEncryptor(byte[] cipherKey, byte[] iv) throws TlsException
	{
		// The block size goes in as bytes (128 / 8 = 16), while the IV length stays in bits (128).
		return new HuffmanTableReader(cipherKey, iv, mode, padding, blockBits / 8, ivBits);
	}
	
	@Override
	public CipherEngine createDecryptor(byte[] cipherKey, byte[] iv) throws TlsException
	{
		return new KeyScheduledEngine(cipherKey, iv, mode, padding, blockBits / 8, ivBits);
	}

	/**
	* Generates a new initialization vector for the cipher.
	*
	* @throws TlsException if generating the initialization vector failed.
	*/
	@Override
	public void generateIv() throws TlsException
	{
		// The IV length comes from blockBits, not ivBits. By default both are 128, so the IV is 16
		// bytes.
		setIv(SslUtil.randomBytes(blockBits / 8));
	}
}
