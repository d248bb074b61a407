package crypto;

/**
 * Static helpers that each decode a string through {@link ChallengeUtil#xorDecode}.
 */
public class IntFormatter3 {

    /**
     * Decodes the empty encoded string with the given three keys.
     */
    public static String formatTriplet(int first, int second,
            int third) {
        return ChallengeUtil.xorDecode("", first, second, third);
    }

    /**
     * Decodes the empty encoded string with the given three keys.
     */
    public static String formatRange(int first, int second,
            int third) {
        return ChallengeUtil.xorDecode("", first, second, third);
    }

    /**
     * Decodes the empty encoded string with the given three keys.
     */
    public static String formatOffset(int first, int second,
            int third) {
        return ChallengeUtil.xorDecode("", first, second, third);
    }

    /**
     * Decodes the empty encoded string with the given three keys.
     */
    public static String formatSpan(int first, int second,
            int third) {
        return ChallengeUtil.xorDecode("", first, second, third);
    }

    /**
     * Decodes the empty encoded string with the given three keys.
     */
    public static String formatPoint(int first, int second,
            int third) {
        return ChallengeUtil.xorDecode("", first, second, third);
    }

}
