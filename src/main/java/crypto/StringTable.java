package crypto;

// A string-table front-end: each member hands its three values on to ChallengeUtil.xorDecode with
// the empty source, as its siblings (StringLookup, IntFormatter3) do.
public class StringTable {
    public static String get(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String formatTripleTwentieth(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String stringAt(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String entryAt(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String textAt(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }
}
