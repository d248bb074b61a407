/*
 * Bundles four separate Stats instances, each created with the set.
 */
package crypto;

public class ValueSet
{
  public Stats slotA = new Stats();
  public Stats slotB = new Stats();
  public Stats slotC = new Stats();
  public Stats slotD = new Stats();
}
// End of ValueSet.java
