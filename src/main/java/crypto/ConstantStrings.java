/*
 * Holds three string constants, each built once when the class loads from
 * TextPool.joinIntsAsString calls.
 */
package crypto;

public final class ConstantStrings
{
  public static final String shortText = TextPool.joinIntsAsString(13859, 10, 79);
  /**
   * Built from 21 calls joined in order. Each call's first argument equals the previous call's
   * first plus second argument, and shortText's call leads into the first one: 13859 + 10 = 13869,
   * then 13869 + 28 = 13897.
   */
  public static final String concatenatedText =
        TextPool.joinIntsAsString(13869, 28, 29) +
        TextPool.joinIntsAsString(13897, 65, 56) +
        TextPool.joinIntsAsString(13962, 65, 117) +
        TextPool.joinIntsAsString(14027, 65, 93) +
        TextPool.joinIntsAsString(14092, 65, 52) +
        TextPool.joinIntsAsString(14157, 65, 14) +
        TextPool.joinIntsAsString(14222, 65, 35) +
        TextPool.joinIntsAsString(14287, 65, 49) +
        TextPool.joinIntsAsString(14352, 65, 88) +
        TextPool.joinIntsAsString(14417, 65, 117) +
        TextPool.joinIntsAsString(14482, 65, 25) +
        TextPool.joinIntsAsString(14547, 65, 107) +
        TextPool.joinIntsAsString(14612, 65, 59) +
        TextPool.joinIntsAsString(14677, 65, 112) +
        TextPool.joinIntsAsString(14742, 65, 95) +
        TextPool.joinIntsAsString(14807, 65, 119) +
        TextPool.joinIntsAsString(14872, 65, 98) +
        TextPool.joinIntsAsString(14937, 65, 88) +
        TextPool.joinIntsAsString(15002, 65, 23) +
        TextPool.joinIntsAsString(15067, 37, 35) +
        TextPool.joinIntsAsString(15104, 25, 120);
  /**
   * Continues the same pattern after the last piece above: 15104 + 25 = 15129.
   */
  public static final String longText = TextPool.joinIntsAsString(15129, 1202, 121);
}
