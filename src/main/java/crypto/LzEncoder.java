/*
 * Run-length encodes an array of code lengths into a short symbol stream. Values 0 to 15 are
 * literal lengths, 16 repeats the previous length, and 17 and 18 stand for runs of zeros, with
 * each repeat symbol carrying extra bits. encode fills the symbol arrays, countSymbols adds their
 * frequencies to another tree, and writeTo emits them; both of those read the arrays that encode
 * builds, so encode runs first.
 */
package crypto;

public class LzEncoder extends CodeLengthTree {
    public byte[] encoded;
    public int encodedCount = 0;
    public int[] extraBits;
    public int[] lengths;

    public LzEncoder(int size, int length) {
        super(size, length);
        encodedCount = 0;
    }

    // Writes the encoded symbols, followed by extra bits for the repeat codes
    public void writeTo(BitOutputBuffer output, CodeLengthTree encoder) {
        encoder.output = output;
        int index = 0;
        while (true) {
            if (!(index < encodedCount)) return;
            encoder.addSymbol(encoded[index]);
            if (encoded[index] > 15) output.writeBits(extraBits[index], lengths[index]);
            index += 1;
        }
    }

    public void encode() {
        encoded = new byte[codeLengths.length];
        extraBits = new int[codeLengths.length];
        lengths = new int[codeLengths.length];
        int count, current = 0;
        do {
            if (current >= codeLengths.length) {
                break;
            }
            if (codeLengths[current] == 0) {
                // go ahead with count of zeros
                count = matchLength(0, current + 1, 137) + 1;
                current += count;
                // Zeros that reach the end are not written, except for a single 0 when nothing has
                // been encoded yet.
                if (current == codeLengths.length) {
                    if (encodedCount == 0) {
                        encoded[encodedCount++] = 0;
                    }
                    break;
                }

                // For example, 20 zeros give symbol 18 with 7 extra bits holding 9, and 5 zeros
                // give symbol 17 with 3 bits holding 2.
                if (count >= 11) {
                    lengths[encodedCount] = 7;
                    extraBits[encodedCount] = count - 11;
                    encoded[encodedCount++] = 18;
                } else if (count >= 3) {
                    lengths[encodedCount] = 3;
                    extraBits[encodedCount] = count - 3;
                    encoded[encodedCount++] = 17;
                } else {
                    encoded[encodedCount++] = 0;
                    // only one zero is consumed; continue right after it
                    current -= count - 1;
                }
            } else { // literal length, match count of equal
                byte b = codeLengths[current];
                // count is the literal plus up to 6 equal followers; for example, 5,5,5,5,5 gives
                // count 5, so 5 is written and then 16 with 2 bits holding 1, for four repeats.
                count = matchLength(b, ++current, 6) + 1;
                encoded[encodedCount++] = codeLengths[current - 1];
                if (count < 4) continue;
                extraBits[encodedCount] = (byte) (count - 4);
                lengths[encodedCount] = 2;
                encoded[encodedCount++] = 16;
                current += count - 1;
            }
        } while (true);
    }

    // Counts consecutive code lengths equal to value, starting at index, up to limit
    public final int matchLength(int value, int index, int limit) {
        int matched = 0;
        while (index < codeLengths.length &&
                matched < limit && codeLengths[index++] == value) {
            matched++;
        }
        return matched;
    }

    public void countSymbols(CodeLengthTree encoder) {
        int i = 0;
        for (; i < encodedCount; ++i) {
            encoder.frequencies[encoded[i]]++;
        }
    }
}
