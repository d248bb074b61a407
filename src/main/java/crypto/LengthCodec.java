package crypto;

public class LengthCodec {

    /** The context length as the single octet that follows the dom2/dom4 prefix. */
    public static byte[] encodeLenPrefix(int length) {
        return new byte[] { (byte) length };
    }
}
