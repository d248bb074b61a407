package crypto;

/** The SHA-1 digest; the JDK's MessageDigest does the work. */
public class RandomSource extends KeyExchangeImpl {
    public RandomSource() {
        super("SHA-1");
    }

    /** The digest of data, under the name SslUtil's signers use. */
    public byte[] nextBytes(byte[] data) throws TlsException {
        return digest(data);
    }
}
