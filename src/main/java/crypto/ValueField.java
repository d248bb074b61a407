package crypto;

/**
 * Adds no members; the type exists only as a distinct name for BerSequenceStream.
 */
public class ValueField extends BerSequenceStream {
}
