/*
 * Reads a constructed element as an ordered chain of sub-readers and writes it back in the same
 * order. parseBody feeds each sub-reader from the position where the previous one stopped and
 * returns early when one is not done yet. Each sub-reader keeps its own done flag, so a repeated
 * call passes straight over the ones already complete. headerReader's value chooses between
 * sequenceReader (1) and tagReader (3), and the [0] element and the trailing element are optional.
 * The definite flags of indefiniteReader and trailingReader record whether each element was
 * present, so that encodeTo emits them only then.
 */
package crypto;

public class BerStreamParser extends BerReader {
    public boolean started = false;
    public boolean trailingStarted = false;
    public TransferConfig headerReader = new TransferConfig();
    public PairCodec2 sequenceReader = new PairCodec2();
    public Config128 tagReader = new Config128();
    public AlgorithmHolder lengthReader = new AlgorithmHolder();
    public CompressedBlockCodec indefiniteReader = new CompressedBlockCodec();
    public BerSequenceStream endReader = new AlgorithmHolder();
    public DefaultOptions terminatorReader = new DefaultOptions();
    public DeferredFlushBuffer trailingReader = new DeferredFlushBuffer();
    // End of a definite-length body, fixed on the first call.
    private int contentEnd = -1;

    /**
     * Outer tag 48 is a constructed SEQUENCE. The optional readers start out marked absent;
     * parseBody sets their definite flags from the bytes it actually sees.
     */
    public BerStreamParser() {
        this.tag = 48;
        this.indefiniteReader.definite = false;
        this.trailingReader.definite = false;
        this.indefiniteReader.tag = 160;
        this.trailingReader.tag = 161;
    }

    @Override
    public int parseBody(byte[] data, int pos) {
        if (this.contentEnd < 0) {
            this.contentEnd = pos + this.length;
        }
        int pos2 = this.headerReader.readValue(data, pos);
        if (!this.headerReader.done) {
            return pos2;
        }
        int pos3 = this.headerReader.value;
        // Only header values 1 and 3 are handled; any other value aborts the parse.
        if (pos3 == 1) {
            int pos4 = this.sequenceReader.readValue(data, pos2);
            int pos5 = pos4;
            if (!this.sequenceReader.done) {
                return pos5;
            }
            pos2 = pos5;
        } else if (pos3 == 3) {
            int pos6 = this.tagReader.readValue(data, pos2);
            int pos7 = pos6;
            if (!this.tagReader.done) {
                return pos7;
            }
            pos2 = pos7;
        } else {
            throw new ValidationException(446, TripleFormatter.formatMessage(664, 28, 110));
        }
        int pos8 = this.lengthReader.readValue(data, pos2);
        int pos9 = pos8;
        if (!this.lengthReader.done) {
            return pos9;
        }
        // Decides once whether the optional [0] element is present by peeking at the next byte:
        // exactly 0xA0 means present. With no byte to peek at, it waits for more data.
        if (!this.started) {
            if (pos9 < data.length) {
                if ((data[pos9] & 255) == 160) {
                    this.indefiniteReader.definite = true;
                } else {
                    this.indefiniteReader.definite = false;
                }
                this.started = true;
            } else {
                return pos9;
            }
        }
        int pos10 = pos9;
        if (this.indefiniteReader.definite) {
            pos10 = this.indefiniteReader.readValue(data, pos9);
            if (!this.indefiniteReader.done) {
                return pos10;
            }
        }
        int pos11 = this.endReader.readValue(data, pos10);
        int pos12 = pos11;
        if (!this.endReader.done) {
            return pos12;
        }
        int pos13 = this.terminatorReader.readValue(data, pos12);
        int pos14 = pos13;
        if (!this.terminatorReader.done) {
            return pos14;
        }
        int pos15 = pos14;
        // Only bytes inside this element can hold the trailing element; with indefinite length
        // the end-of-contents marker ends it instead.
        if (pos13 < data.length && (this.indefinite || pos13 < this.contentEnd)) {
            if (!this.trailingStarted) {
                // The trailing element counts as present when the next byte has both bits 0x80 and
                // 0x20 set, as in 0xA1.
                if (((data[pos15] & 255) & 160) == 160) {
                    this.trailingReader.definite = true;
                } else {
                    this.trailingReader.definite = false;
                }
                this.trailingStarted = true;
            }
            if (this.trailingReader.definite) {
                pos15 = this.trailingReader.readValue(data, pos15);
                if (!this.trailingReader.done) {
                    return pos15;
                }
            }
        }
        // readEoc consumes the end-of-contents pair for indefinite length, or only marks the outer
        // element done.
        return readEoc(data, pos15);
    }

    /**
     * Rebuilds the contents in parse order inside a fresh node, then puts the outer tag on it. The
     * optional readers' tags are forced to 160 and 161, and the tag-3 branch writes its bytes
     * under 128. Output therefore uses these context tags whatever identifier bytes were parsed.
     */
    @Override
    public void encodeTo(BerNode node) throws ValidationException {
        BerNode cont = new BerNode();
        cont.writeTagged(this.headerReader.value, this.headerReader.tag);
        if (this.headerReader.value == 1) {
            this.sequenceReader.encodeTo(cont);
        } else if (this.headerReader.value == 3) {
            this.tagReader.tag = 128;
            cont.writeBytes(this.tagReader.contents, this.tagReader.tag);
        }
        this.lengthReader.encodeTo(cont);
        if (this.indefiniteReader.definite) {
            this.indefiniteReader.tag = 160;
            this.indefiniteReader.encodeTo(cont);
        }
        this.endReader.encodeTo(cont);
        cont.writeBytes(this.terminatorReader.contents, this.terminatorReader.tag);
        if (this.trailingReader.definite) {
            this.trailingReader.tag = 161;
            cont.writeBytes(this.trailingReader.contents, this.trailingReader.tag);
        }
        cont.tag = this.tag;
        node.writeSlice(cont.toBufferSlice());
    }
}
