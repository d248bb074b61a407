/*
 * Subclass of BerSequenceStream whose constructor adds nothing beyond the superclass.
 */
package crypto;

public class StreamDefaults extends BerSequenceStream
{
  public StreamDefaults() {}
}
