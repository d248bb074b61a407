/*
 * Keccak subclass with a 512-bit output and a 136-byte rate that pads the buffered tail and then
 * squeezes the output lanes itself.
 */
package crypto;

public class Sha3_512Digest extends Keccak {

    public Sha3_512Digest() {
        this.count = 512;
        this.rateBytes = 136;
    }

    @Override
    public byte[] finalDigest() {
        byte[] ext = buffer4;
        int len = bufferLength;
        // Rounds up to the next multiple of rateBytes and always adds at least one byte: 0
        // buffered bytes give 136, and 136 give 272.
        byte[] msg = new byte[len + rateBytes - len % rateBytes];
        System.arraycopy(ext, 0, msg, 0, len);
        msg[len] = 31;
        msg[rateBytes - 1] = (byte)(msg[rateBytes - 1] ^ 0x80);
        buffer = new byte[count / 8];
        int pos = 0;
        // Each pass copies, low byte first, the first rateBytes/8 lanes, which is 17 here or up to
        // 136 bytes. The 64 output bytes therefore need one pass, and any later pass absorbs a
        // zero block.
        while (pos < count / 8) {
            absorb(msg, rateBytes);
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 5; j++) {
                    if (i * 5 + j < rateBytes / 8) {
                        long v = state[j][i];
                        for(int k = 0; k < 8 && pos < count / 8; k++, pos++) {
                            buffer[pos] = (byte)v;
                            v >>= 8;
                        }
                    }
                }
            }
            msg = new byte[rateBytes];
        }
        return buffer;
    }
}
