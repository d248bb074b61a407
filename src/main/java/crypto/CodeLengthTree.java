package crypto;

/**
 * Huffman code of a DEFLATE block: symbol frequencies in, code lengths no longer than maxLength
 * and the canonical codes out; addSymbol writes a symbol's code to output.
 */
public class CodeLengthTree {
    public int[] frequencies;
    public byte[] codeLengths;
    public int[] codes;
    public int maxLength;
    public BitOutputBuffer output;

    public CodeLengthTree(int size, int maxLength) {
        this.maxLength = maxLength;
        frequencies = new int[size];
        codeLengths = new byte[size];
        codes = new int[size];
    }

    /** Number of code lengths sent for this code: up to the last used symbol, at least one. */
    public int getCount() {
        int count = codeLengths.length;
        while (count > 1 && codeLengths[count - 1] == 0) {
            count--;
        }
        return count;
    }

    /** Writes the code of symbol, first bit of the code first. */
    public void addSymbol(int symbol) {
        output.writeBits(codes[symbol], codeLengths[symbol]);
    }

    /** Computes the code lengths from the frequencies, then the codes. */
    public void build() {
        int n = frequencies.length;
        java.util.Arrays.fill(codeLengths, (byte) 0);
        int[] used = new int[n];
        int count = 0;
        for (int i = 0; i < n; i++) {
            if (frequencies[i] > 0) {
                used[count++] = i;
            }
        }
        // At least two codes, so the code is complete and each used symbol gets one bit or more.
        for (int i = 0; count < 2 && i < n; i++) {
            if (frequencies[i] == 0 && (count == 0 || used[0] != i)) {
                used[count++] = i;
            }
        }
        // Huffman's algorithm over the used symbols; nodes n.. are internal, parent links give depths.
        long[] weight = new long[2 * count];
        int[] parent = new int[2 * count];
        java.util.PriorityQueue<Integer> heap = new java.util.PriorityQueue<Integer>(count,
                (a, b) -> weight[a] != weight[b] ? Long.compare(weight[a], weight[b]) : Integer.compare(a, b));
        for (int i = 0; i < count; i++) {
            weight[i] = Math.max(1, frequencies[used[i]]);
            heap.add(i);
        }
        int next = count;
        while (heap.size() > 1) {
            int a = heap.poll();
            int b = heap.poll();
            weight[next] = weight[a] + weight[b];
            parent[a] = next;
            parent[b] = next;
            heap.add(next++);
        }
        int root = next - 1;
        int[] depth = new int[2 * count];
        int[] blCount = new int[maxLength + 1];
        int overflow = 0;
        for (int i = root - 1; i >= 0; i--) {
            depth[i] = depth[parent[i]] + 1;
        }
        for (int i = 0; i < count; i++) {
            int d = depth[i];
            if (d > maxLength) {
                d = maxLength;
            }
            blCount[d]++;
            overflow += 1 << (maxLength - d);
        }
        overflow -= 1 << maxLength;
        // Lengths over the limit: move leaves down from shorter lengths until the code fits.
        while (overflow > 0) {
            int bits = maxLength - 1;
            while (blCount[bits] == 0) {
                bits--;
            }
            blCount[bits]--;
            blCount[bits + 1] += 2;
            blCount[maxLength]--;
            overflow--;
        }
        // The longest lengths go to the least frequent symbols.
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        java.util.Arrays.sort(order, (a, b) -> weight[a] != weight[b] ? Long.compare(weight[b], weight[a]) : Integer.compare(a, b));
        int k = 0;
        for (int len = 1; len <= maxLength; len++) {
            for (int j = 0; j < blCount[len]; j++) {
                codeLengths[used[order[k++]]] = (byte) len;
            }
        }
        // Canonical codes, bit-reversed because the output takes bits lowest first.
        int[] nextCode = new int[maxLength + 2];
        int code = 0;
        int[] lengthCount = new int[maxLength + 1];
        for (int i = 0; i < n; i++) {
            lengthCount[codeLengths[i]]++;
        }
        lengthCount[0] = 0;
        for (int len = 1; len <= maxLength; len++) {
            code = (code + lengthCount[len - 1]) << 1;
            nextCode[len] = code;
        }
        for (int i = 0; i < n; i++) {
            int len = codeLengths[i];
            if (len > 0) {
                int c = nextCode[len]++;
                int r = 0;
                for (int b = 0; b < len; b++) {
                    r = (r << 1) | ((c >>> b) & 1);
                }
                codes[i] = r;
            }
        }
    }
}
