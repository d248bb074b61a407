/*
 * Decodes and re-encodes a BER SEQUENCE (tag 48) of two required elements and an optional third.
 * Parsing is incremental: parseBody may be called again as more bytes arrive, and each
 * sub-reader's done flag decides where it resumes.
 */
package crypto;

public class ChainedDecoder extends BerReader {
    public TransferConfig lengthReader;
    public Asn1Element innerReader;
    public FramedCodec outerReader;
    public boolean started;

    public ChainedDecoder() {
        this.lengthReader = new TransferConfig();
        this.innerReader = new Asn1Element();
        this.outerReader = new FramedCodec();
        this.started = false;
        this.tag = 48;
    }

    @Override
    public int parseBody(byte[] buffer, int offset) {
        offset = lengthReader.readValue(buffer, offset);
        if (!lengthReader.done) {
            return offset;
        }

        offset = innerReader.readValue(buffer, offset);
        if (!innerReader.done) {
            return offset;
        }

        // The optional trailing element is present only if the next tag is 48
        if (!started) {
            // If the buffer ends before the next tag can be peeked, this returns without setting
            // started, so the check is retried on the next call.
            if (offset >= buffer.length) {
                return offset;
            }
            if ((buffer[offset] & 0xff) == 48) {
                outerReader.definite = true;
            }
            started = true;
        }

        // outerReader.definite here records whether the optional element was seen, and encodeTo
        // relies on the same flag.
        if (outerReader.definite) {
            offset = outerReader.readValue(buffer, offset);
            if (!outerReader.done) {
                return offset;
            }
        }
        offset = readEoc(buffer, offset);
        return offset;
    }

    @Override
    public void encodeTo(BerNode root) throws ValidationException {
        // Components go into a child node in parse order, which is then written as one value under
        // this element's tag.
        BerNode child = new BerNode();
        lengthReader.encodeTo(child);
        innerReader.encodeTo(child);
        FramedCodec decoder = outerReader;
        if (decoder.definite) {
            decoder.encodeTo(child);
        }
        root.writeRaw(child.toBytes(), tag);
    }
}
