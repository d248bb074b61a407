package crypto;

/**
 * Byte-array helpers under the name some callers use; Base64Utils and CipherSettings hold them.
 */
public class ByteArrays {
    public static final byte[] EMPTY_BYTES = CipherSettings.EMPTY_BYTES;

    public static byte[] copyBytes(byte[] b) {
        return Base64Utils.copyBytes(b);
    }

    public static boolean arraysEqual(byte[] a, byte[] b) {
        return Base64Utils.arraysEqual(a, b);
    }
}
