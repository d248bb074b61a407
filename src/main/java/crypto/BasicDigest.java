package crypto;

/** The MD5 digest; the JDK's MessageDigest does the work. */
public class BasicDigest extends KeyExchangeImpl {
    public BasicDigest() {
        super("MD5");
    }
}
