/*
 * Decompresses a DEFLATE stream piece by piece into a 32768-byte circular window. setInput hands
 * compressed bytes to a bit reader. step walks a state machine through block headers, stored
 * blocks, dynamic table reads and compressed data, and decodeCodes turns Huffman symbols into
 * literals and back-reference copies in the window. inflate hands pending window bytes to the
 * caller oldest first and calls step to decode more. The window's total counts bytes decoded but
 * not yet handed out, and both sides update it.
 */
package crypto;

public class InflaterBuffer {

    // DEFLATE length base values and extra-bit counts, filled by the constructor
    public static int[] LENGTH_BASE = new int[29];
    public static int[] LENGTH_EXTRA = new int[29];

    // DEFLATE distance base values and extra-bit counts, filled by the constructor
    public static int[] DIST_BASE = new int[32];
    public static int[] DIST_EXTRA = new int[32];

    /**
     * state selects the step phase: 0 block header, 1 to 3 stored block, 6 dynamic tables, 8
     * compressed data, 7 finished; mode selects the decodeCodes phase, 10 to 13.
     */
    public int state;
    public int mode;
    /**
     * bytesRead adds each length passed to setInput; bytesWritten adds each byte inflate copies
     * out.
     */
    public int bytesRead = 0;
    public int bytesWritten = 0;
    public BitReader input;
    public CircularBuffer window;
    /**
     * extraBits, copyLength and distance carry a back-reference across calls when decodeCodes
     * returns partway; storedLength holds the bytes of a stored block still to copy.
     */
    public int extraBits = 0;
    public int copyLength = 0;
    public int distance = 0;
    public int storedLength = 0;
    public boolean lastBlock = false;

    public HuffmanDecoder literalTable;
    public HuffmanDecoder distanceTable;
    public CodeLengthDecoder dynamicTables;

    // Number of bytes in the window that a back-reference may point to
    private int historyLength = 0;

