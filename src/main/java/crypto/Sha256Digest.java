/*
 * SHA-256 digest: update2 copies bytes into the 64-byte buffer2, counts the message length in bits
 * across countHigh and countLow, and compresses each full block with processBlock. finalDigest
 * pads with 0x80, zeros and the 64-bit big-endian bit length, compresses the last block or two,
 * wipes the buffer, then writes hashState big-endian into count/8 bytes. finalized makes later
 * finalDigest calls return the same hash without padding again, and reset restores the initial
 * hash words and clears the counters. Round constants are computed from primes when the class
 * loads.
 */
package crypto;

import java.math.BigInteger;

public class Sha256Digest extends StreamDigest {
    // The first 32 bits of the fractional parts of the cube roots of the first 64 primes.
    public static final int[] ROUND_CONSTANTS = new int[64];

    static {
        BigInteger p = BigInteger.ONE;
        for (int i = 0; i < 64; i++) {
            p = p.nextProbablePrime();
            // Shifting left by 96 bits multiplies p by 2^96, so its cube root is the cube root of
            // p scaled by 2^32; intValue keeps only the low 32 bits, dropping the integer part.
            ROUND_CONSTANTS[i] = StateBase.root(p.shiftLeft(96), 3).intValue();
        }
    }

    public int[] hashState = new int[8];

    public int bufferOffset = 0;
    public Sha256Digest() {
        count = 256;
        reset();
    }

    @Override
    public byte[] finalDigest() {
        if (!finalized) {
            // Above 55 buffered bytes there is no room for 0x80 plus the 8-byte length, so padding
            // spills into another block; at offset 60, 0x80 goes to 60, zeros fill to 63, the
            // block is compressed, then zeros fill 0 to 55.
            if (bufferOffset > 55) {
                buffer2[bufferOffset++] = (byte) 0x80;
                while (bufferOffset < 64) {
                    buffer2[bufferOffset++] = (byte) 0x00;
                }

                processBlock();
                while (bufferOffset < 56) {
                    buffer2[bufferOffset++] = (byte) 0x00;
                }

            } else {
                buffer2[bufferOffset++] = (byte) 0x80;
                while (bufferOffset < 56) {
                    buffer2[bufferOffset++] = (byte) 0x00;
                }
            }

            // Bit length goes into bytes 56 to 63, high word first, each word most significant
            // byte first.
            buffer2[56] = (byte)(countHigh >>> 24);
            buffer2[57] = (byte)(countHigh >>> 16);
            buffer2[58] = (byte)(countHigh >>> 8);
            buffer2[59] = (byte)countHigh;
            buffer2[60] = (byte)(countLow >>> 24);
            buffer2[61] = (byte)(countLow >>> 16);
            buffer2[62] = (byte)(countLow >>> 8);
            buffer2[63] = (byte)countLow;

            processBlock();

            // The buffer and counters are cleared after the final block so no message bytes remain
            // in the object.
            for (int i = 0; i < buffer2.length; i++) {
                buffer2[i] = 0;
            }

            countLow = countHigh = 0;

            finalized = true;
        }

        // A new array is built on every call; with count 256 it has 32 bytes, byte i taking word
        // i/4 shifted by 8*(3 - i%4), so i = 5 takes word 1 shifted right 16.
        buffer = new byte[count / 8];

        for (int i=0; i < buffer.length; ++i) {
            buffer[i] = (byte)(hashState[i >>> 2] >>>
                    (8 * (3 - (i & 3))));
        }

        return buffer;
    }

    public int countHigh = 0;
    public int countLow = 0;
    public boolean finalized = false;
    public boolean overflowed = false;
    public byte[] buffer2 = new byte[64];

    @Override
    public void update2(byte[] buf, int offset, int length) {
        if (buf == null) {
            throw new CodecArgumentException(StringDecoder.xorDecode("", 0, 4, 57));
        }

        // Once the bit count has wrapped past 2^64, further input is ignored.
        while ((length > 0) && !overflowed) {

            --length;
            buffer2[bufferOffset++] = buf[offset++];
            // Each byte adds 8 bits; countLow wraps to 0 after 2^29 bytes and carries into
            // countHigh.
            if ((countLow += 8) == 0) {
                if (++countHigh == 0) {
                    overflowed = true;
                }
            }

            if (bufferOffset == 64) {
                processBlock();
            }
        }
    }

