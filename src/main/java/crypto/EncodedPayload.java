package crypto;

/**
 * A private key in the PKCS#8 form: SEQUENCE { version, algorithm SEQUENCE { OID, parameters },
 * key OCTET STRING, and the already encoded extra part (the public key) when set }. The
 * algorithm's parameters are written when flags and the parameters are both definite.
 */
public class EncodedPayload extends BerReader {
    public IntField header = new IntField();
    public Algorithm body = new Algorithm();
    public BerReader content = new BerReader();
    public BerReader flags = new BerReader();
    public byte[] extra;

    /** The algorithm identifier: its OID text and its parameters. */
    public static class Algorithm {
        public Oid header = new Oid();
        public BerReader content = new BerReader();
    }

    public static class Oid {
        public String value;
    }

    public EncodedPayload() {
        tag = 0x30;
        content.tag = 4;
    }

    @Override
    public void encodeTo(BerNode node) throws ValidationException {
        BerNode seq = new BerNode();
        header.encodeTo(seq);
        BerNode alg = new BerNode();
        alg.writeOid(body.header.value);
        if (flags.definite && body.content.definite) {
            body.content.encodeTo(alg);
        }
        seq.writeBytes(alg.toBytes(), 0x30);
        content.encodeTo(seq);
        if (extra != null) {
            seq.write(extra);
        }
        node.writeBytes(seq.toBytes(), tag);
    }

    public byte[] toBytes() {
        return getEncoded();
    }
}
