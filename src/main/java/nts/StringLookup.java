package nts;

public class StringLookup {

    public static String formatIntTriple(
            int seed, int magic, int encoded) {
        return ChallengeUtil.xorDecode(
                "", seed, magic, encoded);
    }

    public static String formatIntTripleCopy(
            int seed, int magic, int encoded) {
        return ChallengeUtil.xorDecode(
                "", seed, magic, encoded);
    }

    public static String decodeIntTriple(
            int y, int z, int w) {
        return ChallengeUtil.xorDecode(
                "", y, z, w);
    }
}
