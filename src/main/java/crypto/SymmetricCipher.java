/*
 * Cipher spec whose engines buffer all data and hand it to CcmCipher.processCcm only at finish:
 * TagAeadEngine calls it with true and leaves a tagLength-byte result in state.output, while
 * StreamingAeadEngine calls it with false against a tag supplied at construction. The constructor
 * fixes the size ranges and defaults; generateKey makes a defaultKeySize/8, that is 32-byte,
 * random key and generateIv an 11-byte nonce. EngineState carries key, nonce, associated data and
 * tag between an engine and processCcm.
 */
package crypto;

public class SymmetricCipher extends KeyedCipherSpec {

    public SymmetricCipher() throws TlsException {
        blockSizeRanges = new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
        altKeySizeRanges = new KeySizeRange[]{new KeySizeRange(128, 256, 64)};
        keySizeRanges = new KeySizeRange[]{new KeySizeRange(8, 128, 8)};
        defaultKeySize = 256;
        defaultIvSize = 128;
        defaultTagSize = 128;
        setKeySize(defaultIvSize);
    }

    @Override
    public void generateKey() throws TlsException {
        byte[] key = SslUtil.randomBytes(defaultKeySize / 8);
        setKey(key);
    }

    @Override
    public DataHolder2 createEngine(byte[] key, byte[] nonce, byte[] associatedData) throws TlsException {
        // keySize is passed as tagBits, so the tag length becomes keySize/8 bytes.
        return new TagAeadEngine(key, nonce, associatedData, keySize, defaultTagSize);
    }

    public class EngineState {
        public byte[] key = null;
        public byte[] nonce = null;
        public byte[] associatedData = null;
        public byte[] output = null;
        /**
         * 12 holds only until an engine constructor overwrites it with tagBits/8.
         */
        public int tagLength = 12;
    }

    @Override
    public void generateIv() throws TlsException {
        setNonce(SslUtil.randomBytes(11));
    }

    @Override
    public DataHolder2 createEngineWithTag(byte[] key, byte[] nonce, byte[] associatedData, byte[] tag) throws TlsException {
        return new StreamingAeadEngine(key, nonce, associatedData, tag, keySize, defaultTagSize);
    }

    public class TagAeadEngine extends FeedbackModeCipher2 implements DataHolder2 {

        public ByteArrayBuilder buffer = new ByteArrayBuilder();
        public EngineState state = new EngineState();

        public TagAeadEngine(byte[] key, byte[] nonce, byte[] associatedData, int tagBits, int feedbackBits) {
            super(nonce, 16, 16, 1, 1, feedbackBits);
            finished = true;
            ctr = true;
            state.nonce = nonce;
            state.key = key;
            state.associatedData = associatedData;
            state.tagLength = tagBits / 8;
        }

        @Override
        public void encryptBlock() throws Exception {
        }

        @Override
        public byte[] getData() {
            return state.output;
        }

        @Override
        public void setData(byte[] data) {
            state.output = data;
        }

        @Override
        public void processCtr(byte[] input, int offset, int length, byte[] output, int outputOffset) throws Exception {
            // Nothing is written to output here; all input is held in buffer, so results appear
            // only from finish.
            buffer.appendRange(input, offset, length);
        }

        @Override
        public byte[] finish(byte[] input, int offset, int length) throws Exception {
            buffer.appendRange(input, offset, length);
            // state.output is allocated with tagLength bytes before processCcm runs.
            state.output = new byte[state.tagLength];
            CcmCipher.processCcm(state, buffer.buffer, 0, buffer.count, true);
            // processCcm receives the builder's backing array and its count, and the returned
            // bytes are copied from that builder afterwards.
            return buffer.toByteArray();
        }

    }

    public class StreamingAeadEngine extends FeedbackModeCipher implements DataHolder2 {

        public ByteArrayBuilder buffer = new ByteArrayBuilder();
        public EngineState state = new EngineState();

        public StreamingAeadEngine(byte[] key, byte[] nonce, byte[] associatedData, byte[] tag, int tagBits, int feedbackBits) {
            super(nonce, 16, 16, 1, 1, feedbackBits);
            finished = true;
            ctr = true;
            state.nonce = nonce;
            state.key = key;
            state.associatedData = associatedData;
            state.tagLength = tagBits / 8;
            // The caller's tag is stored as state.output so processCcm sees it; setData can
            // replace it before finish.
            state.output = tag;
        }

        @Override
        public void transformBlock() throws Exception {
        }

        @Override
        public void processCtr(byte[] input, int offset, int length, byte[] output, int outputOffset) throws Exception {
            buffer.appendRange(input, offset, length);
        }

        @Override
        public byte[] getData() {
            return state.output;
        }

        @Override
        public void setData(byte[] data) {
            state.output = data;
        }

        @Override
        public byte[] finish(byte[] input, int offset, int length) throws Exception {
            buffer.appendRange(input, offset, length);
            CcmCipher.processCcm(state, buffer.buffer, 0, buffer.count, false);
            return buffer.toByteArray();
        }

    }

}
