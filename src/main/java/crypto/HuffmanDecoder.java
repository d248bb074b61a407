package crypto;

/**
 * Canonical Huffman code of a DEFLATE block, built from its code lengths, reading one symbol at a
 * time from a BitReader.
 */
public class HuffmanDecoder {
    public static final int MAX_BITS = 15;
    /** Number of codes of each length. */
    public int[] counts = new int[MAX_BITS + 1];
    /** Symbols in canonical order: by code length, then by symbol. */
    public int[] symbols;

    public HuffmanDecoder(byte[] lengths) throws ProtocolException {
        symbols = new int[lengths.length];
        for (int i = 0; i < lengths.length; i++) {
            counts[lengths[i]]++;
        }
        counts[0] = 0;
        // More codes of a length than the shorter ones leave room for is no prefix code.
        int left = 1;
        for (int len = 1; len <= MAX_BITS; len++) {
            left = (left << 1) - counts[len];
            if (left < 0) {
                throw new ProtocolException(101, "");
            }
        }
        int[] offsets = new int[MAX_BITS + 2];
        for (int len = 1; len <= MAX_BITS; len++) {
            offsets[len + 1] = offsets[len] + counts[len];
        }
        for (int i = 0; i < lengths.length; i++) {
            if (lengths[i] != 0) {
                symbols[offsets[lengths[i]]++] = i;
            }
        }
    }

    /** The next symbol, or -1 when input holds too few bits for it (nothing is consumed then). */
    public int decodeSymbol(BitReader input) {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len <= MAX_BITS; len++) {
            int bits = input.peekBits(len);
            if (bits < 0) {
                return -1;
            }
            code |= (bits >>> (len - 1)) & 1;
            int count = counts[len];
            if (code - first < count) {
                input.skipBits(len);
                return symbols[index + code - first];
            }
            index += count;
            first = (first + count) << 1;
            code <<= 1;
        }
        throw new ProtocolException(101, "");
    }

    public int decode(BitReader input) {
        return decodeSymbol(input);
    }
}
