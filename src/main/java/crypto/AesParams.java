/*
 * Describes a cipher with a single key size range, a fixed 64-bit block, a 64-bit IV and MAC
 * length, and a 128-bit default key. Encryption is built on BlowfishCipher2 and decryption on
 * BlowfishCipher, and both are given the same mode, padding and MAC settings.
 */
package crypto;

public class AesParams extends CipherSpecBase {
    public AesParams() {
        // The minimum key size depends on CipherSettings.keepAlive, which is read once at
        // construction: 32 when it is set, 112 when it is not. The maximum is always 448 with a
        // step of 1.
        keySizes = new KeySizeRange[]{new KeySizeRange(CipherSettings.keepAlive ? 32 : 112, 448, 1)};
        blockSizes = new KeySizeRange[]{new KeySizeRange(64, 64, 0)};
        ivLength = 64;
        macLength = 64;
        keyLength = 128;
        cipherMode = 1;
        paddingMode = 1;
    }

    @Override
    public void generateKey() throws TlsException {
        // keyLength is in bits, so 128 / 8 gives 16 random bytes.
        super.setKey(SslUtil.randomBytes(keyLength / 8));
    }

    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv) throws TlsException {
        return new BlowfishCipher2(key, iv, cipherMode, paddingMode, macLength);
    }

    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws TlsException {
        return new BlowfishCipher(key, iv, cipherMode, paddingMode, macLength);
    }

    @Override
    public void generateIv() throws TlsException {
        // ivLength is in bits, so 64 / 8 gives an 8-byte IV.
        setIv(SslUtil.randomBytes(ivLength / 8));
    }

    @Override
    public void setKey(byte[] bytes) {
        super.setKey(bytes);
    }
}
