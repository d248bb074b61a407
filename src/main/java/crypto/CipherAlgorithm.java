/*
 * Adapts a javax.crypto cipher, named by an algorithm and an optional provider, to the CipherBase
 * interface. The constructor uppercases the name and, for recognised names, sets the inherited
 * key-size ranges, block size, key size, mode and version; in one case it also replaces the name.
 * generateKey and generateIv fill in the key and the IV. createEncryptor and createDecryptor pass
 * mode, version, keyBits, name and provider to the inner stream classes. Those streams build a
 * transformation string from the name, modeName and describeError, and they create and initialize
 * their Cipher lazily on the first process or finish call.
 */
package crypto;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherAlgorithm extends CipherBase {

    /**
     * Created on the first generateIv call and reused afterwards, so its init size is fixed at
     * that first call.
     */
    public KeyGenerator keyGenerator = null;
    /**
     * Uppercased algorithm name, which the constructor may replace; it is used for the
     * KeyGenerator lookup and passed to both streams.
     */
    public String node = null;
    /**
     * Provider name; null selects the default provider lookup in generateIv and in both streams.
     */
    public String value = null;

    public CipherAlgorithm(String algorithm, String provider) {
        node = algorithm.toUpperCase();
        value = provider;
        // First recognised name: key sizes run from 128 to 256 in steps of 64 (128, 192 or 256),
        // with 128 bits as the default; the block range is 128, but blockSize is set to 256, and
        // generateIv uses that value as the generator size.
        if (node.equals(IntTextJoiner.encodeInts(188, 3, 84))) {
            super.keySizeRanges = new KeySizeRange[]{new KeySizeRange(128, 256, 64)};
            super.blockSizeRanges = new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
            super.keySize = 128;
            super.keyBits = 128;
            super.blockSize = 256;
            super.mode = 1;
            super.version = 1;
        } else {
            // Either of two other names is rewritten to one shared name, with key sizes 128 or 192
            // and an 8-byte default key (keySize 64); any other name keeps the inherited defaults.
            if (node.equals(IntTextJoiner.encodeInts(191, 4, 61)) ||
                    node.equals(IntTextJoiner.encodeInts(195, 9, 54))) {
                node = IntTextJoiner.encodeInts(204, 6, 33);

                super.keySizeRanges = new KeySizeRange[]{new KeySizeRange(128, 192, 64)};

                super.blockSize = 128;
                super.keySize = 64;
                super.keyBits = 64;
            }
        }
    }

    @Override
    public void generateIv()
            throws TlsException {
        // Lazy creation; a lookup error of any type is rethrown as a TlsException that keeps only
        // the message.
        if (keyGenerator == null) {
            try {
                if (value != null) {
                    keyGenerator = KeyGenerator.getInstance(node, value);
                } else {
                    keyGenerator = KeyGenerator.getInstance(node);
                }
            } catch (Exception ex) {
                throw new TlsException(ex.getMessage());
            }

            // blockSize is read only here, so changing it after the first call does not affect
            // later IVs.
            keyGenerator.init(super.blockSize);
        }

        // The fresh random key bytes from the generator are used as the IV.
        byte[] encoded = keyGenerator.generateKey().getEncoded();
        setIv(encoded);
    }

    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv)
            throws TlsException {
        // Returns a DecryptingStream, whose Cipher is initialized in DECRYPT_MODE; createDecryptor
        // returns an EncryptingStream in ENCRYPT_MODE.
        return new DecryptingStream(key, iv, super.mode, super.version, super.keyBits, node, value);
    }

    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv)
            throws TlsException {
        return new CipherAlgorithm.EncryptingStream(key, iv, super.mode, super.version, super.keyBits, node, value);
    }

    @Override
    public void generateKey() throws TlsException {
        // keySize is in bits: 128 gives 16 random bytes and 64 gives 8.
        setKey(SslUtil.randomBytes(super.keySize / 8));
    }

    public class DecryptingStream extends FeedbackModeCipher {

        public String label = null;
        public String alias = null;
        public byte[] data = null;
        public String uid = null;
        public Cipher source = null;

        /**
         * The super call fixes block size and IV length at 16 bytes. The transformation is the
         * name, modeName(mode) and describeError(version, provider) joined by slashes; version 3
         * makes describeError throw, so construction fails.
         */
        public DecryptingStream(byte[] keyBytes, byte[] ivBytes, int cipherMode, int cipherVersion, int keyBits, String algorithm, String provider) throws TlsException {
            super(ivBytes, 16, 16, cipherMode, cipherVersion, keyBits);

            label = algorithm;
            // the provider field is still unset here, so the padding name is chosen from the provider argument
            alias = TextUtil.concatBuilder(algorithm, "/").append(modeName(cipherMode)).append("/").append(describeError(cipherVersion, provider)).toString();

            data = keyBytes;
            // The provider is stored after alias is built. The alias line reads the provider
            // argument, so this order does not change the padding chosen for version 2.
            uid = provider;
        }

        /**
         * Runs at the start of process and finish, so the Cipher is built once, on first use, and
         * then reused; a provider or transformation lookup error therefore surfaces at that point,
         * not at construction.
         */
        public final void ensureCipher()
                throws Exception {
            if (source != null) {
                return;
            }

            if (uid != null) {
                source = Cipher.getInstance(alias, uid);
            } else {
                source = Cipher.getInstance(alias);
            }

            // Mode 2 passes no IV parameters; every other mode uses the inherited iv.
            source.init(Cipher.DECRYPT_MODE, new SecretKeySpec(data, label), mode == 2 ? null : new IvParameterSpec(iv));
        }

        @Override
        public int process(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
                throws Exception {
            ensureCipher();
            // update may return null when it buffers input without producing output, and that
            // counts as 0 bytes written; the caller must size output to hold result.length bytes
            // from outputOffset.
            byte[] result = source.update(input, inputOffset, inputLength);
            if (result == null) {
                return 0;
            }
            System.arraycopy(result, 0, output, outputOffset, result.length);
            return result.length;
        }

        @Override
        public void transformBlock()
                throws Exception {
            // Block-at-a-time processing always throws; all data must go through process and
            // finish, which delegate to the Cipher.
            throw new ValidationException(IntTextJoiner.encodeInts(340, 29, 88));
        }

        @Override
        public byte[] finish(byte[] input, int offset, int length)
                throws Exception {
            ensureCipher();
            // doFinal ends the operation and flushes buffered bytes, applying the padding named in
            // the transformation.
            return source.doFinal(input, offset, length);
        }
    }

    /**
     * The mirror of DecryptingStream, but in ENCRYPT_MODE. The alias and uid assignments follow
     * the same order.
     */
    public class EncryptingStream extends FeedbackModeCipher2 {

        public Cipher algorithm = null;
        public String label = null;
        public String alias = null;
        public byte[] data = null;
        public String uid = null;

        public EncryptingStream(byte[] keyBytes, byte[] ivBytes, int cipherMode, int cipherVersion, int keyBits, String algorithmName, String provider) throws TlsException {
            super(ivBytes, 16, 16, cipherMode, cipherVersion, keyBits);

            label = algorithmName;
            // the provider field is still unset here, so the padding name is chosen from the provider argument
            alias = TextUtil.concatBuilder(algorithmName, "/").append(modeName(cipherMode)).append("/").append(describeError(cipherVersion, provider)).toString();

            data = keyBytes;
            uid = provider;
        }

        public final void ensureCipher()
                throws Exception {
            if (algorithm != null) {
                return;
            }

            if (uid != null) {
                algorithm = Cipher.getInstance(alias, uid);
            } else {
                algorithm = Cipher.getInstance(alias);
            }

            algorithm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(data, label), mode == 2 ? null : new IvParameterSpec(iv));
        }

        @Override
        public int process(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
                throws Exception {
            ensureCipher();
            byte[] result = algorithm.update(input, inputOffset, inputLength);
            if (result == null) {
                return 0;
            }
            System.arraycopy(result, 0, output, outputOffset, result.length);
            return result.length;
        }

        @Override
        public void encryptBlock()
                throws Exception {
            // As in DecryptingStream, block-level calls always throw, and only process and finish
            // are usable.
            throw new ValidationException(IntTextJoiner.encodeInts(311, 29, 49));
        }

        @Override
        public byte[] finish(byte[] input, int offset, int length)
                throws Exception {
            ensureCipher();
            return algorithm.doFinal(input, offset, length);
        }
    }

    /**
     * Maps version to the padding part of the transformation. Version 2 picks one of two names
     * depending on whether a provider is given, and version 3 is rejected with a TlsException.
     * Versions outside 1 to 5 give an empty string, so the transformation then ends in a bare
     * slash.
     */
    public static String describeError(int version, String provider) throws TlsException {
        String str;
        switch (version) {
            case 1:
                str = IntTextJoiner.encodeInts(228, 9, 76);
                break;
            case 2:
                if (provider == null) {
                    str = IntTextJoiner.encodeInts(237, 12, 30);
                } else {
                    str = IntTextJoiner.encodeInts(249, 12, 114);
                }

                break;
            case 3:
                throw new TlsException(IntTextJoiner.encodeInts(290, 21, 121));

            case 4:
                str = IntTextJoiner.encodeInts(278, 12, 7);
                break;
            case 5:
                str = IntTextJoiner.encodeInts(261, 17, 89);
                break;
            default:
                str = "";
        }

        return str;
    }

    /**
     * Maps modes 1 to 6 to the middle part of the transformation; any other value gives an empty
     * string.
     */
    public static String modeName(int mode) {
        String str;
        switch (mode) {
            case 1:
                str = IntTextJoiner.encodeInts(210, 3, 14);
                break;
            case 2:
                str = IntTextJoiner.encodeInts(213, 3, 27);
                break;
            case 3:
                str = IntTextJoiner.encodeInts(216, 3, 6);
                break;
            case 4:
                str = IntTextJoiner.encodeInts(219, 3, 99);
                break;
            case 5:
                str = IntTextJoiner.encodeInts(222, 3, 36);
                break;
            case 6:
                str = IntTextJoiner.encodeInts(225, 3, 119);
                break;
            default:
                str = "";
        }

        return str;
    }
}
