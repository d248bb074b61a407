/*
 * Collects LZ77 literals and matches for one DEFLATE block and writes them out as a
 * dynamic-Huffman block. addLiteral and addMatch append to two parallel 16384-entry buffers and
 * count symbol frequencies in the literal and distance trees, returning true once the buffers are
 * full. flushBlock builds both trees, derives the code-length tree from their code lengths, writes
 * the block header and trees to a BitOutputBuffer, and replays the buffered symbols with their
 * extra bits. reset replaces the trees and clears the buffers before the next block.
 */
package crypto;

public class DeflaterHuffman {
    public LzEncoder literalTree;
    public LzEncoder distanceTree;
    public CodeLengthTree codeLengthTree;
    /**
     * symbols and distances are parallel arrays. A distance of 0 marks symbols[i] as a literal
     * byte; otherwise symbols[i] holds the match length minus 3 and distances[i] the match
     * distance.
     */
    public byte[] symbols;
    public short[] distances;
    public int symbolCount;
    // transmission order of the code length alphabet
    public byte[] codeLengthOrder;

    public DeflaterHuffman() {
        this.codeLengthOrder = new byte[19];
        this.codeLengthOrder[0] = 16;
        this.codeLengthOrder[1] = 17;
        this.codeLengthOrder[2] = 18;
        this.codeLengthOrder[3] = 0;
        this.codeLengthOrder[4] = 8;
        this.codeLengthOrder[5] = 7;
        this.codeLengthOrder[6] = 9;
        this.codeLengthOrder[7] = 6;
        this.codeLengthOrder[8] = 10;
        this.codeLengthOrder[9] = 5;
        this.codeLengthOrder[10] = 11;
        this.codeLengthOrder[11] = 4;
        this.codeLengthOrder[12] = 12;
        this.codeLengthOrder[13] = 3;
        this.codeLengthOrder[14] = 13;
        this.codeLengthOrder[15] = 2;
        this.codeLengthOrder[16] = 14;
        this.codeLengthOrder[17] = 1;
        this.codeLengthOrder[18] = 15;
        // The trees have 286 literal/length symbols, 30 distance symbols and 19 code-length
        // symbols, with 15, 15 and 7 as the DEFLATE limits on code length.
        this.literalTree = new LzEncoder(286, 15);
        this.distanceTree = new LzEncoder(30, 15);
        this.codeLengthTree = new CodeLengthTree(19, 7);
        this.symbols = new byte[16384];
        this.distances = new short[16384];
        this.symbolCount = 0;
    }

    /**
     * Replaces all three trees, which drops the previous block's frequencies, and zeroes both
     * buffers before clearing symbolCount. flushBlock does none of this itself.
     */
    public void reset() {
        this.literalTree = new LzEncoder(286, 15);
        this.distanceTree = new LzEncoder(30, 15);
        this.codeLengthTree = new CodeLengthTree(19, 7);
        int i = 0;
        while (true) {
            if (i >= 16384) {
                this.symbolCount = 0;
                return;
            }
            this.symbols[i] = 0;
            this.distances[i] = 0;
            ++i;
        }
    }

    /**
     * symbol must be 0 to 255, since it indexes the literal frequencies and is stored as a byte. A
     * true result means the buffer is full and the next add would index past it.
     */
    public boolean addLiteral(int symbol) {
        this.symbols[this.symbolCount] = ((byte) symbol);
        this.distances[this.symbolCount++] = 0;
        this.literalTree.frequencies[symbol]++;
        return this.symbolCount == 16384;
    }

    /**
     * length must be 3 to 258 so that length - 3 fits in a byte, and distance must be at least 1,
     * because a stored 0 is read back as a literal. A distance of 32768 is stored in the short as
     * -32768 and recovered by masking with 65535.
     */
    public boolean addMatch(int length, int distance) {
        this.symbols[this.symbolCount] = ((byte) (length - 3));
        this.distances[this.symbolCount++] = (short) distance;
        this.literalTree.frequencies[this.lengthCode(length - 3)]++;
        this.distanceTree.frequencies[this.floorLog2(distance)]++;
        return this.symbolCount == 16384;
    }

