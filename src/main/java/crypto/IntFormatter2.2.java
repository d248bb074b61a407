package crypto;

public class IntFormatter2 {

    /**
     * Passes three int values to {@link ChallengeUtil#xorDecode} with an empty
     * string as the prefix and returns its result.
     *
     * @param x first integer
     * @param y second integer
     * @param z third integer
     * @return the string returned by {@code ChallengeUtil.xorDecode}
     */
    public static String formatTriple(int x, int y, int z) {
        return ChallengeUtil.xorDecode("",
                x, y, z);
    }
}
