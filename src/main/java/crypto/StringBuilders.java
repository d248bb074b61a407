package crypto;

/**
 * String-building helpers under the name ErrorCode2 and KeyEntry use; TextUtil holds them.
 */
public class StringBuilders {
    public static String appendAll(StringBuilder sb, String a, String b) {
        return TextUtil.appendStrings(sb, a, b);
    }
}
