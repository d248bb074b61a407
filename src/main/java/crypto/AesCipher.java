/*
 * Configures a cipher spec with 64-bit key, IV and block sizes, mode 1 and a feedback width of 1.
 * It creates random 8-byte keys and IVs and hands out different engine classes for the two
 * directions.
 */
package crypto;

public class AesCipher extends CipherSpecBase {
    public AesCipher() {
        // When CipherSettings.keepAlive is set, the encryption range starts at 8; otherwise it
        // starts at 112. The decryption range is fixed at 64 to 64 with 0 as its third argument.
        int encMinKeyBytes = CipherSettings.keepAlive ? 8 : 112;
        encKeySizes = new KeySizeRange[] { new KeySizeRange(encMinKeyBytes, 128, 8) };
        decKeySizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
        decKeyBits = 64;
        blockBits = 64;
        encKeyBits = 64;
        mode = 1;
        feedbackBits = 1;
    }

    @Override
    public void generateKey() throws TlsException {
        // 64 / 8 gives an 8-byte key.
        setKey(SslUtil.randomBytes(encKeyBits / 8));
    }

    @Override
    public void generateIv() throws TlsException {
        // The IV length comes from decKeyBits, not encKeyBits, so changing only one of them makes
        // the key and IV lengths differ.
        setIv(SslUtil.randomBytes(decKeyBits / 8));
    }

    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv) throws TlsException {
        return new CipherEngine2(key, iv, mode, feedbackBits, blockBits);
    }

    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws TlsException {
        // Gets the same mode, feedback and block values as the encryptor but is built as
        // BlockCipher8 instead of CipherEngine2.
        return new BlockCipher8(key, iv, mode, feedbackBits, blockBits);
    }
}
