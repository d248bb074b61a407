/*
 * Reader and writer for a BER structure with tag 48 holding a header, eight IntField2 fields in
 * fixed order and an optional trailing RecordBlock. parseBody reads each part in turn and returns
 * the offset reached at the first part whose done flag stays false; after all eight, it decides
 * once whether the optional block is present and finishes with readEoc. encodeTo writes the same
 * parts in the same order into a nested node that it tags and appends to the caller's node.
 */
package crypto;

public class DerChainDecoder extends BerReader {

    public TransferConfig header = new TransferConfig();
    public IntField2 stage1 = new IntField2();
    public IntField2 stage2 = new IntField2();
    public IntField2 stage3 = new IntField2();
    public IntField2 stage4 = new IntField2();
    public IntField2 stage5 = new IntField2();
    public IntField2 stage6 = new IntField2();
    public IntField2 stage7 = new IntField2();
    public IntField2 stage8 = new IntField2();
    public RecordBlock optionalField = new RecordBlock();
    public boolean leadingZeroChecked = false;

    public DerChainDecoder() {
        tag = 48;
    }

    @Override
    public int parseBody(byte[] buffer, int offset) {
        int next = header.readValue(buffer, offset);
        if (!header.done)
            return next;

        next = stage1.readValue(buffer, next);
        if (!stage1.done)
            return next;
        next = stage2.readValue(buffer, next);
        if (!stage2.done)
            return next;
        next = stage3.readValue(buffer, next);
        if (!stage3.done)
            return next;
        next = stage4.readValue(buffer, next);
        if (!stage4.done)
            return next;
        next = stage5.readValue(buffer, next);
        if (!stage5.done)
            return next;
        next = stage6.readValue(buffer, next);
        if (!stage6.done)
            return next;
        next = stage7.readValue(buffer, next);
        if (!stage7.done)
            return next;
        next = stage8.readValue(buffer, next);
        if (!stage8.done)
            return next;
        // The optional block counts as present only when the next byte is 48; leadingZeroChecked
        // keeps this look from being repeated, and an exhausted buffer goes straight to readEoc
        // without deciding.
        if (!leadingZeroChecked) {
            if (next >= buffer.length)
                return readEoc(buffer, next);
            if ((buffer[next] & 0xff) == 48)
                optionalField.definite = true;
            leadingZeroChecked = true;
        }
        BerReader optional = optionalField;
        // An absent optional block leaves the offset unchanged before the end-of-contents check.
        next = optional.definite ? optional.readValue(buffer, next) : next;
        return readEoc(buffer, next);
    }

    @Override
    public void encodeTo(BerNode node) throws ValidationException {
        // All parts go into a separate node first so the whole body can be wrapped under this
        // reader's tag in one step.
        BerNode sub = new BerNode();
        sub.writeTagged(header.value, header.tag);
        stage1.encodeTo(sub);
        stage2.encodeTo(sub);
        stage3.encodeTo(sub);
        stage4.encodeTo(sub);
        stage5.encodeTo(sub);
        stage6.encodeTo(sub);
        stage7.encodeTo(sub);
        stage8.encodeTo(sub);
        if (optionalField.definite) {
            // The tag is forced to 48 so the encoded block starts with the byte parseBody looks
            // for.
            optionalField.tag = 48;
            optionalField.encodeTo(sub);
        }
        sub.tagByte = tag;
        node.writeBytes(sub.toBytes());
    }
}
