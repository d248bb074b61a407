package crypto;

/**
 * A name field of a certificate (issuer or subject), read as a sequence of its parts.
 */
public abstract class NameNode extends FilterChain {
}
