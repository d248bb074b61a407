package crypto;

/** The content-encryption algorithm of MixedCascadeCipher: an algorithm OID and its parameters. */
public class StreamFilterImpl extends BerSequenceStream {
}