    /**
     * Refills the shared static tables on every construction, always with the same values, then
     * creates an empty bit reader and the window.
     */
    public InflaterBuffer() {
        // Length codes 257 to 285 map to indices 0 to 28, and a length is LENGTH_BASE plus
        // LENGTH_EXTRA further bits: index 9 gives 13 plus one bit, so 13 or 14; index 28 is
        // exactly 258.
        LENGTH_BASE[0] = 3; LENGTH_BASE[1] = 4; LENGTH_BASE[2] = 5; LENGTH_BASE[3] = 6;
        LENGTH_BASE[4] = 7; LENGTH_BASE[5] = 8; LENGTH_BASE[6] = 9; LENGTH_BASE[7] = 10;
        LENGTH_BASE[8] = 11; LENGTH_BASE[9] = 13; LENGTH_BASE[10] = 15; LENGTH_BASE[11] = 17;
        LENGTH_BASE[12] = 19; LENGTH_BASE[13] = 23; LENGTH_BASE[14] = 27; LENGTH_BASE[15] = 31;
        LENGTH_BASE[16] = 35; LENGTH_BASE[17] = 43; LENGTH_BASE[18] = 51; LENGTH_BASE[19] = 59;
        LENGTH_BASE[20] = 67; LENGTH_BASE[21] = 83; LENGTH_BASE[22] = 99; LENGTH_BASE[23] = 115;
        LENGTH_BASE[24] = 131; LENGTH_BASE[25] = 163; LENGTH_BASE[26] = 195; LENGTH_BASE[27] = 227;
        LENGTH_BASE[28] = 258;

        LENGTH_EXTRA[0] = 0; LENGTH_EXTRA[1] = 0; LENGTH_EXTRA[2] = 0; LENGTH_EXTRA[3] = 0;
        LENGTH_EXTRA[4] = 0; LENGTH_EXTRA[5] = 0; LENGTH_EXTRA[6] = 0; LENGTH_EXTRA[7] = 0;
        LENGTH_EXTRA[8] = 1; LENGTH_EXTRA[9] = 1; LENGTH_EXTRA[10] = 1; LENGTH_EXTRA[11] = 1;
        LENGTH_EXTRA[12] = 2; LENGTH_EXTRA[13] = 2; LENGTH_EXTRA[14] = 2; LENGTH_EXTRA[15] = 2;
        LENGTH_EXTRA[16] = 3; LENGTH_EXTRA[17] = 3; LENGTH_EXTRA[18] = 3; LENGTH_EXTRA[19] = 3;
        LENGTH_EXTRA[20] = 4; LENGTH_EXTRA[21] = 4; LENGTH_EXTRA[22] = 4; LENGTH_EXTRA[23] = 4;
        LENGTH_EXTRA[24] = 5; LENGTH_EXTRA[25] = 5; LENGTH_EXTRA[26] = 5; LENGTH_EXTRA[27] = 5;
        LENGTH_EXTRA[28] = 0;

        // Distance codes 0 to 29 use DIST_BASE plus DIST_EXTRA bits; entries 30 and 31 stay 0 and
        // decodeCodes rejects those codes. Code 29 gives 24577 plus 13 bits, up to 32768.
        DIST_BASE[0] = 1; DIST_BASE[1] = 2; DIST_BASE[2] = 3; DIST_BASE[3] = 4;
        DIST_BASE[4] = 5; DIST_BASE[5] = 7; DIST_BASE[6] = 9; DIST_BASE[7] = 13;
        DIST_BASE[8] = 17; DIST_BASE[9] = 25; DIST_BASE[10] = 33; DIST_BASE[11] = 49;
        DIST_BASE[12] = 65; DIST_BASE[13] = 97; DIST_BASE[14] = 129; DIST_BASE[15] = 193;
        DIST_BASE[16] = 257; DIST_BASE[17] = 385; DIST_BASE[18] = 513; DIST_BASE[19] = 769;
        DIST_BASE[20] = 1025; DIST_BASE[21] = 1537; DIST_BASE[22] = 2049; DIST_BASE[23] = 3073;
        DIST_BASE[24] = 4097; DIST_BASE[25] = 6145; DIST_BASE[26] = 8193; DIST_BASE[27] = 12289;
        DIST_BASE[28] = 16385; DIST_BASE[29] = 24577;

        DIST_EXTRA[0] = 0; DIST_EXTRA[1] = 0; DIST_EXTRA[2] = 0; DIST_EXTRA[3] = 0;
        DIST_EXTRA[4] = 1; DIST_EXTRA[5] = 1; DIST_EXTRA[6] = 2; DIST_EXTRA[7] = 2;
        DIST_EXTRA[8] = 3; DIST_EXTRA[9] = 3; DIST_EXTRA[10] = 4; DIST_EXTRA[11] = 4;
        DIST_EXTRA[12] = 5; DIST_EXTRA[13] = 5; DIST_EXTRA[14] = 6; DIST_EXTRA[15] = 6;
        DIST_EXTRA[16] = 7; DIST_EXTRA[17] = 7; DIST_EXTRA[18] = 8; DIST_EXTRA[19] = 8;
        DIST_EXTRA[20] = 9; DIST_EXTRA[21] = 9; DIST_EXTRA[22] = 10; DIST_EXTRA[23] = 10;
        DIST_EXTRA[24] = 11; DIST_EXTRA[25] = 11; DIST_EXTRA[26] = 12; DIST_EXTRA[27] = 12;
        DIST_EXTRA[28] = 13; DIST_EXTRA[29] = 13;

        input = new BitReader();
        window = new CircularBuffer(32768);
        state = 0;
    }

    public int getAvailableIn() {
        return input.remaining();
    }

    /**
     * Always throws code 150; it never returns normally.
     */
    public void fail() {
        throw new ProtocolException(150, TripleFormatter.formatTripleTenth(117, 27, 30));
    }

