/*
 * Pairs a decoded TLV structure with a KeyManager2 loaded from the publicKeyInfo in that
 * structure's header. One constructor takes an already decoded TlvDecoder, and the other decodes
 * raw bytes first.
 */
package crypto;

public class SecureSession {
    public TlvDecoder config = null;
    public KeyManager2 engine = null;

    public SecureSession(TlvDecoder config) {
        this.config = config;
        this.engine = new KeyManager2();
        CryptoUtil.loadFromEncoded(engine, this.config.sequenceDecoder.
                header.publicKeyInfo);
    }

    public SecureSession(byte[] encoded) {
        config = new TlvDecoder();
        engine = new KeyManager2();
        // Decoding must come before loading, because publicKeyInfo is read from the decoded
        // header.
        config.decode(encoded);
        CryptoUtil.loadFromEncoded(engine, this.config.sequenceDecoder.
                header.publicKeyInfo);
    }
}
