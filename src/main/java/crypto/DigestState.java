/*
 * Holds two parallel arrays of sixteen ints, named low and high, with no behaviour of its own.
 */
package crypto;

public class DigestState
{
 public int[] low = new int[0x10];
 public int[] high = new int[0x10];
}
