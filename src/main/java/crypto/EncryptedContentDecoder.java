/*
 * Decodes a tag-48 structure of an algorithm identifier followed by a bit-string-style field, then
 * picks a decoder for the field's payload by the identifier's OID and keeps it in cipher. encodeTo
 * rebuilds the structure from algorithmId and the stored contents, never from cipher.
 */
package crypto;

public class EncryptedContentDecoder extends BerReader {
    public BerSequenceStream algorithmId = new BerSequenceStream();
    public BytesValue encryptedContent = new BytesValue();
    public BerReader cipher = null;

    public EncryptedContentDecoder() {
        this.tag = 48;
    }

    @Override
    public int parseBody(byte[] body, int offset) {
        // If either part is not yet done, the position reached is returned and cipher stays unset.
        int pos = this.algorithmId.readValue(body, offset);
        if (!this.algorithmId.done) {
            return pos;
        }
        pos = this.encryptedContent.readValue(body, pos);
        if (!this.encryptedContent.done) {
            return pos;
        }
        byte[] content = this.encryptedContent.contents;
        // the first content byte must be zero (no unused bits)
        if (content[0] != 0) {
            throw new ValidationException(225, TripleFormatter.formatTripleSixteenth(342, 31, 22));
        }
        // Example: contents {0, 5, 9} yield trimmed {5, 9}.
        byte[] trimmed = new byte[content.length - 1];
        System.arraycopy(content, 1, trimmed, 0, trimmed.length);

        if (this.algorithmId.header.oid.equals(StringConstants.stringConstant03)) {
            this.cipher = new TwoStageCodec();
            this.cipher.readValue(trimmed, 0);
        } else if (this.algorithmId.header.oid.equals(StringConstants.stringConstant01)) {
            this.cipher = new IntField2();
            this.cipher.readValue(trimmed, 0);
        } else if (this.algorithmId.header.oid.equals(StringConstants.stringConstant15)) {
            this.cipher = new BytesValue(trimmed);
        } else {
            // stringConstant23 and stringConstant24 also keep the raw trimmed bytes; any OID
            // outside the five checked throws code 225 with the OID in the message.
            if (!this.algorithmId.header.oid.equals(StringConstants.stringConstant23) && 
                !this.algorithmId.header.oid.equals(StringConstants.stringConstant24)) {
                throw new ValidationException(225,
                        TextUtil.appendStrings(new StringBuilder().append(TripleFormatter.formatTripleSixteenth(373, 43, 39)),
                                                this.algorithmId.header.oid, ")."));
            }
            this.cipher = new BytesValue(trimmed);
        }

        return readEoc(body, pos);
    }

    @Override
    public void encodeTo(BerNode node) throws ValidationException {
        BerNode tmp = new BerNode();
        this.algorithmId.encodeTo(tmp);
        // contents still holds the leading zero byte, so the field is written back exactly as it
        // was read.
        tmp.writeValue(this.encryptedContent.contents, this.encryptedContent.tag);
        tmp.tag = this.tag;
        node.writeBytes(tmp.toBytes());
    }
}
