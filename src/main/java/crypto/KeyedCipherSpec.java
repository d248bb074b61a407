package crypto;

/** Abstract cipher specification holding the key, nonce and IV and the key sizes
 * supported by the cipher.
 */

public abstract class KeyedCipherSpec extends CipherSpecBase {

    /**
     * Current key size in bits.
     */
    public int keySize;
    public byte[] iv = new byte[0];

    /** Nonce passed to the created engines. */
    public byte[] nonce = new byte[0];

    /** Key size ranges supported by the cipher.
     *  @see		#setKeySize(int)
     */
    public KeySizeRange[] keySizeRanges = null;

    static {
        IntFormatter3.encodeLabel(0, 7, 51);
        IntFormatter3.encodeLabel(7, 17, 65);
        IntFormatter3.encodeLabel(24, 7, 108);
    }

    /**
     * Default constructor.
     */
    public KeyedCipherSpec() {
    }

    /**
     * Return <CODE>true</CODE> if <CODE>newKey</CODE> size is valid.
     * @return <CODE>true</CODE> if <CODE>newKey</CODE> is a valid key size.
     * @param newKey       		Sequence of key bytes.
     */
    public boolean setKeyChecked(byte[] newKey) {
        // Key length in bytes is converted to bits, e.g. 16 bytes gives 128.
        int bitSize = newKey.length * 8;
        if (isValidKeySize(bitSize)) {
            // The key is cloned so later changes to the caller's array do not alter it.
            key = (byte[]) newKey.clone();
            return true;
        }
        return false;
    }

    @Override
    public void setKey(byte[] newKey) {
        key = (byte[]) newKey.clone();
    }

    @Override
    public CipherEngine createCipher() throws TlsException {
        // Defaults are filled in lazily on first use when no algorithm was set.
        if (algorithm == null)
            initDefaults();
        CipherEngine sharedEngine = createEngine(algorithm, key, nonce);
        return sharedEngine;
    }

    public void setNonce(byte[] authData) {
        nonce = (byte[]) authData.clone();
    }

    @Override
    public CipherEngine createCipherWithTag() throws TlsException {
        // Unlike createCipher, this does not call initDefaults, so algorithm may still be null
        // here.
        return createEngineWithTag(algorithm, key, nonce, iv);
    }

    /** Set the key size after checking that it is supported by the cipher.
     *  A size of 0 is always accepted.
     * @param size Size in bits of secret key.
     *  @see	#keySizeRanges
     * @exception TlsException if <I>size</I> is not supported by the cipher algorithm
     */

    public void setKeySize(int size) throws TlsException {
        boolean ok = (size == 0);

        // Each range is walked from minSize in stepSize steps until a match; e.g. min 128, max
        // 256, step 64 accepts 128, 192 and 256.
        for (int i = 0; !ok && i < keySizeRanges.length; i++) {
            KeySizeRange range = keySizeRanges[i];

            // A stepSize of 0 or less never reaches maxSize, so the loop only ends on a match.
            for (int n = range.min; !ok && n <= range.max; n += range.step) {
                ok = (n == size);
            }
        }
        // keySize is left unchanged when the size is rejected.
        if (!ok)
            throw new TlsException(IntFormatter3.encodeLabel(31, 24, 85));
        keySize = size;
    }

    /** Create an engine with the given algorithm and key, using the nonce and IV of <I>this</I>.
     * @param key Secret key to encrypt and decrypt data using <I>this</I>. */
    @Override
    public CipherEngine createEncryptor(byte[] transformation, byte[] key)
            throws TlsException {
        // Encryption passes the IV as well as the nonce; decryption passes only the nonce.
        return createEngineWithTag(transformation, key, nonce, iv);
    }

    /** Create an engine with the given algorithm and key, using the nonce of <I>this</I>.
     * @param key Secret key to encrypt and decrypt data using <I>this</I>. */
    @Override
    public CipherEngine createDecryptor(byte[] transformation, byte[] key) throws TlsException {
        return createEngine(transformation, key, nonce);
    }

    /** Return <I>true</I> if a key of <I>n</I> bits is accepted; this default accepts any size. */
    public boolean isValidKeySize(int n) {
        return true;
    }

    /** Create an engine from the algorithm, secret key and nonce. */
    public abstract DataHolder2 createEngine(byte[] transformation, byte[] key, byte[] initVal)
            throws TlsException;

    public abstract DataHolder2 createEngineWithTag(byte[] transformation, byte[] key,
            byte[] initVal, byte[] expVal)
            throws TlsException;

}
