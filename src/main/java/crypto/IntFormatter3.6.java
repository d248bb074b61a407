package crypto;

/*
 * Static helpers that each delegate to ChallengeUtil.xorDecode with an
 * empty string as the first argument.
 */
public class IntFormatter3 {

  public static String encodeSpan(int src, int offset, int length) {
    return ChallengeUtil.xorDecode("", src, offset, length);
  }

  public static String encodeRange(int src, int offset, int length) {
    return ChallengeUtil.xorDecode("", src, offset, length);
  }

  public static String encodeBlock(int src, int offset, int length) {
    return ChallengeUtil.xorDecode("", src, offset, length);
  }

  public static String encodeSlice(int src, int offset, int length) {
    return ChallengeUtil.xorDecode("", src, offset, length);
  }
}
