/*
 * Encrypts or decrypts a buffer in place with AES in CCM mode and produces or checks its
 * authentication tag. processCcm validates the nonce, the tag buffer and the length limit held in
 * state, builds the first counter block and an engine over it, and pairs that engine with a CBC
 * stream keyed with the same key. On encryption, computeCbcMac runs over the plaintext first, its
 * result is passed through the engine to become the tag in state.output, and then the data is
 * processed block by block. On decryption, the tag and data go through the engine first, and then
 * the MAC is recomputed over the recovered bytes and compared with the tag.
 */
package crypto;

public class CcmCipher extends SymmetricCipher {
    public CcmCipher() throws TlsException {
        super();
    }

    public static void processCcm(SymmetricCipher.EngineState state, byte[] data, int offset, int length, boolean encrypt) throws TlsException {
        CipherEngine enc;
        byte[] padded;
        byte[] tail;
        byte[] bs = state.nonce;
        // The nonce must be 7 to 13 bytes long, which leaves 15 minus its length (2 to 8) bytes
        // for the message length field in the counter and B0 blocks.
        if (bs == null || bs.length < 7 || bs.length > 13) {
            throw new TlsException(StringLookup.getString(0, 14, 38));
        }
        byte[] bs2 = state.output;
        // state.output receives the tag on encryption and supplies the expected tag on decryption,
        // so its length must equal tagLength exactly.
        if (bs2 == null || bs2.length != state.tagLength) {
            throw new TlsException(StringLookup.getString(14, 23, 89));
        }
        // n is the width in bytes of the length field. With a 13-byte nonce n is 2, so length must
        // stay below 1 << 16 = 65536. Widths of 4 or more are not checked because any int length
        // fits in them.
        int n = 15 - bs.length;
        if (n < 4 && length >= 1 << n * 8) {
            throw new TlsException(StringLookup.getString(37, 22, 91));
        }
        // initial counter block: flags byte followed by the nonce
        byte[] counterBlock = new byte[16];
        // The flags byte holds n - 1 in its low three bits. The bytes after the nonce stay zero.
        counterBlock[0] = (byte)(n - 1 & 7);
        System.arraycopy(state.nonce, 0, counterBlock, 1, state.nonce.length);
        CipherBase counter = new AesEngine();
        counter.setIv(state.key);
        counter.setKey(counterBlock);
        counter.mode = 6;
        counter.version = 1;
        AesEngine cbc = new AesEngine();
        BlockCipherOutputStream cbcStream = new BlockCipherOutputStream(cbc, state.key);
        cbcStream.reset();
        // n2 is the step, in bytes, used to walk the data: the engine's keySize divided by 8.
        int n2 = counter.keySize / 8;
        if (encrypt) {
            enc = counter.createDecryptor();
            // The MAC is taken over the plaintext before the data is overwritten. It goes through
            // the engine ahead of any data block.
            padded = CcmCipher.computeCbcMac(state, cbcStream, data, offset, length);
            try {
                enc.process(padded, 0, padded.length, padded, 0);
            }
            catch (Exception e) {
                throw new TlsException(e.toString());
            }
            // Only the first tagLength bytes of the processed MAC become the tag.
            System.arraycopy(padded, 0, state.output, 0, state.tagLength);
            n = offset;
            // Full blocks are processed in place only while more than n2 bytes remain. For 40
            // bytes and n2 = 16, two blocks go through the loop and 8 bytes remain. A message of
            // exactly one block goes entirely to the tail path.
            while (n < offset + length - n2) {
                try {
                    enc.process(data, n, padded.length, data, n);
                }
                catch (Exception e) {
                    throw new TlsException(e.toString());
                }
                n += n2;
            }
            // The remainder, 1 to n2 bytes (or 0 for an empty message), is copied into a
            // zero-filled block for finish, and only the remaining bytes of the result are written
            // back.
            int remaining = offset + length - n;
            if (remaining > 0) {
                tail = new byte[n2];
                System.arraycopy(data, n, tail, 0, remaining);
            } else {
                tail = new byte[0];
            }
            try {
                padded = enc.finish(tail, 0, tail.length);
            }
            catch (Exception e) {
                throw new TlsException(e.toString());
            }
            System.arraycopy(padded, 0, data, n, remaining);
        } else {
            enc = counter.createEncryptor();
            // The received tag is copied into a zero-filled block and processed before the data,
            // in the same order used on encryption.
            padded = new byte[n2];
            boolean equals = true;
            try {
                System.arraycopy(state.output, 0, padded, 0, state.tagLength);
                enc.process(padded, 0, padded.length, padded, 0);
                // n is the count of bytes handled by process. n2 is reused for the leftover length
                // - n bytes, which go through finish in a zero-filled block and are copied back.
                n = enc.process(data, offset, length, data, offset);
                n2 = offset + length - n - offset;
                tail = new byte[padded.length];
                System.arraycopy(data, offset + n, tail, 0, n2);
                tail = enc.finish(tail, 0, tail.length);
                System.arraycopy(tail, 0, data, offset + n, n2);
            }
            catch (Exception e) {
                throw new TlsException(e.toString());
            }
            // data now refers to the recomputed MAC. The caller's buffer already holds the
            // decrypted bytes, even when the check below fails.
            data = CcmCipher.computeCbcMac(state, cbcStream, data, offset, length);
            // Every tag byte is compared without stopping at the first difference, and any
            // mismatch throws.
            for (n = 0; n < state.tagLength; ++n) {
                if (data[n] != padded[n]) {
                    equals = false;
                }
            }
            if (!equals) {
                throw new TlsException(StringLookup.getString(59, 31, 68));
            }
        }
    }

