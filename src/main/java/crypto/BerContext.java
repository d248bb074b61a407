package crypto;

/**
 * The decoding context a ChunkedDecoder may be created in; the decoder keeps nothing from it.
 */
public class BerContext {
}
