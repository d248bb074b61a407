/*
 * Holds three string constants, each built once at class load by concatenating
 * ChallengeUtil.joinIntsAsString results; their text comes only from these argument triples.
 */
package crypto;

public final class TextConstants {

  /**
   * Its first argument plus second, 19399 + 10 = 19409, is where joinedText's first call begins.
   */
  public static final String shortText = ChallengeUtil.joinIntsAsString(19399, 10, 77);

  /**
   * Each call's first argument equals the previous call's first plus second (19409 + 28 = 19437,
   * 19437 + 65 = 19502), so changing one second argument without moving the later first arguments
   * breaks this chain.
   */
  public static final String joinedText = 
    ChallengeUtil.joinIntsAsString(19409, 28, 21) +
    ChallengeUtil.joinIntsAsString(19437, 65, 16) +
    ChallengeUtil.joinIntsAsString(19502, 65, 89) +
    ChallengeUtil.joinIntsAsString(19567, 65, 104) +
    ChallengeUtil.joinIntsAsString(19632, 65, 118) +
    ChallengeUtil.joinIntsAsString(19697, 65, 32) +
    ChallengeUtil.joinIntsAsString(19762, 65, 88) +
    ChallengeUtil.joinIntsAsString(19827, 65, 30) +
    ChallengeUtil.joinIntsAsString(19892, 65, 87) +
    ChallengeUtil.joinIntsAsString(19957, 65, 25) +
    ChallengeUtil.joinIntsAsString(20022, 65, 22) +
    ChallengeUtil.joinIntsAsString(20087, 65, 29) +
    ChallengeUtil.joinIntsAsString(20152, 65, 42) +
    ChallengeUtil.joinIntsAsString(20217, 65, 28) +
    ChallengeUtil.joinIntsAsString(20282, 65, 45) +
    ChallengeUtil.joinIntsAsString(20347, 65, 39) +
    ChallengeUtil.joinIntsAsString(20412, 65, 34) +
    ChallengeUtil.joinIntsAsString(20477, 65, 56) +
    ChallengeUtil.joinIntsAsString(20542, 65, 98) +
    ChallengeUtil.joinIntsAsString(20607, 65, 36) +
    ChallengeUtil.joinIntsAsString(20672, 65, 23) +
    ChallengeUtil.joinIntsAsString(20737, 65, 72) +
    ChallengeUtil.joinIntsAsString(20802, 65, 52) +
    ChallengeUtil.joinIntsAsString(20867, 65, 34) +
    ChallengeUtil.joinIntsAsString(20932, 65, 9) +
    ChallengeUtil.joinIntsAsString(20997, 65, 82) +
    ChallengeUtil.joinIntsAsString(21062, 65, 22) +
    ChallengeUtil.joinIntsAsString(21127, 13, 9) +
    ChallengeUtil.joinIntsAsString(21140, 26, 23);

  /**
   * 21166 is 21140 + 26, continuing the chain from joinedText's last call.
   */
  public static final String longText = 
    ChallengeUtil.joinIntsAsString(21166, 1970, 75);
}
