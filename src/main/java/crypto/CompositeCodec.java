/*
 * Decodes and encodes a BER SEQUENCE (tag 48) holding a TransferConfig followed by a
 * MixedCascadeCipher, in that fixed order both ways.
 */
package crypto;

public class CompositeCodec extends BerReader {

    public TransferConfig firstStage = new TransferConfig();
    public MixedCascadeCipher secondStage = new MixedCascadeCipher();

    public CompositeCodec() {
        super();
        tag = 48;
    }

    @Override
    public int parseBody(byte[] buffer, int offset) {
        // Each stage returns early when it is incomplete, so parsing can resume when more bytes
        // arrive. The end-of-contents is read only after both stages are done.
        offset = firstStage.readValue(buffer, offset);
        if (!firstStage.done) return offset;

        offset = secondStage.readValue(buffer, offset);
        if (!secondStage.done) return offset;

        return readEoc(buffer, offset);
    }

    @Override
    public void encodeTo(BerNode out) throws ValidationException {
        BerNode node = new BerNode();
        firstStage.encodeTo(node);

        secondStage.encodeTo(node);

        out.writeRaw(node.toBytes(), tag);
    }
}
