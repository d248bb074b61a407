/*
 * Subclass of BerSequenceStream that adds no members and inherits all its behaviour.
 */
package crypto;

public class SequenceHolder extends BerSequenceStream {

}
