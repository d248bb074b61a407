/*
 * Decodes one element incrementally. The first byte picks a sub-decoder: 0xA0 selects BlockCodec
 * and 0x30 selects CachedSequenceCodec. Any other first byte is rejected with code 222. Each
 * readValue call forwards to that sub-decoder, copies its headerLength, length and done into this
 * object, and records the bytes consumed in buffer. Once done, getEncoded returns exactly those
 * recorded bytes.
 */
package crypto;

public class TlvDecoder extends BerReader {
    public BlockCodec contextDecoder = null;
    public CachedSequenceCodec sequenceDecoder = null;
    public boolean started = false;
    public ByteArrayBuilder buffer = new ByteArrayBuilder(0);

    @Override
    public byte[] getEncoded() {
        // The recorded bytes are used only after decoding has finished and something was consumed.
        // Otherwise the inherited encoding is returned.
        if (this.done && this.buffer.count > 0) {
            return this.buffer.toByteArray();
        }
        return super.getEncoded();
    }

    @Override
    public void encodeTo(BerNode out) throws ValidationException {
        // With no sub-decoder chosen yet, encoding fails with code 222's sibling error 226. The
        // sequence decoder takes precedence, though readValue only ever creates one of the two.
        if (this.sequenceDecoder == null && this.contextDecoder == null) {
            throw new ValidationException(226, TripleFormatter.formatTripleSixteenth(416, 71, 8));
        } else if (this.sequenceDecoder != null) {
            this.sequenceDecoder.encodeTo(out);
        } else if (this.contextDecoder != null) {
            this.contextDecoder.encodeTo(out);
        }
    }

    @Override
    public int readValue(byte[] data, int pos) {
        int current = pos;
        if (this.done) {
            return pos;
        }
        if (this.sequenceDecoder != null && this.sequenceDecoder.done) {
            this.sequenceDecoder = null;
        }
        if (this.contextDecoder != null && this.contextDecoder.done) {
            this.contextDecoder = null;
        }
        if (!this.started) {
            if (pos >= data.length) {
                // With no byte available, an empty range is appended and the call returns pos,
                // waiting for more data before a tag is chosen.
                this.buffer.appendRange(data, pos, pos);
                return pos;
            } else if ((data[pos] & 255) == 160) {
                // context-specific constructed tag [0]
                this.contextDecoder = new BlockCodec();
                this.started = true;
            } else if ((data[pos] & 255) == 48) {
                // SEQUENCE tag
                this.sequenceDecoder = new CachedSequenceCodec();
                this.started = true;
            } else {
                throw new ValidationException(222, TripleFormatter.formatTripleSixteenth(487, 64, 49));
            }
        }
        if (this.contextDecoder != null) {
            current = this.contextDecoder.readValue(data, pos);
            this.headerLength = this.contextDecoder.headerLength;
            this.length = this.contextDecoder.length;
            this.done = this.contextDecoder.done;
        } else if (this.sequenceDecoder != null) {
            current = this.sequenceDecoder.readValue(data, pos);
            this.headerLength = this.sequenceDecoder.headerLength;
            this.length = this.sequenceDecoder.length;
            this.done = this.sequenceDecoder.done;
        }
        // Records the bytes between pos and the position the sub-decoder returned. For example, if
        // it reads from 10 to 15, those five bytes are appended.
        this.buffer.appendRange(data, pos, current);
        return current;
    }
}
