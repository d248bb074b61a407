/*
 * Describes a cipher with one fixed 256-bit key size and a 512-bit block and IV size, and builds
 * engines for it. Random keys and IVs are sized from keySizeBits and ivSizeBits. The public nonce
 * is passed to each encryptor and decryptor when it is created, so it must be set before the
 * create calls.
 */
package crypto;

public class AesCipherSpec extends CipherSpecBase
{
    public long nonce;

    public AesCipherSpec()
    {
        super();
        nonce = 0L;
        // Each range has equal minimum and maximum, so 256 is the only accepted key size and 512
        // the only block size.
        keySizes = new KeySizeRange[] {new KeySizeRange(256, 256, 0)};
        blockSizes = new KeySizeRange[] {new KeySizeRange(512, 512, 0)};
        ivSizeBits = 512;

        blockSizeBits = 512;
        keySizeBits = 256;
        cipherMode = 1;
    }

    @Override
    public void generateKey() throws TlsException
    {
        // 256 / 8 gives 32 random bytes.
        setKey(SslUtil.randomBytes(keySizeBits / 8));
    }

    @Override
    public void setIv(byte[] newIv)
    {
        // The clone keeps later changes to the caller's array from reaching the stored IV.
        iv = newIv.clone();
    }

    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv) throws TlsException
    {
        return new KeyStreamCipher(key, iv, paddingMode, cipherMode, nonce);
    }

    @Override
    public void generateIv() throws TlsException
    {
        // 512 / 8 gives 64 random bytes.
        setIv(SslUtil.randomBytes(ivSizeBits / 8));
    }

    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws TlsException
    {
        return new DecryptionEngine(key, iv, paddingMode, cipherMode, nonce);
    }

}
