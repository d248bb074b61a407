/*
 * Reads a key file into a table of named attributes and a key object. parse turns every CR or CRLF
 * into LF, keeps the first line as text, decodes the rest into a BER structure of exactly fourteen
 * elements, and stores each element under its own key, turning some into text or numbers. The text
 * of element 9 then yields the key object, through either a SecureSession or a KeyManager2, and
 * the same table is attached to that object as its attributes. Any failure along the way surfaces
 * as a ValidationException with code 202.
 */
package crypto;

import java.util.Hashtable;

public class KeyFileParser {
    public static final String NAME_KEY = StringLookup.formatTriple(18959, 15, 55);
    public static final String VERSION_KEY = StringLookup.formatTriple(18974, 14, 102);
    public static final String ALGORITHM_KEY = StringLookup.formatTriple(18988, 16, 75);
    public static final String KEY_FIELD_2 = StringLookup.formatTriple(19004, 22, 6);
    public static final String KEY_FIELD_3 = StringLookup.formatTriple(19026, 23, 1);
    public static final String KEY_FIELD_4 = StringLookup.formatTriple(19049, 23, 87);
    public static final String KEY_FIELD_5 = StringLookup.formatTriple(19072, 18, 72);
    public static final String KEY_FIELD_6 = StringLookup.formatTriple(19090, 28, 17);
    public static final String KEY_FIELD_7 = StringLookup.formatTriple(19118, 18, 71);
    public static final String KEY_FIELD_8 = StringLookup.formatTriple(19136, 20, 53);
    public static final String KEY_FIELD_9 = StringLookup.formatTriple(19156, 21, 108);
    public static final String KEY_FIELD_10 = StringLookup.formatTriple(19177, 13, 68);
    public static final String KEY_FIELD_11 = StringLookup.formatTriple(19190, 16, 60);
    public static final String KEY_FIELD_12 = StringLookup.formatTriple(19206, 25, 115);
    public static final String KEY_FIELD_13 = StringLookup.formatTriple(19231, 24, 13);
    public SecureSession keyCipher = null;
    public KeyManager2 keyInfo = null;
    /**
     * After parse, keyInfo.attributes refers to this same table, not a copy; it is never cleared,
     * and a failed parse can leave some entries written.
     */
    public Hashtable values = new Hashtable();

    public void parse(String content) throws ValidationException {
        try {
            // normalize newlines
            StringBuffer normalized = new StringBuffer(content);
            for (int i = 0; i < normalized.length(); i++) if (normalized.charAt(i) == '\r') {
                // The CR is swapped for LF in place and a directly following LF is removed, so
                // "a\r\nb" and "a\rb" both become "a\nb".
                normalized.insert(i, '\n');
                normalized.deleteCharAt(i + 1);
                if (i + 1 < normalized.length() && normalized.charAt(i + 1) == '\n')
                    normalized.deleteCharAt(i + 1);
            }
            content = normalized.toString();
            int lineEndIndex = content.indexOf("\n");

            // the first line is stored as is
            if (lineEndIndex < 0)
                throw new ValidationException(202, StringLookup.formatTriple(19255, 67, 91));
            String remaining = content.substring(0, lineEndIndex);

            // the rest is the encoded body
            String normalizedContent = Base64Utils.substringRange(content, lineEndIndex + 1, content.length());

            // decode body content
            byte[] body = CryptoUtil.findBytes(normalizedContent, StringLookup.formatTriple(19322, 12, 85));
            // create temporary buffer with decoded content
            BerNode tempBuffer = new BerNode(body);

            // parse required 14 fields
            tempBuffer.decode();
            // The count must be exactly fourteen because indexes 0 to 13 are read below.
            if (tempBuffer.size() != 14)
                throw new ValidationException(202, StringLookup.formatTriple(19334, 33, 79));
            values.put(NAME_KEY, remaining);
            values.put(VERSION_KEY, tempBuffer.get(0).asInt());
            // Hashtable rejects null values, so an element that yields null throws here and is
            // handled by the catch below.
            values.put(ALGORITHM_KEY, tempBuffer.get(1).asBytes());
            values.put(KEY_FIELD_2, tempBuffer.get(2).asBytes());
            values.put(KEY_FIELD_3, tempBuffer.get(3).asBytes());
            values.put(KEY_FIELD_4, tempBuffer.get(4).asBytes());
            values.put(KEY_FIELD_5, tempBuffer.get(5).asBytes());
            values.put(KEY_FIELD_6, tempBuffer.get(6).asBytes());
            values.put(KEY_FIELD_7, tempBuffer.get(7).asBytes());
            values.put(KEY_FIELD_8, tempBuffer.get(8).asBytes());
            String signatureText = Base64Utils.newStringDefault(tempBuffer.get(9).asBytes());
            values.put(KEY_FIELD_9, signatureText);
            values.put(KEY_FIELD_10, tempBuffer.get(10).asBytes());
            values.put(KEY_FIELD_11, Base64Utils.stripTrailingNul(tempBuffer.get(11).asBytes()));
            // Elements 12 and 13 must hold base-10 digit text; anything else throws
            // NumberFormatException, which the catch turns into code 202.
            values.put(KEY_FIELD_12, Long.parseLong(Base64Utils.newStringDefault(tempBuffer.get(12).asBytes()), 10));
            values.put(KEY_FIELD_13, Long.parseLong(Base64Utils.newStringDefault(tempBuffer.get(13).asBytes()), 10));

            // get key object
            if (signatureText.startsWith(StringLookup.formatTriple(19367, 27, 62))) {
                // With this prefix, the text is decoded as a PEM-style block and the session's
                // engine becomes the key holder.
                keyCipher = new SecureSession(Base64Utils.decodePemBlock(Base64Utils.getBytesUtf8(signatureText), StringLookup.formatTriple(19394, 11, 3)));
                keyInfo = keyCipher.engine;
            } else {
                keyInfo = new KeyManager2();
                CryptoUtil.loadKey(keyInfo, signatureText);
            }

            // store attributes
            keyInfo.attributes = values;
        } catch (Exception e) {
            // The cause's stack trace is appended to the message, so the underlying error is kept
            // in the text.
            throw new ValidationException(202, StringLookup.formatTriple(19405, 36, 42) + ValidationException.getStackTraceText(e));
        }
    }
}
