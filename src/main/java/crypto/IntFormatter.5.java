package crypto;

public class IntFormatter {

    public static String formatTriple3(
            int code,
            int salt,
            int key
    ) {
        String safeCode = ChallengeUtil.xorDecode("", code, salt, key);
        return safeCode;
    }

    public static String formatTripleText(
            int code,
            int salt,
            int key
    ) {
        String safeCode = ChallengeUtil.xorDecode("", code, salt, key);
        return safeCode;
    }
}
