package crypto;

/**
 * Text to bytes in a named charset ("" or null: the platform's); Base64Utils does the work.
 */
public class Encoding {
    public static byte[] encode(String text, String charset) {
        return Base64Utils.getBytesCharset(text, charset == null || charset.length() == 0 ? null : charset);
    }
}
