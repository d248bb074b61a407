package crypto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import okhttp3.internal.http2.Huffman;
import okio.Buffer;
import okio.ByteString;

/**
 * The HPACK (RFC 7541) Huffman code of each byte as an array of bits, the table CodeTreeBuilder
 * builds its tree from. OkHttp's Huffman holds the table: eight copies of a byte encode to exactly
 * as many bytes as its code has bits, the first of them its code.
 */
public class CodeTable {
    public static final ArrayList codes = new ArrayList();
    public static final ArrayList symbols = new ArrayList();

    static {
        for (int symbol = 0; symbol < 256; symbol++) {
            byte[] eight = new byte[8];
            Arrays.fill(eight, (byte) symbol);
            Buffer out = new Buffer();
            try {
                Huffman.INSTANCE.encode(ByteString.of(eight), out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            byte[] packed = out.readByteArray();
            byte[] bits = new byte[packed.length];
            for (int i = 0; i < bits.length; i++) {
                bits[i] = (byte) ((packed[i >> 3] >> (7 - (i & 7))) & 1);
            }
            codes.add(bits);
            symbols.add(Character.valueOf((char) symbol));
        }
    }
}
