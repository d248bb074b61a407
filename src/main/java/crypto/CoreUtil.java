package crypto;

/**
 * String-building helpers under the name ChallengeUtil uses; TextUtil holds them.
 */
public class CoreUtil {
    public static StringBuilder newBuilder(String s) {
        return TextUtil.newBuilder(s);
    }

    public static String concat(String a, String b) {
        return TextUtil.concatBuilder(a, b).toString();
    }
}
