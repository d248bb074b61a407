package crypto;

/**
 * Writes the public part of a Person's key as a JSON web key: the key type, the curve and the two
 * coordinates in unpadded URL-safe Base64. The member names and the key type are in the hidden
 * string table.
 */
public final class PersonUtil {
    public static String KEY_TYPE;
    public static String KEY_TYPE_EC;
    public static String CURVE;
    public static String X;
    public static String Y;

    public static void encodeKeyParams(Person key, TextField out) throws ValidationException {
        KeyContainer keys = key.primary;
        int length = keys.getParams().getLength();
        Message2 message = new Message2(null, new Object());
        message.reset();
        message.beginObject();
        message.writeNamed(KEY_TYPE, KEY_TYPE_EC, 2);
        message.writeNamed(CURVE, keys.getTypeName(), 2);
        message.writeNamed(X, urlText(KeyContainer.padKey(keys.keyPartA, length)), 2);
        message.writeNamed(Y, urlText(KeyContainer.padKey(keys.keyPartB, length)), 2);
        message.endObject();
        message.flush();
        out.append(message.getText());
    }

    public static String urlText(byte[] b) {
        return Base64Utils.newStringDefault(ByteUtils.compact(ByteUtils.transcode(8, b, 0, b.length, false)));
    }
}
