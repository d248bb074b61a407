package crypto;

// A string-table front-end: each member hands its three values on to ChallengeUtil.xorDecode with
// the empty source, as its siblings (StringLookup, IntFormatter3) do.
public class StringCodec {
    public static String decode(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }
}
