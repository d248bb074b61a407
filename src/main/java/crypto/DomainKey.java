package crypto;

/**
 * A Diffie-Hellman key's parts as unsigned big-endian bytes: prime p, generator g, public value
 * y and private value x (null when the private part is not written).
 */
public class DomainKey {
    public byte[] p;
    public byte[] g;
    public byte[] y;
    public byte[] x;
}
