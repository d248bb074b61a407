package crypto;

/**
 * LZ77 stage of the DEFLATE writer InflatingWriter drives: input is gathered in window from
 * windowEnd on; compress finds matches for the bytes from windowPos through hash chains
 * (hashHead, hashPrev) and hands literals and matches to encoder, whose blocks go to bitOutput.
 */
public class InflaterState extends BufferedTransform {
    public byte[] window = new byte[65536];
    public int windowPos = 0;
    public int windowEnd = 0;
    public short[] hashHead = new short[16384];
    public short[] hashPrev = new short[65536];
    public DeflaterHuffman encoder = new DeflaterHuffman();
    /** 0 while writing, 1 to finish the stream, 2 once finished, 3 to end the current block. */
    public int flushMode = 0;
    /** Hash-chain entries tried per match search, for levels 1 to 6. */
    public int[] levels = { 4, 8, 16, 32, 128, 1024 };
    public int level = 32;

    public InflaterState() {
        bitOutput = new BitOutputBuffer();
        java.util.Arrays.fill(hashHead, (short) -1);
        java.util.Arrays.fill(hashPrev, (short) -1);
    }

    public final int hash(int pos) {
        return ((window[pos] & 0xff) << 6 ^ (window[pos + 1] & 0xff) << 3 ^ (window[pos + 2] & 0xff)) & 16383;
    }

    public final void insert(int pos) {
        int h = hash(pos);
        hashPrev[pos] = hashHead[h];
        hashHead[h] = (short) pos;
    }

    /**
     * Codes the window from windowPos; with keepLookahead the last 258 bytes are left for more
     * input. Returns true when the encoder's buffer is full and its block must be written.
     */
    public boolean compress(boolean keepLookahead) {
        int limit = keepLookahead ? windowEnd - 258 : windowEnd;
        while (windowPos < limit) {
            int best = 0;
            int distance = 0;
            if (windowEnd - windowPos >= 3) {
                int h = hash(windowPos);
                int chain = hashHead[h] & 0xffff;
                insert(windowPos);
                int max = Math.min(258, windowEnd - windowPos);
                for (int tries = level; chain != 65535 && tries > 0; tries--) {
                    int d = windowPos - chain;
                    if (d <= 0 || d > 32768) {
                        break;
                    }
                    int len = 0;
                    while (len < max && window[chain + len] == window[windowPos + len]) {
                        len++;
                    }
                    if (len > best) {
                        best = len;
                        distance = d;
                        if (len == max) {
                            break;
                        }
                    }
                    chain = hashPrev[chain] & 0xffff;
                }
            }
            boolean full;
            if (best >= 3) {
                full = encoder.addMatch(best, distance);
                for (int i = 1; i < best; i++) {
                    if (windowEnd - (windowPos + i) >= 3) {
                        insert(windowPos + i);
                    }
                }
                windowPos += best;
            } else {
                full = encoder.addLiteral(window[windowPos] & 0xff);
                windowPos++;
            }
            if (full) {
                return true;
            }
        }
        return false;
    }
}