    /**
     * Returns false when input runs out partway through a phase (the state is kept, so the next
     * call retries that phase) or when the stream is finished, and true when more work may follow.
     * Every exception inside, including ProtocolExceptions with other codes, leaves as code 101.
     */
    public boolean step() throws ProtocolException {
        try {
            switch (state) {
                case 7: // finished
                    return false;
                case 0: // block header
                    // The final block has been fully decoded, so no header after it is read.
                    if (lastBlock) {
                        state = 7;
                        return false;
                    }
                    // Bit 0 is the final-block flag and the next two bits the block type: 0
                    // stored, 1 fixed tables, 2 dynamic, 3 rejected. For example bt 3 is a final
                    // block with fixed tables.
                    int bt = input.readBits(3);
                    if (bt == -1) {
                        return false;
                    }
                    lastBlock = (bt & 1) == 1;
                    int bits = bt >> 1;
                    switch (bits) {
                        case 0: // stored block
                            // Stored data starts on a byte boundary, so the remaining bits of the
                            // current byte are dropped.
                            input.alignToByte();
                            state = 1;
                            return true;
                        case 1: // fixed Huffman tables
                            HuffmanDecoder probe;

                            // Build the fixed Huffman tables
                            try {
                                // Fixed literal/length code lengths: 8 bits for 0-143, 9 for
                                // 144-255, 7 for 256-279 and 8 for 280-287; the tables are rebuilt
                                // for each fixed block.
                                byte[] fixedLitLen = new byte[288];
                                for (int idx2 = 0; idx2 < 144; idx2++) {
                                    fixedLitLen[idx2] = 8;
                                }
                                for (int idx2 = 144; idx2 < 256; idx2++) {
                                    fixedLitLen[idx2] = 9;
                                }
                                for (int idx2 = 256; idx2 < 280; idx2++) {
                                    fixedLitLen[idx2] = 7;
                                }
                                for (int idx2 = 280; idx2 < 288; idx2++) {
                                    fixedLitLen[idx2] = 8;
                                }
                                probe = new HuffmanDecoder(fixedLitLen);
                            } catch (ProtocolException ex) {
                                probe = null;
                                if (ex.code != 101) {
                                    throw ex;
                                }
                            }
                            this.literalTable = probe;
                            try {
                                // In the fixed scheme all 32 distance codes are 5 bits long.
                                byte[] fixedDist = new byte[32];
                                for (int idx2 = 0; idx2 < 32; idx2++) {
                                    fixedDist[idx2] = 5;
                                }
                                probe = new HuffmanDecoder(fixedDist);
                            } catch (ProtocolException ex) {
                                probe = null;
                                if (ex.code != 101) {
                                    throw ex;
                                }
                            }
                            this.distanceTable = probe;
                            state = 8;
                            mode = 10;
                            return true;
                        case 2: // dynamic Huffman tables
                            // Each dynamic block gets a fresh CodeLengthDecoder, so its table
                            // description is read from scratch.
                            state = 6;
                            dynamicTables = new CodeLengthDecoder();
                            return true;
                        default:
                            throw new ProtocolException(101, TripleFormatter.formatTripleTenth(0, 19, 71));
                    }
                case 1: // stored block: read length
                    // A -1 from readBits means too few bits are available; state stays 1, so the
                    // length is read again on the next call.
                    storedLength = input.readBits(16);
                    if (storedLength == -1) {
                        return false;
                    }
                    state = 2;
                    // Fall through
                case 2: { // stored block: read one's complement of the length
                    int nlen = input.readBits(16);
                    if (nlen == -1) {
                        return false;
                    }
                    // The second 16-bit field must be the one's complement of the length: a length
                    // of 5 needs 0xFFFA.
                    if (nlen != (storedLength ^ 0xFFFF)) {
                        throw new ProtocolException(101, TripleFormatter.formatTripleTenth(19, 11, 63));
                    }
                    state = 3;
                    // Fall through
                }
                case 3: { // stored block: copy data
                    int copyCount = storedLength;
                    // fillFrom may copy fewer bytes than asked when input is short; the rest is
                    // copied on later calls, and copied bytes become history that back-references
                    // may reach.
                    int copied = window.fillFrom(input, copyCount);
                    storedLength -= copied;
                    historyLength = Math.min(historyLength + copied, window.size);
                    if (storedLength == 0) {
                        state = 0;
                        return true;
                    }
                    // Returns false only when the input is used up, telling the caller more is
                    // needed.
                    return !(input.readPos == input.endPos);
                }
                case 6: { // dynamic Huffman tables: read code lengths
                    // readTables returns false until the whole table description is read; its
                    // progress is kept between calls, and the falls-through let one call go
                    // straight on to decoding.
                    if (!dynamicTables.readTables(input)) {
                        return false;
                    }
                    CodeLengthDecoder tables = dynamicTables;
                    this.literalTable = new HuffmanDecoder(tables.literalLengths);
                    this.distanceTable = new HuffmanDecoder(tables.distanceLengths);
                    state = 8;
                    mode = 10;
                    // Fall through to decode
                }
                case 8: // compressed data
                    return decodeCodes();
                default:
                    throw new ProtocolException(199, TripleFormatter.formatTripleTenth(30, 22, 4));
            }
        } catch (Exception e) {
            throw new ProtocolException(101, TripleFormatter.formatTripleTenth(52, 31, 59));
        }
    }

