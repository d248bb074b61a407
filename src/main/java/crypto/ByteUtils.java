package crypto;

/**
 * Byte and text helpers under the name ChallengeUtil uses; Base64Utils holds them.
 */
public class ByteUtils {
    public static byte[] toBytes(String s) {
        return Base64Utils.toBytes(s);
    }

    public static boolean isSet(String s) {
        return !Base64Utils.isEmpty(s);
    }

    // Bytes to Base64 text in Base64Utils' mode (8: the URL-safe alphabet).
    public static byte[] transcode(int mode, byte[] b, int offset, int length, boolean wrap) {
        return Base64Utils.decodeOptions(mode, b, offset, length, wrap);
    }

    // The text without its '=' padding.
    public static byte[] compact(byte[] text) {
        int n = text.length;
        while (n > 0 && text[n - 1] == '=')
            n--;
        return Base64Utils.copyRange(text, 0, n);
    }
}
