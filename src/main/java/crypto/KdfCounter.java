/*
 * Derives a byte string of any requested length by hashing the input followed by a 4-byte counter.
 * The counter counts up from 0 and the digests are joined end to end. label names the digest,
 * which SslUtil.lookupCipher resolves on each call.
 */
package crypto;

public class KdfCounter {
    public String label = TripleFormatter.formatTripleFourteenth(0, 4, 16);

    public void setLabel(String value) throws Exception {
        if (value == null) {
            throw new CodecArgumentException(TripleFormatter.formatTripleFourteenth(4, 5, 70));
        }
        this.label = value;
    }

    /**
     * outputLen 0 returns an empty array without hashing. Example with stepLen 20 and outputLen
     * 50: counters 0, 1 and 2 give 20 bytes, 20 bytes and then the first 10 bytes of the third
     * digest.
     */
    public byte[] deriveBytes(byte[] input, int outputLen) throws TlsException {
        if (input == null) {
            throw new CodecArgumentException(TripleFormatter.formatTripleFourteenth(9, 7, 120));
        } else if (outputLen < 0) {
            throw new IndexOutOfBoundsException(TripleFormatter.formatTripleFourteenth(16, 39, 32));
        }
        byte[] output = new byte[outputLen];
        StreamDigest md = SslUtil.lookupCipher(this.label);
        byte[] counter = new byte[4];
        int stepLen = md.count / 8;
        int pos = 0;
        int counterValue = 0;
        while (true) {
            int pos2 = pos;
            if (pos2 < outputLen) {
                // big-endian block counter appended after the input
                counter[0] = (byte) (counterValue >> 24);
                counter[1] = (byte) (counterValue >> 16);
                counter[2] = (byte) (counterValue >> 8);
                counter[3] = (byte) counterValue;
                byte[] inputCopy = new byte[input.length];
                md.update2(input, 0, input.length);
                System.arraycopy(input, 0, inputCopy, 0, input.length);
                md.finish(counter, 0, 4);
                byte[] hash = md.buffer;
                if (stepLen <= outputLen - pos2) {
                    System.arraycopy(hash, 0, output, pos2, stepLen);
                } else {
                    System.arraycopy(hash, 0, output, pos2, outputLen - pos2);
                }
                // The digest is reset before the next step, so each block hashes only the input
                // and its own counter.
                md.reset();
                counterValue++;
                pos = pos2 + stepLen;
            } else {
                return output;
            }
        }
    }
}
