package crypto;

// Each helper passes an empty string and its three int arguments to ChallengeUtil.xorDecode.
public class IntFormatter2 {
  public static String formatIntsA(int a, int b, int c) {
    return ChallengeUtil.xorDecode("", a, b, c);
  }

  public static String formatIntsB(int a, int b, int c) {
    return ChallengeUtil.xorDecode("", a, b, c);
  }

  public static String formatIntsC(int a, int b, int c) {
    return ChallengeUtil.xorDecode("", a, b, c);
  }
}
