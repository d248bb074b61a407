/*
 * Twelve static methods each pass one string literal and their three int arguments, in the order
 * a, b, c, to ChallengeUtil.xorDecode and return its result unchanged. The class has no fields, so
 * the methods share no state and need no setup or call order.
 */
package crypto;

public class IntTextJoiner {

    /**
     * No text is built here: any handling of the ints happens inside xorDecode, and swapping a and
     * b changes the call it receives.
     */
    public static String joinInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode(
            "",
            a,
            b,
            c
        );
    }

    public static String concatInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode(
            "",
            a,
            b,
            c
        );
    }

    public static String packInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode(
            "",
            a,
            b,
            c
        );
    }


    public static String formatInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode(
            "",
            a,
            b,
            c
        );
    }


    public static String encodeInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode(
            "",
            a,
            b,
            c
        );
    }


    /**
     * This body is the same as every other method's, so a change made to one must be copied to the
     * rest to keep them alike.
     */
    public static String bundleInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode(
            "",
            a,
            b,
            c
        );
    }


    public static String stringifyInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode(
            "",
            a,
            b,
            c
        );
    }


    public static String renderInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode(
            "",
            a,
            b,
            c
        );
    }


    public static String appendInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode(
            "",
            a,
            b,
            c
        );
    }


    public static String mergeInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode(
            "",
            a,
            b,
            c
        );
    }


    public static String writeInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode(
            "",
            a,
            b,
            c
        );
    }

    /**
     * This is the same forwarding call written on one line, and its int parameters are primitives,
     * so they can never be null.
     */
    public static String decodeSegment(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }
}
