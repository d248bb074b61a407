/*
 * Holds two byte arrays as a plain pair with no behaviour.
 */
package crypto;

public class BytePair {
   public byte first[];
   public byte second[];
}
