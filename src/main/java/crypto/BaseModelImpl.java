/*
 * Subclass of BerSequenceStream that declares no members of its own.
 */
package crypto;

public class BaseModelImpl extends BerSequenceStream {

}
