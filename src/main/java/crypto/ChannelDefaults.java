/*
 * Subclass of IntField2 that only calls the no-argument superclass constructor.
 */
package crypto;

public class ChannelDefaults extends IntField2
{
  public ChannelDefaults()
  {
    super();
  }
}
