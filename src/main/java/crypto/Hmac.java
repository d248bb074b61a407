/*
 * Computes a keyed hash in the HMAC construction: the key is folded into inner and outer pads,
 * input is hashed after the inner pad, and that result is hashed again after the outer pad. The
 * constructor fixes the block size from the algorithm name, creates the two digests and then
 * installs the key. update2 buffers input into whole blocks for the inner digest, and finalDigest
 * completes both stages. reset clears the started flag so that a new key can be set.
 */
package crypto;

public abstract class Hmac extends DataHolder {

    public boolean started = false;
    public StreamDigest innerHash = null;
    public StreamDigest outerHash = null;
    public byte[] blockBuffer = null;
    public int bufferOffset = 0;
    public byte[] innerPad;
    public byte[] outerPad;
    public String algorithm;
    public int blockSize = 64;

    public Hmac(String algoName, byte[] key) throws TlsException {
        if (Base64Utils.equalsIgnoreCaseStr(algoName, IntFormatter2.formatIntTriple8(111, 4, 124))) {
            blockSize = 64;
        } else if (algoName.equalsIgnoreCase(IntFormatter2.formatIntTriple8(115, 6, 36))) {
            blockSize = 64;
        } else if (algoName.equalsIgnoreCase(IntFormatter2.formatIntTriple8(121, 6, 50))) {
            blockSize = 64;
        } else if (algoName.equalsIgnoreCase(IntFormatter2.formatIntTriple8(127, 6, 43))) {
            blockSize = 128;
        } else if (algoName.equalsIgnoreCase(IntFormatter2.formatIntTriple8(133, 6, 8))) {
            blockSize = 128;
        } else if (algoName.equalsIgnoreCase(IntFormatter2.formatIntTriple8(139, 3, 71))) {
            blockSize = 64;
        } else if (algoName.equalsIgnoreCase(IntFormatter2.formatIntTriple8(142, 9, 31))) {
            blockSize = 64;
        } else {
            // Unknown names fail here, before any pad or digest is created.
            throw new TlsException(IntFormatter2.formatIntTriple8(151, 21, 19) + algoName + IntFormatter2.formatIntTriple8(172, 18, 101));
        }
        innerPad = new byte[blockSize];
        outerPad = new byte[blockSize];
        algorithm = algoName;
        // Both digests must exist before setData below, which hashes keys longer than one block
        // with innerHash.
        innerHash = createDigest(algorithm);
        outerHash = createDigest(algorithm);
        started = false;
        // count is the digest length in bits, so the result buffer holds count / 8 bytes.
        count = SslUtil.getDigestBits(outerHash);
        this.buffer = new byte[count / 8];
        this.setData(key);
    }

    @Override
    public void reset() throws TlsException {
        started = false;
        bufferOffset = 0;
        innerHash.reset();
        outerHash.reset();
    }

    public StreamDigest createDigest(String name) throws TlsException {
        return SslUtil.lookupCipher(name);
    }

    @Override
    public void setData(byte[] data) throws TlsException {
        // Once input has been hashed, the key stays fixed until reset clears started.
        if (started) throw new TlsException(IntFormatter2.formatIntTriple8(190, 38, 22));
        // keys longer than a block are hashed first
        if (data == null) {
            this.data = new byte[0];
        } else if (data.length > blockSize) {
            // For example, with a 64-byte block an 80-byte key is replaced by its digest, while a
            // key of exactly 64 bytes is used as is.
            this.data = innerHash.digest(data);
        } else {
            this.data = (byte[]) data.clone();
        }
        // fill key pads with zero bytes
        for (int i = 0; i < blockSize; i++) {
            outerPad[i] = innerPad[i] = 0;
        }
        // copy key into pads
        System.arraycopy(this.data, 0, innerPad, 0, this.data.length);
        System.arraycopy(this.data, 0, outerPad, 0, this.data.length);
        // xor key pads with the inner and outer constants
        for (int i = 0; i < blockSize; i++) {
            // Bytes past the end of the key were zero, so here they become exactly 0x36 and 0x5C.
            innerPad[i] ^= 0x36;
            outerPad[i] ^= 0x5C;
        }
    }

    @Override
    public void update2(byte[] data, int offset, int length) throws TlsException {
        if (!started) { // process inner digest for the first time
            // The inner digest is reset here because setData may have used it to hash a long key.
            innerHash.reset();
            innerHash.process(innerPad, 0, blockSize, innerPad, 0);
            blockBuffer = new byte[blockSize];
            started = true;
        }
        // process input data
        for (int i = 0; i < length; ) {
            // k is whatever fits or remains: with block 64, bufferOffset 60 and 10 bytes, k is
            // first 4 (the block is processed and the offset returns to 0), then 6.
            int k = Math.min(blockBuffer.length - bufferOffset,
                    length - i);
            System.arraycopy(data, offset + i, blockBuffer, bufferOffset, k);
            i += k;
            // process a full buffer
            if ((bufferOffset += k) == blockBuffer.length) {
                innerHash.process(blockBuffer, 0, blockBuffer.length, blockBuffer, 0);
                bufferOffset = 0;
            }
        }
    }

    @Override
    public byte[] finalDigest() throws TlsException {
        // finish inner hash and retrieve its result
        if (!started) update2(new byte[0], 0, 0);
        byte[] pending = blockBuffer;
        // Only the partial block still held in the buffer is passed to finish.
        innerHash.finish(pending, 0, bufferOffset);
        bufferOffset = 0;
        byte[] innerResult = SslUtil.getDigestBytes(innerHash);
        // initialize outer hash; process outer pad
        outerHash.reset();
        outerHash.process(outerPad, 0, blockSize, outerPad, 0);
        // finally, process the inner hash result and get buffer output
        outerHash.finish(innerResult, 0, innerResult.length);
        System.arraycopy(outerHash.buffer, 0, buffer, 0, count / 8);
        return this.buffer;
    }
}