    /**
     * Decodes while at least 258 bytes, the longest back-reference, are free, so one copy can
     * never overwrite output not yet handed out. Returns false when the bit reader runs short, and
     * true when the window fills or the block ends (state back to 0); mode and the copy fields
     * keep the position inside a back-reference between calls.
     */
    public final boolean decodeCodes() {
        CircularBuffer win = this.window;
        // Free space is the window size minus the bytes still waiting for inflate.
        int available = win.size - win.total;

        // Need at least 258 bytes of window space
        while (available >= 258) {
            int sym;
            int bp;

            switch (mode) {
                case 10: // literal/length/end-of-block
                    while (true) {
                        sym = literalTable.decode(input);
                        // Any symbol outside 0-255, including the -1 for short input, ends the
                        // literal run.
                        if ((sym & ~0xFF) != 0) {
                            break;
                        }
                        // Literal byte (0-255): put it in the window
                        win = window;
                        // total counts the new byte as pending output, and the mask wraps
                        // writePos.
                        win.total++;
                        win.data[win.writePos++] = (byte) sym;
                        win.writePos &= win.mask;
                        if (historyLength < win.size) {
                            historyLength++;
                        }
                        // Stops once fewer than 258 bytes are free; mode stays 10, so decoding
                        // resumes at the next symbol.
                        if (--available < 258) {
                            return true;
                        }
                    }
                    if (sym == -1) {
                        return false;
                    }
                    if (sym == 256) { // end of block
                        state = 0;
                        return true;
                    }
                    // Codes 257-285 become indices 0-28: code 265 gives index 8, base 11 with one
                    // extra bit, so a length of 11 or 12.
                    sym -= 257;
                    if (sym < 0 || sym >= LENGTH_BASE.length) {
                        throw new ProtocolException(101, TripleFormatter.formatTripleTenth(52, 31, 59));
                    }
                    copyLength = LENGTH_BASE[sym];
                    extraBits = LENGTH_EXTRA[sym];
                    mode = 11;
                    // Fall through to mode 11
                case 11: // length extra bits
                    if (extraBits > 0) {
                        // The extra bits are peeked and then skipped, so they are consumed only
                        // when all are present; on a shortfall mode stays 11 and nothing is lost.
                        bp = input.peekBits(extraBits);
                        if (bp < 0) {
                            return false;
                        }
                        copyLength += bp;
                        input.skipBits(extraBits);
                    }
                    mode = 12;
                    // Fall through to mode 12
                case 12: // distance code
                    sym = distanceTable.decode(input);
                    if (sym == -1) {
                        return false;
                    }
                    if (sym < 0 || sym >= 30) {
                        throw new ProtocolException(101, TripleFormatter.formatTripleTenth(52, 31, 59));
                    }
                    // Code 4, for example, gives base 5 with one extra bit, so a distance of 5 or
                    // 6.
                    distance = DIST_BASE[sym];
                    extraBits = DIST_EXTRA[sym];
                    mode = 13;
                    // Fall through to mode 13
                case 13: { // distance extra bits and copy
                    int copyLen = copyLength;

                    // If the copy does not fit, this returns with mode 13 and the fields kept; the
                    // distance extra bits are not yet read, so the whole step is redone later.
                    if (copyLen > available) {
                        return true;
                    }

                    // Read distance extra bits
                    if (extraBits > 0) {
                        bp = input.peekBits(extraBits);
                        if (bp < 0) {
                            return false;
                        }
                        distance += bp;
                        input.skipBits(extraBits);
                    }
                    int dist = distance;
                    // A distance may not reach back past the bytes produced so far, counted up to
                    // the window size.
                    if (dist <= 0 || dist > historyLength) {
                        throw new ProtocolException(101, TripleFormatter.formatTripleTenth(52, 31, 59));
                    }

                    win = window;
                    win.total += copyLen;
                    // Taking the mask as 32767, writePos 10 and distance 20 give src 32758; with a
                    // length of 15, src passes 32768 - 15 and the wrap-around path is taken.
                    int src = (win.writePos - dist) & win.mask;
                    int dst = win.writePos;

                    // Source or destination would run past the buffer end
                    if (src > win.size - copyLen || dst >= win.size - copyLen) {
                        // Byte-by-byte copy with wrap-around
                        for (int idx = 0; idx < copyLen; idx++) {
                            win.data[win.writePos++] = win.data[src];
                            win.writePos &= win.mask;
                            src++;
                            src &= win.mask;
                        }
                    } else if (copyLen > dist) {
                        // Repeating pattern: byte-by-byte
                        for (int idx = 0; idx < copyLen; idx++) {
                            win.data[win.writePos++] = win.data[src + idx];
                        }
                    } else {
                        // Non-overlapping: one array copy
                        System.arraycopy(win.data, src, win.data, dst, copyLen);
                        win.writePos += copyLen;
                    }

                    historyLength = Math.min(historyLength + copyLen, win.size);
                    // Free space shrinks by the copy before the loop checks it again.
                    available -= copyLength;
                    // Back to literal/length decoding
                    mode = 10;
                    continue;
                }
                default:
                    continue;
            }
        }

        return true;
    }

