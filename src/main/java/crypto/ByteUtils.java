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
}
