package crypto;

/**
 * A key algorithm object (one of the Section kinds CryptoUtils names) with the key and settings
 * StreamCodec keeps on it; the signing operations are EdSigner's.
 */
public class CryptoWrapper {
    public Section target;
    public boolean flagA = false;
    public boolean flagB = false;

    public CryptoWrapper(Section target) {
        this.target = target;
    }

    /** Operations on the key itself need the SDK's own signer. */
    public void assertSupported() {
        if (!(target instanceof EdSigner)) {
            throw new UnsupportedOperationException();
        }
    }

    public EdSigner signer() {
        assertSupported();
        return (EdSigner) target;
    }

    public void reset() {
        if (target instanceof EdSigner) {
            ((EdSigner) target).key.reset();
        }
    }

    public void setKey(KeyContainer key) throws TlkException {
        try {
            signer().setKey(key);
        } catch (TlsException e) {
            throw new TlkException(0, e.getMessage());
        }
    }

    /** The key, generated first when only its type is set; secondPart as EdSigner.exportKey takes it. */
    public KeyContainer getKey(boolean secondPart) throws TlkException {
        try {
            return signer().exportKey(secondPart);
        } catch (TlsException e) {
            throw new TlkException(0, e.getMessage());
        }
    }

    public KeyContainer deriveKeys(boolean secondPart) throws TlsException {
        return signer().exportKey(secondPart);
    }

    public boolean verify(byte[] message, byte[] signature) throws TlsException {
        return signer().verify(message, signature);
    }

    /** True once a key is held. */
    public boolean isReady() {
        return target instanceof EdSigner && (((EdSigner) target).key.hasFullKeyPair() || ((EdSigner) target).key.hasThirdPart());
    }

    /** The key type code. */
    public void setCounter(int typeCode) {
        signer().setKeyType(typeCode);
    }

    public int getCounter() {
        return signer().key.typeCode;
    }

    public void setSessionParam(int typeCode) {
        setCounter(typeCode);
    }

    /** Compat mode accepts keys without the full check EdSigner.setKey makes in strict mode. */
    public void setCompatMode(boolean compat) {
        if (target instanceof EdSigner) {
            ((EdSigner) target).contextSet = !compat;
        }
    }

    public void setFlagA(boolean value) {
        flagA = value;
    }

    public void setFlagB(boolean value) {
        flagB = value;
    }

    public boolean isFlagB() {
        return flagB;
    }
}
