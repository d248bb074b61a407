/*
 * Holds five 16-element int arrays, allocated with each instance, and no methods.
 */
package crypto;

public class RoundStateB
{
  public int[] wordsA = new int[16];
  public int[] wordsB = new int[16];
  public int[] wordsC = new int[16];
  public int[] wordsD = new int[16];
  public int[] wordsE = new int[16];
}
