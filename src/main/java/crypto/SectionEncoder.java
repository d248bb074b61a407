/*
 * Encodes and decodes a DER SEQUENCE that holds up to three explicitly tagged fields, [0], [1] and
 * [2], each wrapping a nested structure. encodeTo writes [0] and [1] only when their header oid
 * differs from stringConstant47, so that constant marks an absent field, while [2] is always
 * written. parseBody reads the same fields in the same order, decoding each one only when its tag
 * byte sits at the current position.
 */
package crypto;

public class SectionEncoder extends OidValue {
    public SectionEncoder() {
        super();
        // ASN.1 SEQUENCE tag
        tag = 48;
        // A new encoder starts with [0] marked absent, so it emits no [0] field until a caller or
        // a decode replaces section160.
        section160.header.oid = StringConstants.stringConstant47;
    }

    public BerSequenceStream section160 = new BerSequenceStream();
    public SessionSettings section161 = new SessionSettings();
    public BerSequenceStream section162 = new BerSequenceStream();

    @Override
    public void encodeTo(BerNode berNode) throws ValidationException {
        BerNode section = new BerNode();

        if (!section160.header.oid.equals(StringConstants.stringConstant47)) {
            BerNode node160 = new BerNode();
            section160.encodeTo(node160);
            // Setting the tag before getEncoded wraps the already encoded field in a
            // context-specific constructed [0] element, which is explicit tagging.
            node160.tag = 0xA0;
            section.add(node160.getEncoded());
        }
        if (!section161.settings.header.oid
                .equals(StringConstants.stringConstant47)) {
            BerNode node161 = new BerNode();
            section161.encodeTo(node161);
            node161.tag = 0xA1;
            section.add(node161.getEncoded());
        }
        BerNode node162 = new BerNode();
        section162.encodeTo(node162);
        node162.tag = 0xA2;
        section.add(node162.getEncoded());
        section.tag = tag;

        berNode.add(section.getEncoded());
    }

    @Override
    public int parseBody(byte[] data, int pos) {
        if ((data[pos] & 0xFF) == 0xA0) {
            BerReader rival = new BerReader();
            rival.tag = 0xA0;
            pos = rival.readValue(data, pos);
            section160 = new BerSequenceStream();
            section160.decode(rival.contents);
        }
        // Each check reads at the position left by the previous read, so fields must arrive in the
        // order 0, 1, 2. A missing field leaves pos where it was.
        if ((readUnsignedByte(data, pos)) == 0xA1) {
            BerReader rival = new BerReader();
            rival.tag = 0xA1;
            pos = rival.readValue(data, pos);
            section161 = new SessionSettings();
            section161.decode(rival.contents);
        }
        if ((readUnsignedByte(data, pos)) == 0xA2) {
            BerReader rival = new BerReader();
            rival.tag = 0xA2;
            pos = rival.readValue(data, pos);
            section162 = new BerSequenceStream();
            section162.decode(rival.contents);
        }

        done = true;
        return pos;
    }

    @Override
    public void reset() {

    }
}