    @Override
    public void reset() {
        countLow = 0;
        countHigh = 0;
        bufferOffset = 0;
        hashState[0] = 0x6a09e667;
        hashState[1] = 0xbb67ae85;
        hashState[2] = 0x3c6ef372;
        hashState[3] = 0xa54ff53a;
        hashState[4] = 0x510e527f;
        hashState[5] = 0x9b05688c;
        hashState[6] = 0x1f83d9ab;
        hashState[7] = 0x5be0cd19;
        finalized = false;
        overflowed = false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy gets its own arrays filled element by element, so the clone and the original
        // can be updated independently.
        Sha256Digest ret = new Sha256Digest();
        copyStateTo(ret);
        return ret;
    }

    public void copyStateTo(Sha256Digest out) {
        for (int i = 0; i < hashState.length; i++) {
            out.hashState[i] = hashState[i];
        }
        out.bufferOffset = bufferOffset;
        for (int i=0; i < buffer2.length; i++) {
            out.buffer2[i] = buffer2[i];
        }
        out.countHigh = countHigh;
        out.countLow = countLow;
        out.finalized = finalized;
        out.overflowed = overflowed;
    }

    public final void processBlock() {
        int next = 0;
        int[] w = new int[64];
        for (int i = 0; i < 16; i++) {
            // Masks strip the sign extension Java applies to bytes, so each word is assembled
            // big-endian from unsigned bytes.
            w[i] = ((buffer2[next++] << 24) & 0xFF000000);
            w[i] |= ((buffer2[next++] << 16) & 0x00FF0000);
            w[i] |= ((buffer2[next++] << 8) & 0x0000FF00);
            w[i] |= (buffer2[next++] & 0x000000FF);
        }
        // Expands the 16 input words into the 64-word message schedule.
        for (int i = 16; i < 64; i++) {
            final int s0 = rotateRight(w[i - 15], 7) ^ rotateRight(w[i - 15], 18) ^ (w[i - 15] >>> 3);
            final int s1 = rotateRight(w[i - 2], 17) ^ rotateRight(w[i - 2], 19) ^ (w[i - 2] >>> 10);
            w[i] = w[i - 16] + s0 + w[i - 7] + s1;
        }
        int a = hashState[0];
        int b = hashState[1];
        int c = hashState[2];
        int d = hashState[3];
        int e = hashState[4];
        int f = hashState[5];
        int g = hashState[6];
        int h = hashState[7];
        for (int i = 0; i < 64; i++) {
            final int maj = (a & b) ^ (a & c) ^ (b & c);
            final int vector = (rotateRight(a, 2)) ^ (rotateRight(a, 13)) ^ (rotateRight(a, 22));
            final int t2 = maj + vector;
            final int ch = (e & f) ^ ((~e) & g);
            final int vector2 = (rotateRight(e, 6)) ^ (rotateRight(e, 11)) ^ (rotateRight(e, 25));
            final int t1 = h + vector2 + ch + ROUND_CONSTANTS[i] + w[i];
            h = g;
            g = f;
            f = e;
            e = d + t1;
            d = c;
            c = b;
            b = a;
            a = t1 + t2;
        }
        // Adds the round results into the chaining state; resetting bufferOffset lets the next
        // byte start a new block, which finalDigest relies on.
        hashState[0] += a;
        hashState[1] += b;
        hashState[2] += c;
        hashState[3] += d;
        hashState[4] += e;
        hashState[5] += f;
        hashState[6] += g;
        hashState[7] += h;
        bufferOffset = 0;
    }

    public final int rotateRight(int i, int n) {
        // Correct for n between 1 and 31; callers use only 2 to 25.
        return (i << (32 - n)) | (i >>> n);
    }

}
