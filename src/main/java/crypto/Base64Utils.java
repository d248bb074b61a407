package crypto;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The SDK's static byte and string helpers (EncodingConfig extends it): copies, charsets, hex and
 * Base64 text, big-endian numbers, token splitting. The JDK does the work wherever it can.
 */
public class Base64Utils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    // Charset names EncodingConfig and SecureProxyClient use; their texts are in the hidden string
    // table.
    public static String SEPARATOR;
    public static String PREFIX;
    public static String CHARSET;

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String nullToEmptyStr(String s) {
        return s == null ? "" : s;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static byte[] nullToEmpty(byte[] b) {
        return b == null ? new byte[0] : b;
    }

    public static boolean equalsIgnoreCaseStr(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    // Copies and ranges of byte arrays.

    public static byte[] copyBytes(byte[] b) {
        return b == null ? null : b.clone();
    }

    // length bytes from offset.
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public static byte[] copyRange(byte[] b, int offset, int length) {
        return Arrays.copyOfRange(b, offset, offset + length);
    }

    // The bytes from 'from' up to, not including, 'to'.
    public static byte[] copyOfRange(byte[] b, int from, int to) {
        return Arrays.copyOfRange(b, from, to);
    }

    public static boolean arraysEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean isSameContent(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    // Whether any byte is outside 7-bit ASCII, that is, the data is not plain text.
    public static boolean hasHighBytes(byte[] b) {
        for (byte x : b) {
            if (x < 0) {
                return true;
            }
        }
        return false;
    }

    // Whether every byte is a Base64 character, padding or white space.
    public static boolean isBase64Chars(byte[] b) {
        for (byte x : b) {
            boolean ok = (x >= 'A' && x <= 'Z') || (x >= 'a' && x <= 'z') || (x >= '0' && x <= '9')
                    || x == '+' || x == '/' || x == '=' || x == '\r' || x == '\n' || x == ' ' || x == '\t';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    // Text and bytes in the named, the default and UTF-8 charsets.

    public static byte[] getBytesUtf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toDefaultBytes(String s) {
        return s.getBytes();
    }

    public static byte[] toBytes(String s) {
        return s == null ? new byte[0] : s.getBytes();
    }

    public static byte[] getBytesCharset(String s, String charset) {
        if (charset == null) {
            return s.getBytes();
        }
        try {
            return s.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    public static String newStringDefault(byte[] b) {
        return new String(b);
    }

    public static String newStringPlatform(byte[] b) {
        return new String(b);
    }

    public static String newStringFromBytes(byte[] b) {
        return new String(b);
    }

    public static String bytesToString(byte[] b) {
        return b == null ? "" : new String(b);
    }

    public static String newStringRange(byte[] b, int offset, int length) {
        return new String(b, offset, length);
    }

    public static String decodeChars(byte[] b, int offset, int length) {
        return new String(b, offset, length);
    }

    public static String newStringCharset(byte[] b, String charset) {
        return newStringWithCharset(b, 0, b.length, charset);
    }

    public static String newStringWithCharset(byte[] b, int offset, int length, String charset) {
        if (charset == null) {
            return new String(b, offset, length);
        }
        try {
            return new String(b, offset, length, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(b, offset, length);
        }
    }

    // The text up to the first NUL byte, so a zero-padded value reads as its text.
    public static String stripTrailingNul(byte[] b) {
        int end = b.length;
        while (end > 0 && b[end - 1] == 0) {
            end--;
        }
        return new String(b, 0, end);
    }

    // Substrings.

    public static String substringBuilder(StringBuilder sb, int from, int to) {
        return sb.substring(from, to);
    }

    public static String substringRange(String s, int from, int to) {
        return s.substring(from, to);
    }

    public static String substringFrom(String s, int from) {
        return s.substring(from);
    }

    public static String substring(String s, int from) {
        return s.substring(from);
    }

    // Splits at any of the delimiter characters, trimming the pieces and dropping empty ones as
    // asked.
    public static String[] splitTokens(String s, String delimiters, boolean trim, boolean skipEmpty) {
        List<String> out = new ArrayList<>();
        if (s != null) {
            int start = 0;
            for (int i = 0; i <= s.length(); i++) {
                if (i == s.length() || delimiters.indexOf(s.charAt(i)) >= 0) {
                    String piece = s.substring(start, i);
                    if (trim) {
                        piece = piece.trim();
                    }
                    if (!(skipEmpty && piece.length() == 0)) {
                        out.add(piece);
                    }
                    start = i + 1;
                }
            }
        }
        return out.toArray(new String[0]);
    }

    public static String[] splitTokensTrimmed(String s, String delimiters, boolean skipEmpty) {
        return splitTokens(s, delimiters, true, skipEmpty);
    }

    public static String[] splitString(String s, String delimiters) {
        StringTokenizer st = new StringTokenizer(s, delimiters);
        String[] out = new String[st.countTokens()];
        for (int i = 0; i < out.length; i++) {
            out[i] = st.nextToken();
        }
        return out;
    }

    // Hex and Base64 text.

    public static String encodeHex(byte[] b) {
        char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            out[2 * i] = HEX[(b[i] >> 4) & 15];
            out[2 * i + 1] = HEX[b[i] & 15];
        }
        return new String(out);
    }

    public static String bytesToHex(byte[] b) {
        return encodeHex(b);
    }

    public static String toHexString(byte[] b) {
        return encodeHex(b);
    }

    // Two hex digits of the low byte.
    public static String toHexByte(int b) {
        return encodeHex(new byte[] {(byte) b});
    }

    public static String toHex(int value) {
        return Integer.toHexString(value);
    }

    public static byte[] hexToBytes(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static long parseHexInt(String s) {
        return Long.parseLong(s.trim(), 16);
    }

    public static long parseHexLong(String s) {
        return Long.parseLong(s.trim(), 16);
    }

    public static int parseInt(String s) {
        return Integer.parseInt(s.trim());
    }

    public static String encodeBase64Text(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    // Base64 text (white space allowed) to bytes.
    public static byte[] decodeString(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    // Base64url text (JSON web keys) to bytes.
    public static byte[] encodeText(String s) {
        return Base64.getUrlDecoder().decode(s.trim());
    }

    // Base64 text to bytes, PEM armour lines (-----...-----) skipped; mode 8 is hex (FormEncoder's format 8).
    public static byte[] decodeRange(int mode, byte[] b, int offset, int length) {
        String s = new String(b, offset, length, StandardCharsets.ISO_8859_1).replaceAll("(?m)^-----.*$", "");
        if (mode == 8) {
            return hexToBytes(s.trim());
        }
        if ((mode & 8) != 0) {
            s = s.replace('-', '+').replace('_', '/');
        }
        return Base64.getMimeDecoder().decode(s);
    }

    public static byte[] decodeWithMode(int mode, byte[] b) {
        return decodeRange(mode, b, 0, b.length);
    }

    // decodeWithMode's other direction; mode 6 is the MD5 digest (DigestAuthHeader's hash).
    public static byte[] encodeWithMode(int mode, byte[] b) {
        if (mode == 6) {
            BasicDigest md = new BasicDigest();
            md.update2(b, 0, b.length);
            return md.finalDigest();
        }
        return decodeOptions(mode, b, 0, b.length, false);
    }

    // Bytes to Base64 text, wrap breaks it into 76-character lines; mode 8 is hex.
    public static byte[] decodeOptions(int mode, byte[] b, int offset, int length, boolean wrap) {
        byte[] in = copyRange(b, offset, length);
        if (mode == 8) {
            return toDefaultBytes(encodeHex(in));
        }
        Base64.Encoder enc = (mode & 8) != 0 ? Base64.getUrlEncoder() : wrap ? Base64.getMimeEncoder() : Base64.getEncoder();
        return enc.encode(in);
    }

    // PEM: the label's BEGIN line, the Base64 text in 64-character lines, the label's END line.
    public static byte[] encodePemBlock(byte[] der, String label) {
        String body = Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der);
        return getBytesUtf8("-----BEGIN " + label + "-----\n" + body + "\n-----END " + label + "-----\n");
    }

    // The bytes of the PEM block with the label; the whole text when it has no BEGIN line.
    public static byte[] decodePemBlock(byte[] pem, String label) {
        String text = new String(pem, StandardCharsets.ISO_8859_1);
        String begin = "-----BEGIN " + label + "-----";
        int start = text.indexOf(begin);
        start = start < 0 ? 0 : start + begin.length();
        int end = text.indexOf("-----END " + label + "-----", start);
        return decodeString(text.substring(start, end < 0 ? text.length() : end));
    }

    public static String formatBytes(byte[] b) {
        return encodeHex(b);
    }

    // The same, null when the text does not decode.
    public static byte[] decodeText(String s) {
        try {
            return decodeString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] decodeBytes(byte[] b) {
        return Base64.getMimeDecoder().decode(b);
    }

    // Base64 of a range, in 76-character CRLF lines when wrap is set.
    public static byte[] encodeSegment(byte[] b, int offset, int length, boolean wrap) {
        return (wrap ? Base64.getMimeEncoder() : Base64.getEncoder()).encode(copyRange(b, offset, length));
    }

    // Big-endian numbers.

    public static int readInt(byte[] b, int offset, int length) {
        return (int) readBigEndian(b, offset, length);
    }

    public static long readBigEndian(byte[] b, int offset, int length) {
        long v = 0;
        for (int i = 0; i < length; i++) {
            v = (v << 8) | (b[offset + i] & 0xff);
        }
        return v;
    }

    public static long readUnsigned(byte[] b, int offset, int length) {
        return readBigEndian(b, offset, length);
    }

    // Writes the low length bytes of value, most significant first.
    public static void writeBigEndian(long value, byte[] b, int offset, int length) {
        for (int i = length - 1; i >= 0; i--) {
            b[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    public static void writeLong(long value, byte[] b, int offset, int length) {
        writeBigEndian(value, b, offset, length);
    }

    public static byte[] intToBytes(int value, int length) {
        byte[] out = new byte[length];
        writeBigEndian(value, out, 0, length);
        return out;
    }

    public static byte[] intToBytes4(int value) {
        return intToBytes(value, 4);
    }

    // An object identifier's content octets in dotted form.
    public static String toObjectId(byte[] b) {
        StringBuilder sb = new StringBuilder();
        long v = 0;
        boolean first = true;
        for (byte x : b) {
            v = (v << 7) | (x & 0x7f);
            if ((x & 0x80) == 0) {
                if (first) {
                    int top = v < 40 ? 0 : v < 80 ? 1 : 2;
                    sb.append(top).append('.').append(v - 40L * top);
                    first = false;
                } else {
                    sb.append('.').append(v);
                }
                v = 0;
            }
        }
        return sb.toString();
    }

    // A random identifier: 16 random bytes in hex.
    public static String randomId() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return encodeHex(b);
    }
}
