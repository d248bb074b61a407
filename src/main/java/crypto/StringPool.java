package crypto;

// A string-table front-end: each member hands its three values on to ChallengeUtil.xorDecode with
// the empty source, as its siblings (StringLookup, IntFormatter3) do.
public class StringPool {
    public static String concatInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String decode(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String get(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String formatIntTriple2(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String lookup(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }
}
