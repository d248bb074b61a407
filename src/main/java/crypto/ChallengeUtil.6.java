package crypto;

public class ChallengeUtil {

    public static String formatTriple(int a, int b, int c) {
        return Decoder.xorDecode(
            "",
            a, b,
            c);
    }

    public static String joinTriple(int x, int y, int z) {
        return Decoder.xorDecode(
            "",
            x,
            y, z);
    }
}
