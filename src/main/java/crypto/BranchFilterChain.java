package crypto;

/**
 * A certificate's signed part (TBSCertificate): the optional [0] version, the serial, the
 * signature algorithm, issuer, validity, subject, the public key info and the optional [3]
 * extensions. versionWrapper.definite and extensions.definite tell whether those are present.
 */
public class BranchFilterChain extends BerReader {
    public ChainedCodec2 versionWrapper = new ChainedCodec2(160);
    public ChunkFilter serial = new ChunkFilter();
    public BerSequenceStream signature = new BerSequenceStream();
    public ByteAccumulator issuer = new ByteAccumulator();
    public PairSequenceCodec validity = new PairSequenceCodec();
    public ByteAccumulator subject = new ByteAccumulator();
    public EncryptedContentDecoder publicKeyInfo = new EncryptedContentDecoder();
    public DeferredFlushBuffer extensions = new DeferredFlushBuffer();
    public boolean versionChecked = false;
    public boolean extensionsChecked = false;
    public int end = -1;

    public BranchFilterChain() {
        tag = 48;
        versionWrapper.nextCodec = new TransferConfig();
        extensions.tag = 163;
        extensions.definite = false;
    }

    @Override
    public int parseBody(byte[] data, int pos) {
        if (end < 0) {
            end = pos + length;
        }
        // Each optional part is decided once, from the first byte at its place.
        if (!versionChecked) {
            if (pos >= data.length) {
                return pos;
            }
            versionWrapper.definite = (data[pos] & 255) == 160;
            versionChecked = true;
        }
        if (versionWrapper.definite) {
            pos = versionWrapper.readValue(data, pos);
            if (!versionWrapper.done) {
                return pos;
            }
        }
        pos = serial.readValue(data, pos);
        if (!serial.done) {
            return pos;
        }
        pos = signature.readValue(data, pos);
        if (!signature.done) {
            return pos;
        }
        pos = issuer.readValue(data, pos);
        if (!issuer.done) {
            return pos;
        }
        pos = validity.readValue(data, pos);
        if (!validity.done) {
            return pos;
        }
        pos = subject.readValue(data, pos);
        if (!subject.done) {
            return pos;
        }
        pos = publicKeyInfo.readValue(data, pos);
        if (!publicKeyInfo.done) {
            return pos;
        }
        if (!extensionsChecked) {
            if (!indefinite && pos >= end) {
                extensions.definite = false;
            } else if (pos >= data.length) {
                return pos;
            } else {
                extensions.definite = (data[pos] & 255) == 163;
            }
            extensionsChecked = true;
        }
        if (extensions.definite) {
            pos = extensions.readValue(data, pos);
            if (!extensions.done) {
                return pos;
            }
        }
        return readEoc(data, pos);
    }

    @Override
    public void encodeTo(BerNode out) throws ValidationException {
        BerNode node = new BerNode();
        if (versionWrapper.definite) {
            versionWrapper.encodeTo(node);
        }
        serial.encodeTo(node);
        signature.encodeTo(node);
        issuer.encodeTo(node);
        validity.encodeTo(node);
        subject.encodeTo(node);
        publicKeyInfo.encodeTo(node);
        if (extensions.definite) {
            extensions.encodeTo(node);
        }
        node.tag = tag;
        out.write(node.toBytes());
    }
}
