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

    public void setKey(KeyContainer key) throws TlsException {
        signer().setKey(key);
    }

    /** The key, generated first when only its type is set; secondPart as EdSigner.exportKey takes it. */
    public KeyContainer getKey(boolean secondPart) throws TlsException {
        return signer().exportKey(secondPart);
    }

    public KeyContainer deriveKeys(boolean secondPart) throws TlsException {
        return signer().exportKey(secondPart);
    }

    public boolean verify(byte[] message, byte[] signature) throws TlsException {
        return signer().verify(message, signature);
    }

    /**
     * The key agreed with the peer's public key (ECDH, SslUtil.agree), through the concatenation
     * KDF of SP 800-56A over the five other-info parts, cut to the digest size: on the provider
     * RsaEcDsaKeyHolder.deriveSharedKey does it.
     */
    public byte[] encryptBlock(KeyContainer peer, String digestName, byte[] algId, byte[] partyUInfo, byte[] partyVInfo,
            byte[] suppPubInfo, byte[] suppPrivInfo) throws TlsException {
        if (target instanceof RsaEcDsaKeyHolder) {
            return ((RsaEcDsaKeyHolder) target).deriveSharedKey(peer, digestName, algId, partyUInfo, partyVInfo, suppPubInfo, suppPrivInfo);
        }
        byte[] z = SslUtil.agree(signer().key, peer);
        byte[] otherInfo = EdSigner.concatenate(algId, partyUInfo, partyVInfo, suppPubInfo, suppPrivInfo);
        return CryptoUtils.getDigest(digestName).digest(EdSigner.concatenate(new byte[] { 0, 0, 0, 1 }, z, otherInfo, null, null));
    }

    /**
     * The agreed key hashed with the digest of the type code between the two randoms (an HMAC
     * keyed with the label for types 7 to 11), as RsaEcDsaKeyHolder.deriveSessionKey does on the
     * provider.
     */
    public byte[] encryptBlockForFormat(KeyContainer peer, int digestType, byte[] serverRandom, byte[] clientRandom,
            byte[] exportLabel) throws TlsException {
        if (target instanceof RsaEcDsaKeyHolder) {
            return ((RsaEcDsaKeyHolder) target).deriveSessionKey(peer, digestType, serverRandom, clientRandom, exportLabel);
        }
        return EdSigner.hashWithDigest(digestType, serverRandom, SslUtil.agree(signer().key, peer), clientRandom, exportLabel);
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
