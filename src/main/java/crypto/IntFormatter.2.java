package crypto;

/**
 * Static helpers that each delegate to ChallengeUtil.xorDecode.
 */
public class IntFormatter {

    public static String formatIntsOne(int number1, int number2, int number3) {

        String result = "";

        result = ChallengeUtil.xorDecode(result, number1, number2, number3);

        return result;
    }

    public static String formatIntsTwo(int number1, int number2, int number3) {

        String result = "";

        result = ChallengeUtil.xorDecode(result, number1, number2, number3);

        return result;
    }

    public static String formatIntsThree(int number1, int number2, int number3) {

        String result = "";

        result = ChallengeUtil.xorDecode(result, number1, number2, number3);

        return result;
    }
}
