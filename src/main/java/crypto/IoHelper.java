package crypto;

/**
 * Text helpers under the name SslUtil uses; Base64Utils holds most of them.
 */
public class IoHelper {
    public static boolean equalsIgnoreCaseStr(String a, String b) {
        return Base64Utils.equalsIgnoreCaseStr(a, b);
    }

    public static boolean isEmpty(String s) {
        return Base64Utils.isEmpty(s);
    }

    public static String stripTrailingNul(byte[] b) {
        return Base64Utils.stripTrailingNul(b);
    }

    // Printable ASCII, with NUL allowed (stripTrailingNul removes it).
    public static boolean isPlainText(byte[] b) {
        for (int i = 0; i < b.length; i++) {
            if (b[i] != 0 && (b[i] < 0x20 || b[i] > 0x7E))
                return false;
        }
        return true;
    }

    public static char[] stringToChars(String s) {
        return s.toCharArray();
    }
}
