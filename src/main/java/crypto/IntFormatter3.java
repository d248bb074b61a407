package crypto;

/**
 * Static helpers that each decode a string through {@link ChallengeUtil#xorDecode}.
 */
/*
 * Static helpers that each delegate to ChallengeUtil.xorDecode with an
 * empty string as the first argument.
 */
public class IntFormatter3 {
    public static String joinThreeInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String joinThreeIntsAlt(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    /**
     * Decodes the empty encoded string with the given three keys.
     */
    public static String formatTriplet(int first, int second,
            int third) {
        return ChallengeUtil.xorDecode("", first, second, third);
    }

    /**
     * Decodes the empty encoded string with the given three keys.
     */
    public static String formatRange(int first, int second,
            int third) {
        return ChallengeUtil.xorDecode("", first, second, third);
    }

    /**
     * Decodes the empty encoded string with the given three keys.
     */
    public static String formatOffset(int first, int second,
            int third) {
        return ChallengeUtil.xorDecode("", first, second, third);
    }

    /**
     * Decodes the empty encoded string with the given three keys.
     */
    public static String formatSpan(int first, int second,
            int third) {
        return ChallengeUtil.xorDecode("", first, second, third);
    }

    /**
     * Decodes the empty encoded string with the given three keys.
     */
    public static String formatPoint(int first, int second,
            int third) {
        return ChallengeUtil.xorDecode("", first, second, third);
    }

    public static String formatInts(int i1, int i2, int i3 )
    {
        return ChallengeUtil.xorDecode("",
                i1, i2, i3);
    }

    // Each method decodes an empty string with the three given keys.

    public static String encodeText(int k1, int k2, int k3) {
        return ChallengeUtil.xorDecode("", k1, k2, k3);
    }

    public static String encodeLabel(int k1, int k2, int k3) {
        return ChallengeUtil.xorDecode("",
                k1, k2, k3);
    }

    public static String encodeTag(int k1, int k2, int k3) {
        return ChallengeUtil.xorDecode("",
                k1, k2, k3);
    }

    public static String encodeCode(int k1, int k2, int k3) {
        return ChallengeUtil.xorDecode("",
                k1, k2, k3);
    }

    // Delegates to ChallengeUtil.xorDecode with an empty first argument.
    public static String concatInts(int i, int i1, int i2) {
        return ChallengeUtil.xorDecode("",
                i, i1, i2);
    }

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

    // Each helper decodes its embedded string with the given parameters.
    public static String decodeEntry(int key, int offset, int length) {
        return ChallengeUtil.xorDecode("",
                key, offset, length);
    }

    public static String decodeSlice(int key, int offset, int length) {
        return ChallengeUtil.xorDecode("",
                key, offset, length);
    }

    public static String decodeSegment(int key, int offset, int length) {
        return ChallengeUtil.xorDecode("",
                key, offset, length);
    }

    public static String formatTriple(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String formatIntTripleCopy(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }
}