    /**
     * Finished means the final block has ended and every decoded byte has been handed out.
     */
    public boolean isFinished() {
        return state == 7 && window.total == 0;
    }

    /**
     * Puts any bytes the bit reader has not yet read in front of the new range, so no compressed
     * byte is lost between calls. bytesRead adds the caller's length, not the merged count.
     */
    public void setInput(byte[] data, int offset, int length) throws ProtocolException {
        byte[] merged = data;
        int start = offset;
        int count = length;
        if (input.readPos < input.endPos) {
            // Keep the unread bytes of the previous input in front of the new ones
            byte[] tmp = new byte[input.endPos - input.readPos + count];
            // With 3 unread bytes and 10 new ones, the result is a 13-byte array read from index
            // 0.
            System.arraycopy(input.data, input.readPos, tmp, 0,
                    input.endPos - input.readPos);
            System.arraycopy(merged, start, tmp,
                    input.endPos - input.readPos, count);
            start = 0;
            count = tmp.length;
            merged = tmp;
        }

        int end = start + count;
        // The range is checked after merging; a bad offset or length throws code 199.
        if (start < 0 || end > merged.length
                || start > end) {
            throw new ProtocolException(199, ChallengeUtil.xorDecode("Asevi`hs(f\u007f\u007f,bh/bp|tq", 0, 21, 21));
        }

        // If odd count, put first byte into bitReader separately
        if ((count & 1) != 0) {
            // The byte goes into the bit buffer above the bits already held and bitCount grows by
            // 8, leaving an even number of bytes in data.
            input.bitBuffer |= ((int) merged[start] & 0xFF) << input.bitCount;
            input.bitCount += 8;
            start++;
        }

        input.data = merged;
        input.readPos = start;
        input.endPos = end;
        bytesRead += length;
    }

    /**
     * Copies up to length decoded bytes into output at offset, oldest first, and returns the
     * count. It returns early when step makes no progress and nothing is pending, so a short count
     * means more input is needed or the stream has ended. A length of 0 or less throws code 199.
     */
    public int inflate(byte[] output, int offset, int length) throws ProtocolException {
        if (length <= 0) {
            throw new ProtocolException(199, TripleFormatter.formatTripleTenth(83, 34, 110));
        }
        int totalRead = 0;
        while (true) {
            CircularBuffer win = window;
            int end = win.writePos; // end of the range to hand out
            int available = win.total;

            if (length <= available) {
                // Pending bytes end at writePos; for a smaller request, end moves back to cover
                // only the oldest length bytes. Taking the mask as 32767, writePos 100, total 300
                // and length 50 give end 32618, so data 32568 to 32617 is copied.
                end = (end - available + length) & win.mask;
                available = length;
            }

            // A positive firstPart means the range wraps: writePos 100, total 300 and length 400
            // give end 100, available 300 and firstPart 200, so data 32568-32767 is copied before
            // data 0-99.
            int firstPart = available - end;
            int outPos = offset;
            int rest = available;
            if (firstPart > 0) {
                // The range wraps: copy the tail of the buffer first
                System.arraycopy(win.data, win.size - firstPart,
                        output, offset, firstPart);
                outPos = offset + firstPart;
                rest = end;
            }

            System.arraycopy(win.data, end - rest,
                    output, outPos, rest);

            // The copied bytes stop being pending, which frees window space for decodeCodes.
            win.total -= available;
            if (win.total < 0) {
                throw new ProtocolException(199, ChallengeUtil.xorDecode("ujneip$ke\u007f(ogc`hv", 0, 17, 19));
            }

            offset += available;
            totalRead += available;
            bytesWritten += available;
            length -= available;

            // Once the request is met, stepping goes on only until some output is pending or step
            // stops, so the next call finds data ready.
            if (length == 0) {
                // Decode ahead while the window is empty
                while (window.total <= 0 && step()) {
                    // keep stepping
                }
                return totalRead;
            }

            // Otherwise decode more and loop to copy it, stopping when step makes no progress and
            // nothing is pending.
            if (!step() && window.total <= 0) {
                return totalRead;
            }
        }
    }
}
