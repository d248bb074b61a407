/*
 * Small static helpers that format integers or text and append the result to a StringBuilder,
 * Hashtable, ParamSet or TextField; the append helpers return the builder's whole contents.
 */
package crypto;

import java.io.FileNotFoundException;
import java.util.Hashtable;

public class TextUtil {

  /**
   * Stores the text joined from key, value and padding under boxedKey, not under key, and returns
   * stored boxed as an Integer.
   */
  public static Integer putEntry(int key, int value, int padding, Hashtable map, Integer boxedKey, int stored) {
    String value2 = IntFormatter.joinInts3(key, value, padding);
    map.put(boxedKey, value2);
    return stored;
  }

  /**
   * int arithmetic wraps on overflow, as does the long product in mulAdd; e.g. mulAdd(2, 3, 4, 5)
   * is 2*3*4+5 = 29.
   */
  public static int sum(int a, int b, int c, int d) {
    return a + b + c + d;
  }

  public static long mulAdd(long a, long b, long c, long d) {
    return a * b * c + d;
  }

  /**
   * Returns everything in buffer, not just the new part: if buffer holds "ab" and the formatted
   * text is "c", the result is "abc".
   */
  public static String appendAndGet(int id, int code, int status, StringBuilder buffer) {
    String value = IntFormatter2.formatTriple(id, code, status);
    buffer.append(value);
    return buffer.toString();
  }

  public static String appendError(java.io.FileNotFoundException ex, StringBuilder buffer) {
    String errText = ValidationException.describe(ex);
    buffer.append(errText);
    return buffer.toString();
  }

  public static String appendIntAndString(StringBuilder buffer, int num, String text) {
    buffer.append(num);
    buffer.append(text);
    return buffer.toString();
  }

  public static String appendStrings(StringBuilder sb, String a, String b) {
    sb.append(a);
    sb.append(b);
    return sb.toString();
  }

  public static String appendWithLookup(FrameReader frameReader, int index, StringBuilder builder, String suffix) {
    String label = frameReader.settingsParamName(index);
    builder.append(label);
    builder.append(suffix);
    return builder.toString();
  }

  public static StringBuilder appendTo(int a, int b, int c, StringBuilder buffer, String s) {
    String formatted = IntFormatter2.formatTriple(a, b, c);
    buffer.append(formatted);
    buffer.append(s);
    return buffer;
  }

  public static StringBuilder newBuilder(String s) {
    return new StringBuilder().append(s);
  }

  public static StringBuilder builder(String s) {
    return newBuilder(s);
  }

  public static StringBuilder builderOf(String s) {
    return newBuilder(s);
  }

  public static StringBuilder concatBuilder(String a, String b) {
    return new StringBuilder().append(a).append(b);
  }

  /**
   * ParamSet.decodeHex decodes the hex text according to lenMode, and the resulting bytes replace
   * target's data.
   */
  public static void emit(boolean flag, String hex, int lenMode, ParamSet target) throws TlsException {
    Boolean boxed = flag;
    byte[] data = ParamSet.decodeHex(hex, lenMode);
    target.setData(data);
  }

  /**
   * Example: baseLength 4 and a formatted string of 3 characters give 7.
   */
  public static int lengthOf(int introducer, int sideEffect, int seed, int baseLength) {
    String derived = IntFormatter.format(introducer, sideEffect, seed);
    return baseLength + derived.length();
  }

  public static String concat(String a, String b) {
    return a + b;
  }

  /**
   * Returns a new TextField after writing text into it.
   */
  public static TextField createFrom(String text) {
    TextField field = new TextField();
    field.write(text);
    return field;
  }

}
