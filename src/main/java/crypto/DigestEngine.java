package crypto;

/** The MD2 digest; the JDK's MessageDigest does the work. */
public class DigestEngine extends KeyExchangeImpl {
    public DigestEngine() {
        super("MD2");
    }
}
