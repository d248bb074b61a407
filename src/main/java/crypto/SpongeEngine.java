package crypto;

import java.nio.charset.StandardCharsets;

/**
 * ChaCha key stream with a chosen number of rounds (8, 12 or 20) for AesSpec's engines: 128- or
 * 256-bit keys, a 64-bit counter with an 8-byte nonce or a 32-bit one with a 12-byte nonce, the
 * counter stepping by the given increment per 64-byte block. The constant words are
 * Salsa20Core.SIGMA for 256-bit keys, TAU ("expand 16-byte k" read as Salsa20Core.SIGMA is) for
 * 128-bit ones.
 */
public class SpongeEngine {
    public static int[] TAU = new int[4];

    static {
        byte[] tau = "expand 16-byte k".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 4; i++) {
            TAU[i] = Salsa20Core.readLeInt(tau, 4 * i);
        }
    }

    public int[] state = new int[16];
    public byte[] block = new byte[64];
    public int blockPos = 64;
    public int rounds = 20;
    public int increment = 1;
    /** The counter takes two words (8-byte nonce) or one (12-byte nonce). */
    public boolean wideCounter = true;

    public void init(byte[] key, byte[] iv, long counter, int rounds, int increment) throws TlsException {
        this.rounds = rounds;
        this.increment = increment;
        System.arraycopy(key.length == 16 ? TAU : Salsa20Core.SIGMA, 0, state, 0, 4);
        for (int i = 0; i < 8; i++) {
            state[4 + i] = Salsa20Core.readLeInt(key, (4 * i) % key.length);
        }
        wideCounter = iv.length != 12;
        if (!wideCounter) {
            state[12] = (int) counter;
            for (int i = 0; i < 3; i++) {
                state[13 + i] = Salsa20Core.readLeInt(iv, 4 * i);
            }
        } else {
            state[12] = (int) counter;
            state[13] = (int) (counter >>> 32);
            state[14] = Salsa20Core.readLeInt(iv, 0);
            state[15] = Salsa20Core.readLeInt(iv, 4);
        }
        blockPos = 64;
    }

    public static void quarter(int[] x, int a, int b, int c, int d) {
        x[a] += x[b];
        x[d] = Salsa20Core.rotl(x[d] ^ x[a], 16);
        x[c] += x[d];
        x[b] = Salsa20Core.rotl(x[b] ^ x[c], 12);
        x[a] += x[b];
        x[d] = Salsa20Core.rotl(x[d] ^ x[a], 8);
        x[c] += x[d];
        x[b] = Salsa20Core.rotl(x[b] ^ x[c], 7);
    }

    public void nextBlock() {
        int[] x = (int[]) state.clone();
        for (int i = 0; i < rounds; i += 2) {
            quarter(x, 0, 4, 8, 12);
            quarter(x, 1, 5, 9, 13);
            quarter(x, 2, 6, 10, 14);
            quarter(x, 3, 7, 11, 15);
            quarter(x, 0, 5, 10, 15);
            quarter(x, 1, 6, 11, 12);
            quarter(x, 2, 7, 8, 13);
            quarter(x, 3, 4, 9, 14);
        }
        for (int i = 0; i < 16; i++) {
            int v = x[i] + state[i];
            block[4 * i] = (byte) v;
            block[4 * i + 1] = (byte) (v >>> 8);
            block[4 * i + 2] = (byte) (v >>> 16);
            block[4 * i + 3] = (byte) (v >>> 24);
        }
        long c = (state[12] & 0xFFFFFFFFL) + increment;
        state[12] = (int) c;
        if (wideCounter && (c >>> 32) != 0) {
            state[13]++;
        }
        blockPos = 0;
    }

    /** XORs the next key stream bytes into data in place. */
    public void process(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            if (blockPos == 64) {
                nextBlock();
            }
            data[i] ^= block[blockPos++];
        }
    }

    public void absorb(byte[] data) {
        process(data);
    }
}
