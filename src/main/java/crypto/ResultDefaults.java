/*
 * Subclass of OidValue that only calls the no-argument superclass constructor.
 */
package crypto;

public class ResultDefaults extends OidValue
{
  public ResultDefaults()
  {
    super();
  }
}
