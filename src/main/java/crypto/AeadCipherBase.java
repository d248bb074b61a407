package crypto;

/**
 * AES-GCM description whose engines run GcmCipher2's operations on a StreamState: keys of 128 to
 * 256 bits, a 12-byte nonce, and the tag length in keySize as SymmetricCipher keeps it.
 */
public class AeadCipherBase extends KeyedCipherSpec {

    public AeadCipherBase() throws TlsException {
        blockSizeRanges = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
        altKeySizeRanges = new KeySizeRange[] { new KeySizeRange(128, 256, 64) };
        keySizeRanges = new KeySizeRange[] { new KeySizeRange(32, 128, 8) };
        defaultKeySize = 256;
        defaultTagSize = 128;
        setKeySize(defaultTagSize);
    }

    @Override
    public void generateKey() throws TlsException {
        setKey(SslUtil.randomBytes(defaultKeySize / 8));
    }

    @Override
    public void generateIv() throws TlsException {
        setNonce(SslUtil.randomBytes(12));
    }

    @Override
    public DataHolder2 createEngine(byte[] key, byte[] nonce, byte[] associatedData) throws TlsException {
        return new GcmEncryptEngine(key, nonce, associatedData, keySize);
    }

    @Override
    public DataHolder2 createEngineWithTag(byte[] key, byte[] nonce, byte[] associatedData, byte[] tag)
            throws TlsException {
        return new GcmDecryptEngine(key, nonce, associatedData, tag, keySize);
    }

    /** The GHASH and counter state for key, nonce and additional data. */
    public static StreamState start(byte[] key, byte[] nonce, byte[] associatedData) throws TlsException {
        StreamState state = new StreamState();
        state.indexes = new int[64];
        state.count = AesEngine.expandKey(key, 0, key.length, state.indexes, new int[64]);
        GcmCipher2.absorbData(state);
        GcmCipher2.encryptAes(state, nonce);
        GcmCipher2.init(state, associatedData);
        return state;
    }

    public class GcmEncryptEngine extends FeedbackModeCipher2 implements DataHolder2 {
        public StreamState state;
        public byte[] tag;

        public GcmEncryptEngine(byte[] key, byte[] nonce, byte[] associatedData, int tagBits) throws TlsException {
            super(nonce, 16, 16, 1, 1, 16);
            ctr = true;
            finished = true;
            state = start(key, nonce, associatedData);
            tag = new byte[tagBits / 8];
        }

        @Override
        public void encryptBlock() throws Exception {
            byte[] out = new byte[counter.length];
            GcmCipher2.processBytes(state, counter, out, true);
            counter = out;
        }

        @Override
        public byte[] finish(byte[] input, int offset, int length) throws Exception {
            byte[] in = new byte[length];
            System.arraycopy(input, offset, in, 0, length);
            byte[] out = new byte[length];
            GcmCipher2.processBytes(state, in, out, true);
            GcmCipher2.doFinal(state, tag);
            return out;
        }

        @Override
        public byte[] getData() {
            return tag;
        }

        @Override
        public void setData(byte[] data) {
            tag = data;
        }
    }

    public class GcmDecryptEngine extends FeedbackModeCipher implements DataHolder2 {
        public StreamState state;
        public byte[] tag;

        public GcmDecryptEngine(byte[] key, byte[] nonce, byte[] associatedData, byte[] tag, int tagBits)
                throws TlsException {
            super(nonce, 16, 16, 1, 1, 16);
            ctr = true;
            finished = true;
            state = start(key, nonce, associatedData);
            this.tag = tag;
        }

        @Override
        public void transformBlock() throws Exception {
            byte[] plain = new byte[counter.length];
            GcmCipher2.processBytes(state, plain, counter, false);
            counter = plain;
        }

        /** The last ciphertext; fails when the tag does not match the one set. */
        @Override
        public byte[] finish(byte[] input, int offset, int length) throws Exception {
            byte[] ciphertext = new byte[length];
            System.arraycopy(input, offset, ciphertext, 0, length);
            byte[] plain = new byte[length];
            GcmCipher2.processBytes(state, plain, ciphertext, false);
            byte[] computed = new byte[tag == null ? 16 : tag.length];
            GcmCipher2.doFinal(state, computed);
            if (tag == null || !java.security.MessageDigest.isEqual(tag, computed)) {
                throw new javax.crypto.AEADBadTagException();
            }
            return plain;
        }

        @Override
        public byte[] getData() {
            return tag;
        }

        @Override
        public void setData(byte[] data) {
            tag = data;
        }
    }
}
