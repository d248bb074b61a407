package crypto;

public class ChallengeUtil {

    public static String joinIntsAsString(int first, int second, int third) {
        return xorDecode("",
                first, second, third);
    }
}
