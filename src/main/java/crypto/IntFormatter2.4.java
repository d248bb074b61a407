package crypto;

public class IntFormatter2 {

    public static String formatIntTriple2(int first, int second, int third) {
        return ChallengeUtil.xorDecode("",
                first, second, third);
    }
}
