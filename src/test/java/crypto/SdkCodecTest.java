package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import org.ietf.jgss.Oid;
import org.junit.Test;

/**
 * The SDK's encodings that run without its string table: DEFLATE both ways against java.util.zip,
 * HPACK's Huffman code against RFC 7541, and its BER INTEGER and OBJECT IDENTIFIER encodings
 * against X.690 as the JDK encodes them.
 */
public class SdkCodecTest {

    /** About 100 KiB of text with repeats near and far (past the 32 KiB window), then random bytes. */
    static byte[] sample() {
        Random random = new Random(19);
        String[] words = { "card", "issuer", "challenge", "3-D Secure", "acs", "transaction", "\n", "amount" };
        StringBuilder text = new StringBuilder();
        while (text.length() < 100000) {
            text.append(words[random.nextInt(words.length)]).append(' ').append(random.nextInt(1000));
        }
        byte[] noise = new byte[3000];
        random.nextBytes(noise);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(text.toString().getBytes());
        out.writeBytes(noise);
        return out.toByteArray();
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        for (int n; (n = in.read(buffer, 0, buffer.length)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Raw DEFLATE from java.util.zip at the given level and strategy. */
    static byte[] jdkDeflate(byte[] data, int level, int strategy) {
        Deflater deflater = new Deflater(level, true);
        deflater.setStrategy(strategy);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    @Test
    public void inflaterReadsJdkDeflateOutput() throws Exception {
        byte[] data = sample();
        // Stored blocks (level 0), dynamic Huffman blocks at fast, default and best levels, and
        // Huffman-only blocks, read through the stream the SDK decompresses with.
        int[][] settings = { { 0, Deflater.DEFAULT_STRATEGY }, { 1, Deflater.DEFAULT_STRATEGY },
                { 6, Deflater.DEFAULT_STRATEGY }, { 9, Deflater.DEFAULT_STRATEGY }, { 6, Deflater.HUFFMAN_ONLY } };
        for (int[] setting : settings) {
            byte[] compressed = jdkDeflate(data, setting[0], setting[1]);
            if (setting[0] > 0) {
                assertEquals("first block is dynamic", 2, (compressed[0] >> 1) & 3);
            }
            DecompressingInputStream in = new DecompressingInputStream(new ByteArrayInputStream(compressed));
            assertArrayEquals("level " + setting[0] + " strategy " + setting[1], data, readAll(in));
        }
        // A short text the JDK codes with the fixed tables.
        byte[] fixed = jdkDeflate("abcabcabcabc".getBytes(), 9, Deflater.DEFAULT_STRATEGY);
        assertEquals(1, (fixed[0] >> 1) & 3);
        assertArrayEquals("abcabcabcabc".getBytes(), readAll(new DecompressingInputStream(new ByteArrayInputStream(fixed))));
        // A stored block, then a compressed block whose matches reach back into the stored bytes.
        byte[] text = Arrays.copyOf(data, 2000);
        Deflater deflater = new Deflater(0, true);
        deflater.setInput(text);
        byte[] both = new byte[8192];
        int length = deflater.deflate(both, 0, both.length, Deflater.SYNC_FLUSH);
        deflater.setLevel(6);
        deflater.deflate(both, length, 0, Deflater.NO_FLUSH);
        deflater.setInput(text);
        deflater.finish();
        length += deflater.deflate(both, length, both.length - length);
        ByteArrayOutputStream twice = new ByteArrayOutputStream();
        twice.writeBytes(text);
        twice.writeBytes(text);
        assertArrayEquals(twice.toByteArray(), readAll(new DecompressingInputStream(new ByteArrayInputStream(both, 0, length))));
    }

    @Test
    public void deflaterWritesWhatJdkInflaterReads() throws Exception {
        byte[] data = sample();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        DeflaterStream out = new DeflaterStream(compressed);
        for (int pos = 0; pos < data.length; pos += 7000) {
            out.write(data, pos, Math.min(7000, data.length - pos));
        }
        out.close();
        byte[] bytes = compressed.toByteArray();
        assertEquals("first block is dynamic", 2, (bytes[0] >> 1) & 3);

        Inflater inflater = new Inflater(true);
        inflater.setInput(bytes);
        byte[] result = new byte[data.length + 1];
        int n = inflater.inflate(result);
        assertTrue(inflater.finished());
        assertArrayEquals(data, Arrays.copyOf(result, n));
        // and compresses: the text part is far smaller than it was
        assertTrue(bytes.length < data.length / 2);
    }

    @Test
    public void gzipWriterPutsNameThenCommentUnderTheirFlags() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GzipWriter gzip = new GzipWriter(out);
        gzip.fileName = "card.txt";
        gzip.comment = "note";
        byte[] data = "amount 100".getBytes();
        gzip.write(data, 0, data.length);
        gzip.close();
        byte[] bytes = out.toByteArray();
        // RFC 1952: FNAME is flag bit 8, FCOMMENT bit 16, and the name comes first.
        assertEquals(8 | 16, bytes[3]);
        assertEquals("card.txt\0note\0", new String(bytes, 10, 14));
        assertArrayEquals(data, readAll(new java.util.zip.GZIPInputStream(new ByteArrayInputStream(bytes))));
    }

    @Test
    public void hpackHuffmanMatchesRfc7541() {
        // RFC 7541 C.4.1-C.4.3 and C.6.1.
        String[][] vectors = { { "www.example.com", "f1e3c2e5f23a6ba0ab90f4ff" }, { "no-cache", "a8eb10649cbf" },
                { "custom-key", "25a849e95ba97d7f" }, { "custom-value", "25a849e95bb8e8b4bf" },
                { "302", "6402" }, { "private", "aec3771a4b" },
                { "Mon, 21 Oct 2013 20:13:21 GMT", "d07abe941054d444a8200595040b8166e082a62d1bff" },
                { "https://www.example.com", "9d29ad171863c78f0b97c8e9ae82ae43d3" } };
        for (String[] vector : vectors) {
            assertArrayEquals(vector[0], SdkCipherTest.hex(vector[1]), HuffmanCodec.huffmanEncode(vector[0]));
            assertEquals(vector[0], HuffmanCodec.huffmanDecode(SdkCipherTest.hex(vector[1])));
        }
        // Every octet value survives a round trip.
        StringBuilder all = new StringBuilder();
        for (char c = 0; c < 256; c++) {
            all.append(c);
        }
        assertEquals(all.toString(), HuffmanCodec.huffmanDecode(HuffmanCodec.huffmanEncode(all.toString())));
    }

    @Test
    public void wrappedBodyLeavesTheOuterEndMarkerOnAResumedRead() throws Exception {
        // [0] of indefinite length around OCTET STRING "ab", then the enclosing element's 00 00,
        // which arrives in a later chunk; the enclosing element resumes its body from offset 8.
        byte[] data = { (byte) 0xa0, (byte) 0x80, 4, 2, 'a', 'b', 0, 0, 0, 0 };
        ChainedCodec2 wrapper = new ChainedCodec2(0xa0);
        assertEquals(8, wrapper.decodeWith(Arrays.copyOf(data, 8), 0, new DecodeContext()));
        assertTrue(wrapper.done);
        assertEquals(8, wrapper.decodeWith(data, 8, new DecodeContext()));
    }

    @Test
    public void signerInfoEndsAtItsDeclaredLength() throws Exception {
        // SignerInfo without unsigned attributes (version 1, issuer and serial, two algorithms,
        // signature), then a [1] element of the enclosing structure.
        byte[] data = SdkCipherTest.hex("301c" + "020101" + "30053000020107" + "300506032a0304" + "300506032a0304"
                + "0402abcd" + "a103020105");
        BerStreamParser signerInfo = new BerStreamParser();
        assertEquals(30, signerInfo.readValue(data, 0));
        assertTrue(signerInfo.done);
    }

    @Test
    public void berNodeWritesAndReadsIntegersAndOidsPerX690() throws Exception {
        // INTEGER: the fewest two's-complement octets (X.690 8.3), as BigInteger gives them.
        int[] values = { 0, 1, 127, 128, 255, 256, -1, -128, -129, 32767, 32768, -32769, 0x7fffffff, 0x80000000 };
        for (int value : values) {
            BerNode node = new BerNode();
            node.writeInt(value);
            byte[] content = BigInteger.valueOf(value).toByteArray();
            byte[] expected = new byte[content.length + 2];
            expected[0] = 2;
            expected[1] = (byte) content.length;
            System.arraycopy(content, 0, expected, 2, content.length);
            assertArrayEquals("INTEGER " + value, expected, node.toBytes());
            assertEquals(value, new BerNode(node.toBytes()).readInteger());
        }
        // An unsigned magnitude (as RSA key parts are written) gets a zero octet ahead of a set
        // high bit, a single octet too.
        BerNode unsigned = new BerNode();
        unsigned.writeIntegerBytes(new byte[] { (byte) 0x80 });
        assertArrayEquals(new byte[] { 2, 2, 0, (byte) 0x80 }, unsigned.toBytes());
        // OBJECT IDENTIFIER: base-128 subidentifiers, the first two arcs joined (X.690 8.19), as the
        // JDK's Oid encodes them.
        String[] oids = { "1.2.840.113549.1.1.11", "1.2.840.10045.3.1.7", "2.5.29.17", "1.3.6.1.4.1.311.60.2.1.3",
                "2.16.840.1.101.3.4.2.1", "1.2.16383.16384.2097151.2097152.268435455.268435456.2147483647" };
        for (String oid : oids) {
            BerNode node = new BerNode();
            node.writeOid(oid);
            assertArrayEquals(oid, new Oid(oid).getDER(), node.toBytes());
            assertEquals(oid, new BerNode(node.toBytes()).readOid());
        }
    }
}
