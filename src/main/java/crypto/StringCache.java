/*
 * Returns one shared String for each distinct character sequence sliced from a StringBuilder,
 * using a chained hash table that doubles as it fills.
 */
package crypto;

/**
 * Deduplicates strings by interning character slices and reusing equal
 * instances.
 */
public class StringCache {
    public int mask = 31;
    public int size;
    public Node[] buckets = new Node[mask + 1];
    /**
     * The seed comes from the clock, so bucket placement differs between instances and runs; only
     * the returned strings are stable.
     */
    public int seed = (int)System.currentTimeMillis();

    public class Node {
        public String value;
        public int hash;
        public Node next;
        public Node(String s, int h, Node n) {
            value = s;
            hash = h;
            next = n;
        }
    }

    public String intern(StringBuilder sb, int start, int end) {
        int length = end - start;
        if (length <= 0) return "";
        // The hash mixes the seed, the length and each character, then folds high bits down so the
        // low bits picked by the mask vary.
        int hash = seed + length;
        hash += hash << 7 ^ sb.charAt(start);
        for (int i = start + 1; i < end; i += 1)
            hash += hash << 7 ^ sb.charAt(i);
        hash -= hash >> 17;
        hash -= hash >> 11;
        hash -= hash >> 5;
        // A node matches only when hash, length and every character are equal; the first match is
        // returned.
        for (Node i = buckets[mask & hash]; i != null; i = i.next)
            if (i.hash == hash) {
                boolean found = true;
                if (length != i.value.length())
                    found = false;
                else
                    for (int x = 0; x < length; x ++)
                        if (i.value.charAt(x) != sb.charAt(start + x)) {
                            found = false;
                            break;
                        }
                if (found) return i.value;
            }
        String s = sb.substring(start, end);
        int b = mask & hash;
        buckets[b] = new Node(s, hash, buckets[b]);
        // Double the table once it holds as many entries as buckets.
        if (size ++ == mask) {
            // For example, mask 31 becomes 63; nodes move by their stored hash, so no hash is
            // recomputed from characters.
            int m = (mask << 1) + 1;
            Node[] tmp = new Node[m + 1];
            for (int i = 0; i < buckets.length; i += 1)
                for (Node n = buckets[i]; n != null; ) {
                    b = m & n.hash;
                    Node nn = n.next;
                    n.next = tmp[b];
                    tmp[b] = n;
                    n = nn;
                }
            buckets = tmp;
            mask = m;
        }
        return s;
    }

}