    public void flushBlock(BitOutputBuffer out, boolean eof) throws ValidationException {
        // One count for symbol 256, the end-of-block code, guarantees that it gets a code.
        ++this.literalTree.frequencies[256];
        this.literalTree.build();
        this.distanceTree.build();
        this.literalTree.encode();
        this.distanceTree.encode();
        this.literalTree.countSymbols(this.codeLengthTree);
        this.distanceTree.countSymbols(this.codeLengthTree);
        this.codeLengthTree.build();
        // blTreeCodes ends one past the last codeLengthOrder entry with a non-zero code length,
        // and never below 4. If that entry is index 10, 11 lengths are sent.
        int blTreeCodes = 4;
        int i = 18;
        while (true) {
            if (i <= blTreeCodes) {
                break;
            }
            if (this.codeLengthTree.codeLengths[this.codeLengthOrder[i]] != 0) {
                blTreeCodes = i + 1;
            }
            --i;
        }
        // The block header is the final-block bit, block type 2 for dynamic codes, then literal
        // count minus 257, distance count minus 1 and code-length count minus 4.
        out.writeBits(eof ? 1 : 0, 1);
        out.writeBits(2, 2);
        out.writeBits(this.literalTree.getCount() - 257, 5);
        out.writeBits(this.distanceTree.getCount() - 1, 5);
        out.writeBits(blTreeCodes - 4, 4);
        i = 0;
        // Each code length is sent as 3 bits, in codeLengthOrder order.
        while (i < blTreeCodes) {
            out.writeBits(this.codeLengthTree.codeLengths[this.codeLengthOrder[i]], 3);
            ++i;
        }
        this.literalTree.writeTo(out, this.codeLengthTree);
        this.distanceTree.writeTo(out, this.codeLengthTree);
        // Both trees are pointed at out, the same buffer the extra bits below are written to.
        this.literalTree.output = out;
        this.distanceTree.output = out;
        i = 0;
        while (i < this.symbolCount) {
            if (this.distances[i] == 0) {
                this.literalTree.addSymbol(this.symbols[i] & 255);
            } else {
                int symbol = this.symbols[i] & 255;
                // Here length holds the buffered match distance and symbol holds the match length
                // minus 3.
                int length = this.distances[i] & 65535;
                int lengthCode = this.lengthCode(symbol);
                int distanceCode = this.floorLog2(length);
                this.literalTree.addSymbol(lengthCode);
                int bits = lengthCode;
                // Length codes 261 to 284 carry (code - 261) / 4 extra bits, taken from the low
                // bits of symbol. A match of 13 gives symbol 10, code 266 and one extra bit of 0.
                // Codes 257 to 260 and 285 carry none.
                if ((bits >= 261) && (lengthCode <= 284)) {
                    int extraBits = (bits - 261) / 4;
                    out.writeBits(symbol & (1 << extraBits) - 1, extraBits);
                }
                this.distanceTree.addSymbol(distanceCode);
                // Distance codes of 4 and above carry (code - 2) / 2 extra bits from distance - 1.
                // Distance 6 gives code 4 and one extra bit of 1.
                if (distanceCode >= 4) {
                    bits = distanceCode - 2;
                    out.writeBits(length - 1 & (1 << bits / 2) - 1, bits / 2);
                }
            }
            ++i;
        }
        // The end-of-block code closes the block. symbolCount is left unchanged until reset.
        this.literalTree.addSymbol(256);
    }

    /**
     * Maps a distance to its DEFLATE distance code by narrowing distance - 1 in steps. Distance 5
     * gives n = 4, which is halved to 2 with p = 2, so code 4. Distance 32768 gives code 29.
     */
    public final int floorLog2(int length) {
        int p = 0;
        int n = length - 1;
        if (n > 511) {
            p = 16;
            n >>= 8;
        }
        if (n > 31) {
            p += 8;
            n >>= 4;
        }
        if (n > 7) {
            p += 4;
            n >>= 2;
        }
        if (n > 3) {
            n >>= 1;
            p += 2;
        }
        return p + n;
    }

    /**
     * Maps length - 3 (0 to 255) to a length code. Values 0 to 7 give codes 257 to 264, and each
     * halving needed to get below 8 adds 4, so 10 gives 261 + 5 = 266. The value 255 (a length of
     * 258) is mapped directly to 285.
     */
    public final int lengthCode(int length) {
        if (length == 255) {
            return 285;
        }
        int p = 257;
        while (true) {
            if (length < 8) {
                break;
            }
            p += 4;
            length >>= 1;
        }
        return p + length;
    }
}
