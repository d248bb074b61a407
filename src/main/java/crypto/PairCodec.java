package crypto;

/**
 * An encrypted private key's info: the encryption algorithm (firstStage) and the encrypted
 * octets (secondStage).
 */
public class PairCodec extends BerReader {
    public BerSequenceStream firstStage = new BerSequenceStream();
    public OctetString secondStage = new OctetString();

    public PairCodec() {
        tag = 48;
    }

    @Override
    public int parseBody(byte[] data, int pos) {
        pos = firstStage.readValue(data, pos);
        if (!firstStage.done) {
            return pos;
        }
        pos = secondStage.readValue(data, pos);
        if (!secondStage.done) {
            return pos;
        }
        return readEoc(data, pos);
    }

    @Override
    public void encodeTo(BerNode out) throws ValidationException {
        BerNode node = new BerNode();
        firstStage.encodeTo(node);
        node.writeOctets(secondStage.value);
        node.tag = tag;
        out.write(node.toBytes());
    }
}
