/*
 * Generates a ChaCha keystream and XORs it into data in place, so the same call both encrypts and
 * decrypts. initState must run first: it lays out the constants, a 32-byte key, the counter and an
 * 8- or 12-byte nonce in input. update then feeds data through salsaBlock, which makes a new
 * 64-byte block whenever the position reaches a block boundary. bufferPos carries that position
 * across calls, so a later update continues with the unused keystream.
 */
package crypto;

import java.nio.charset.StandardCharsets;

public class Salsa20Core {

    // "expand 32-byte k" in ASCII, read as four little-endian words
    public static final int[] SIGMA = new int[4];

    static {
        byte[] sigma = "expand 32-byte k".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 4; i++)
            SIGMA[i] = readLeInt(sigma, i * 4);
    }

    /**
     * The 16-word block state built by initState; word 12 is the block counter, increased after
     * each generated block.
     */
    public int[] input = new int[16];
    /**
     * Scratch copy that the rounds mix.
     */
    public int[] jstate = new int[16];
    /**
     * Current 64-byte keystream block; bufferPos is the offset of the next byte to use.
     */
    public byte[] buffer = new byte[64];
    public int bufferPos = 0;

    public Salsa20Core() {
        reset();
    }

    /**
     * Zeros the state, scratch and keystream so the next stream starts at a block boundary.
     */
    public void reset() {
        for (int i = 0; i <16; ++i)
            jstate[i] = input[i] = 0;
        for (int i = 0; i < 64; i++)
            buffer[i] = 0;
        bufferPos = 0;
    }

    /**
     * Little-endian: the bytes 01 02 03 04 give 0x04030201. Each shifted byte is masked because
     * Java sign-extends bytes; for example, 0x80 at off + 1 would otherwise set every upper bit.
     */
    public static int readLeInt(byte[] buf, int off) {
        return (buf[off] & 0xff) |
            (buf[off + 1] << 8) & 0xff00 |
            (buf[off + 2] << 16) & 0xff0000 |
            (buf[off + 3] << 24) & 0xff000000;
    }

    /**
     * For n from 1 to 31, v >>> -n shifts by 32 - n, because Java uses only the low five bits of a
     * shift count; rotl(0x80000001, 1) is 3.
     */
    public static int rotl(int v, int n) {
        return (v << n) | (v >>> -n);
    }

    /**
     * key must hold at least 32 bytes, read as eight little-endian words into input[4] to
     * input[11].
     */
    public void initState(byte[] key, byte[] nonce, long counter) {
        System.arraycopy(SIGMA, 0, input, 0, 4);
        input[4] = readLeInt(key, 0 * 4);
        input[5] = readLeInt(key, 1 * 4);
        input[6] = readLeInt(key, 2 * 4);
        input[7] = readLeInt(key, 3 * 4);
        input[8] = readLeInt(key, 4 * 4);
        input[9] = readLeInt(key, 5 * 4);
        input[10] = readLeInt(key, 6 * 4);
        input[11] = readLeInt(key, 7 * 4);

        if (nonce.length == 12) {
            // 32-bit counter, 96-bit nonce
            input[12] = (int) counter;
            input[13] = readLeInt(nonce, 0 * 4);
            input[14] = readLeInt(nonce, 1 * 4);
            input[15] = readLeInt(nonce, 2 * 4);
        }
        else if (nonce.length == 8) {
            // 64-bit counter, 64-bit nonce
            input[12] = (int) counter;
            // Example: counter 0x100000002 puts 2 in word 12 and 1 in word 13.
            input[13] = (int) (counter >>> 32);
            input[14] = readLeInt(nonce, 0 * 4);
            input[15] = readLeInt(nonce, 1 * 4);
        }
    }

    /**
     * Example: an update of 10 bytes makes block 0 and uses bytes 0 to 9, leaving bufferPos 10. A
     * following update of 60 bytes uses bytes 10 to 63 of that block, makes the next block at its
     * 55th byte, and leaves bufferPos at 6.
     */
    public void update(byte[] content)
        throws TlsException {
        Salsa20Core.salsaBlock(content, input, jstate, buffer, bufferPos);
        bufferPos += content.length;
        bufferPos %= 64;
    }

    // ChaCha block function: at each 64-byte block boundary, 20 rounds are run over a copy of
    // the state to refill the keystream buffer; the data is XORed with the keystream in place.
    public static void salsaBlock(byte[] encBuf, int[] jctx, int[] jstate, byte[] buffer, int contentOff)
        throws TlsException {

        // contentOff is where the previous call stopped within the block, so a block is generated
        // only when the running position is a multiple of 64; the first byte of a fresh stream, at
        // position 0, generates block 0.
        for (int i = 0; i < encBuf.length; ++i) {
            int blockpos = (contentOff + i) % 64;
            if (blockpos == 0) {
                // The rounds work on this copy so the input words survive for the addition after
                // the rounds.
                System.arraycopy(jctx, 0, jstate, 0, 16);

                // Each pass of the loop does one column round and one diagonal round, so the 20
                // rounds take 10 passes.
                int rounds = 20;
                while (rounds > 0) {
                    // column rounds
                    jstate[0] += jstate[4];
                    jstate[12] = rotl(jstate[12] ^ jstate[0], 16);
                    jstate[8] += jstate[12];
                    jstate[4] = rotl(jstate[4] ^ jstate[8], 12);
                    jstate[0] += jstate[4];
                    jstate[12] = rotl(jstate[12] ^ jstate[0], 8);
                    jstate[8] += jstate[12];
                    jstate[4] = rotl(jstate[4] ^ jstate[8], 7);

                    jstate[1] += jstate[5];
                    jstate[13] = rotl(jstate[13] ^ jstate[1], 16);
                    jstate[9] += jstate[13];
                    jstate[5] = rotl(jstate[5] ^ jstate[9], 12);
                    jstate[1] += jstate[5];
                    jstate[13] = rotl(jstate[13] ^ jstate[1], 8);
                    jstate[9] += jstate[13];
                    jstate[5] = rotl(jstate[5] ^ jstate[9], 7);

                    jstate[2] += jstate[6];
                    jstate[14] = rotl(jstate[14] ^ jstate[2], 16);
                    jstate[10] += jstate[14];
                    jstate[6] = rotl(jstate[6] ^ jstate[10], 12);
                    jstate[2] += jstate[6];
                    jstate[14] = rotl(jstate[14] ^ jstate[2], 8);
                    jstate[10] += jstate[14];
                    jstate[6] = rotl(jstate[6] ^ jstate[10], 7);

                    jstate[3] += jstate[7];
                    jstate[15] = rotl(jstate[15] ^ jstate[3], 16);
                    jstate[11] += jstate[15];
                    jstate[7] = rotl(jstate[7] ^ jstate[11], 12);
                    jstate[3] += jstate[7];
                    jstate[15] = rotl(jstate[15] ^ jstate[3], 8);
                    jstate[11] += jstate[15];
                    jstate[7] = rotl(jstate[7] ^ jstate[11], 7);

                    // diagonal rounds
                    jstate[0] += jstate[5];
                    jstate[15] = rotl(jstate[15] ^ jstate[0], 16);
                    jstate[10] += jstate[15];
                    jstate[5] = rotl(jstate[5] ^ jstate[10], 12);
                    jstate[0] += jstate[5];
                    jstate[15] = rotl(jstate[15] ^ jstate[0], 8);
                    jstate[10] += jstate[15];
                    jstate[5] = rotl(jstate[5] ^ jstate[10], 7);

                    jstate[1] += jstate[6];
                    jstate[12] = rotl(jstate[12] ^ jstate[1], 16);
                    jstate[11] += jstate[12];
                    jstate[6] = rotl(jstate[6] ^ jstate[11], 12);
                    jstate[1] += jstate[6];
                    jstate[12] = rotl(jstate[12] ^ jstate[1], 8);
                    jstate[11] += jstate[12];
                    jstate[6] = rotl(jstate[6] ^ jstate[11], 7);

                    jstate[2] += jstate[7];
                    jstate[13] = rotl(jstate[13] ^ jstate[2], 16);
                    jstate[8] += jstate[13];
                    jstate[7] = rotl(jstate[7] ^ jstate[8], 12);
                    jstate[2] += jstate[7];
                    jstate[13] = rotl(jstate[13] ^ jstate[2], 8);
                    jstate[8] += jstate[13];
                    jstate[7] = rotl(jstate[7] ^ jstate[8], 7);

                    jstate[3] += jstate[4];
                    jstate[14] = rotl(jstate[14] ^ jstate[3], 16);
                    jstate[9] += jstate[14];
                    jstate[4] = rotl(jstate[4] ^ jstate[9], 12);
                    jstate[3] += jstate[4];
                    jstate[14] = rotl(jstate[14] ^ jstate[3], 8);
                    jstate[9] += jstate[14];
                    jstate[4] = rotl(jstate[4] ^ jstate[9], 7);

                    rounds -= 2;
                }

                // Adding the original input words back and writing each sum little-endian fills
                // the 64-byte block.
                for (int k = 0; k < 16; k++) {
                    int v = jstate[k] + jctx[k];
                    buffer[k * 4 + 0] = (byte) v;
                    buffer[k * 4 + 1] = (byte) (v >>> 8);
                    buffer[k * 4 + 2] = (byte) (v >>> 16);
                    buffer[k * 4 + 3] = (byte) (v >>> 24);
                }

                // block counter must not wrap around
                if (++jctx[12] == 0)
                    throw new TlsException(ChallengeUtil.xorDecode("", 0, 28, 0));
            }

            // Applying the same keystream byte again, with the same key, nonce and counter,
            // restores the data.
            encBuf[i] ^= buffer[blockpos];
        }
    }
}
