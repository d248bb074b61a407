package crypto;

/**
 * Description of the 64-bit block cipher of Xtea: a 128-bit key, 64-bit blocks and IV, a
 * configurable number of cycles (bufferLimit) and the variant passed to Xtea.cryptBlock
 * (ivLength).
 */
public class CbcEngine extends CipherSpecBase {
    public int bufferLimit = 32;
    public int ivLength = 0;

    public CbcEngine() {
        keySizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
        blockSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
        keyBits = 128;
        blockBits = 64;
        ivBits = 64;
        mode = 1;
        padding = 1;
    }

    @Override
    public void generateKey() throws TlsException {
        setKey(SslUtil.randomBytes(keyBits / 8));
    }

    @Override
    public void generateIv() throws TlsException {
        setIv(SslUtil.randomBytes(ivBits / 8));
    }

    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv) throws TlsException {
        return new TeaCipher(key, iv, mode, padding, bufferLimit, ivLength, ivBits);
    }

    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws TlsException {
        return new KeyedRoundCipher(key, iv, mode, padding, bufferLimit, ivLength, ivBits);
    }
}
