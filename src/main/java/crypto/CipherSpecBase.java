package crypto;

/**
 * Base of the cipher descriptions whose sizes, modes and paddings each subclass keeps under its
 * own names; the key and IV themselves are CipherBase's.
 */
public abstract class CipherSpecBase extends CipherBase {
    public KeySizeRange[] keySizes, blockSizes, ivSizes, encKeySizes, decKeySizes, macKeySizes;
    public KeySizeRange[] altKeySizeRanges, keySizeRangesAlt, keyRanges, tagSizeRanges;
    public int blockBits, ivBits, keyLength, ivLength, macLength, maxKeyBits, maxKeySize;
    public int encKeyBits, decKeyBits, macKeyBits, keySizeBits, blockSizeBits, ivSizeBits;
    public int ivSize, nonceSize, tagSize, tagLength, defaultKeySize, defaultIvSize, defaultTagSize;
    public int padding, paddingMode, padMode, cipherMode, modeType, feedbackBits, variant, ivFirst;
    /** What an engine made by createEngine is for; BlockCipherOutputStream sets 3, a MAC. */
    public int purpose;
    /** Key material the engines are made from, filled by initDefaults when unset. */
    public byte[] algorithm;

    public CipherSpecBase() {
    }

    /** A random IV of blockSize bits, as IdeaCipher2 makes it. */
    @Override
    public void generateIv() throws TlsException {
        setIv(SslUtil.randomBytes(blockSize / 8));
    }

    /** A random key of keySize bits. */
    @Override
    public void generateKey() throws TlsException {
        setKey(SslUtil.randomBytes(keySize / 8));
    }

    @Override
    public void setIv(byte[] iv) {
        this.iv = (byte[]) iv.clone();
    }

    /**
     * Generates the key material the engines are made from; generateKey leaves it in iv
     * (CipherBase's place for it) or in key.
     */
    public void initDefaults() throws TlsException {
        generateKey();
        algorithm = iv != null ? iv : key;
    }

    /** The engine BlockCipherOutputStream chains its blocks through: the encrypting one. */
    public CipherEngine createEngine(byte[] key, byte[] iv) throws TlsException {
        return createEncryptor(key, iv);
    }

    /** The encrypting engine from the key and IV held here. */
    public CipherEngine createCipher() throws TlsException {
        return createEncryptor();
    }

    /** The decrypting engine from the key and IV held here. */
    public CipherEngine createCipherWithTag() throws TlsException {
        return createDecryptor();
    }
}