    /**
     * Feeds B0, the length-prefixed associated data and the message into cbc and returns its final
     * digest. processCcm passes a freshly reset stream.
     */
    public static byte[] computeCbcMac(SymmetricCipher.EngineState state, BlockCipherOutputStream cbc, byte[] data, int srcPos, int msgSize) throws TlsException {
        boolean adLength = false;
        byte[] bs = new byte[16];
        if (state.associatedData != null && state.associatedData.length > 0) {
            adLength = true;
        }
        if (adLength) {
            bs[0] = (byte)(bs[0] | 64);
        }
        // In the flags byte, 64 marks associated data, bits 3-5 hold (tagLength - 2) / 2 and bits
        // 0-2 hold the length-field width minus one. For a 16-byte tag, a 12-byte nonce and some
        // associated data this gives 64 | 56 | 2 = 122.
        bs[0] = (byte)(bs[0] | (byte)(((state.tagLength - 2) / 2 & 7) << 3));
        bs[0] = (byte)(bs[0] | (byte)(15 - state.nonce.length - 1 & 7));
        System.arraycopy(state.nonce, 0, bs, 1, state.nonce.length);
        // The message length is written big-endian from byte 15 backward, so 300 becomes 1 and 44
        // in bytes 14 and 15. A length of 0 writes nothing.
        int n = msgSize;
        for (int i = 1; n > 0; ++i) {
            bs[16 - i] = (byte)(n & 0xFF);
            n >>>= 8;
        }
        cbc.update2(bs, 0, 16);
        if (adLength) {
            int i;
            // Associated data shorter than 65280 bytes gets a two-byte big-endian length. Longer
            // data gets the marker bytes 0xFF 0xFE followed by a four-byte length.
            if (state.associatedData.length < 65280) {
                cbc.writeByte((byte)(state.associatedData.length >> 8));
                cbc.writeByte((byte)state.associatedData.length);
                i = 2;
            } else {
                cbc.writeByte((byte)(65535 >> 8));
                cbc.writeByte((byte)65534);
                cbc.writeByte((byte)(state.associatedData.length >> 24));
                cbc.writeByte((byte)(state.associatedData.length >> 16));
                cbc.writeByte((byte)(state.associatedData.length >> 8));
                cbc.writeByte((byte)state.associatedData.length);
                i = 6;
            }
            cbc.process(state.associatedData, 0, state.associatedData.length, null, 0);
            // The header plus associated data is zero-padded to a multiple of 16 bytes. With 13
            // bytes of data and a 2-byte header, one zero byte is added.
            if ((i + state.associatedData.length) % 16 != 0) {
                for (i = (i + state.associatedData.length) % 16; i != 16; ++i) {
                    cbc.writeByte((byte)0);
                }
            }
        }
        cbc.update2(data, srcPos, msgSize);
        return cbc.finalDigest();
    }
}
