package crypto;

import java.util.Vector;

/**
 * Names and helpers of the secure layer: the accept-any certificate marker, two of
 * SecureProxyClient's option values (their texts are in the hidden string table), the RFC 7919
 * finite-field group sizes, and the split of a distinguished name into its parts.
 */
public class TlsConstants {
    public static byte[] wildcardBytes;
    public static String ed448Name;
    public static String protocolBytes1;

    public static final int[] NAMED_GROUP_BITS = {2048, 3072, 4096, 6144, 8192};

    // The smallest named group at least the given size (the largest for anything bigger).
    public static int getNamedGroupBits(int bits) {
        for (int i = 0; i < NAMED_GROUP_BITS.length; i++) {
            if (bits <= NAMED_GROUP_BITS[i])
                return NAMED_GROUP_BITS[i];
        }
        return NAMED_GROUP_BITS[NAMED_GROUP_BITS.length - 1];
    }

    // The comma-separated parts of a name, trimmed; commas inside quotes or after a backslash
    // do not separate.
    public static Vector parseRdnSequence(String name) {
        Vector parts = new Vector();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\\' && i + 1 < name.length()) {
                part.append(c).append(name.charAt(++i));
            } else if (c == '"') {
                quoted = !quoted;
                part.append(c);
            } else if (c == ',' && !quoted) {
                parts.add(part.toString().trim());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        if (part.toString().trim().length() > 0)
            parts.add(part.toString().trim());
        return parts;
    }
}
