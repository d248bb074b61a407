package crypto;

import java.util.Arrays;

/**
 * SEQUENCE of an identifier followed by a value whose decoder is chosen by that identifier.
 */
public class TextField extends BerReader implements Logger
{
    /**
     * Tag 48 is 0x30, a SEQUENCE.
     */
    public OidValue    reader;
    public ChainedCodec2   decoderChain;
    
    public TextField()
    {
        this.reader     = new OidValue();
        this.decoderChain = new ChainedCodec2(160);
        this.tag         = 48;
    }  // end constructor

    @Override
    public int parseBody(
        byte[] contents,
        int offset)
    { 
        // The identifier is read first. If it is incomplete, the offset is returned so parsing
        // resumes here.
        offset = this.reader.readValue(
                        contents,
                        offset);

        if (!this.reader.done)
            return offset;

        // The identifier decides which value type the chain decodes.
        if (reader.oid.equals(
                StringConstants.stringConstant44))
            {
            offset = this.decoderChain.decodeWith(
                        contents,
                        offset,
                        new FieldWriter());
            // An incomplete value returns early, and the end-of-contents check waits for the next
            // call.
            if (!this.decoderChain.done)
                return offset;

        }  else if (
            this.reader.oid.equals(
                    StringConstants.stringConstant45))
        {
            offset = this.decoderChain.decodeWith(
                    contents,
                    offset,
                    new OctetString());
            if (!this.decoderChain.done)
                return offset;
        }
        else
            throw new ProtocolException(
                    224,
                    TripleFormatter.formatTripleSixteenth(
                            860,
                            44,
                            17) + this.reader.oid);

        return readEoc(
                    contents,
                    offset);
    }


    @Override
    public void encodeTo(BerNode berNode)
    throws ProtocolException
    {
        // Both parts are encoded into a temporary node, then written wrapped in this element's
        // tag.
        BerNode accum = new BerNode();
        this.reader.encodeTo(accum);
        this.decoderChain.encodeTo(accum);
        accum.tag = this.tag;
        berNode.write(accum.toBytes());
    }
    

    // As a buffer: the field's content, bytes read as text in the platform's default charset.

    private byte[] data = new byte[0];
    private int count;

    public void clear() {
        count = 0;
    }

    // Emptied as a buffer as well as reset as a reader.
    @Override
    public void reset() {
        super.reset();
        clear();
    }

    public int length() {
        return count;
    }

    public byte[] toBytes() {
        return Arrays.copyOf(data, count);
    }

    public byte[] getBytes() {
        return toBytes();
    }

    public String asString() {
        return new String(data, 0, count);
    }

    public String toText() {
        return asString();
    }

    @Override
    public String toString() {
        return asString();
    }

    public boolean equalsString(String s) {
        return asString().equals(s == null ? "" : s);
    }

    // Replaces the content.
    public void setValue(byte[] b) {
        count = 0;
        append(b);
    }

    public void store(byte[] b) {
        setValue(b);
    }

    public void setString(String s) {
        count = 0;
        append(s);
    }

    public void append(byte[] b) {
        if (b != null) {
            appendLimited(b, b.length);
        }
    }

    // The first length bytes of b.
    public void appendLimited(byte[] b, int length) {
        if (length <= 0) {
            return;
        }
        if (count + length > data.length) {
            data = Arrays.copyOf(data, Math.max(count + length, data.length * 2));
        }
        System.arraycopy(b, 0, data, count, length);
        count += length;
    }

    public void appendFirst(byte[] b, int length) {
        appendLimited(b, length);
    }

    public void append(String s) {
        if (s != null) {
            append(s.getBytes());
        }
    }

    // As a Logger: each message is appended.
    public void log(String message) {
        append(message);
    }

    public void append(TextField other) {
        appendLimited(other.data, other.count);
    }

    public void append(byte b) {
        appendLimited(new byte[] {b}, 1);
    }

    // An int is appended as one byte, like a char.
    public void append(int b) {
        append((byte) b);
    }

    public void appendChar(char c) {
        append(String.valueOf(c));
    }

    public boolean contentEquals(byte[] b) {
        return Arrays.equals(toBytes(), b);
    }

    // Replaces the content with the first length bytes of b.
    public void setTruncated(byte[] b, int length) {
        count = 0;
        appendLimited(b, length);
    }

    // The first length characters of s.
    public void appendRange(String s, int length) {
        append(s.substring(0, length));
    }

    // Nothing is held back in memory, so there is nothing to write out.
    public void flush() {
    }

    // The text-field names callers use for the same content.

    public int size() {
        return count;
    }

    public int getLength() {
        return count;
    }

    public String getText() {
        return asString();
    }

    public String text() {
        return asString();
    }

    public String getValue() {
        return asString();
    }

    public String toStringValue() {
        return asString();
    }

    public byte[] getData() {
        return toBytes();
    }

    public byte[] toByteArray() {
        return toBytes();
    }

    // Characters are the content's bytes; past the end reads as 0.
    public char charAt(int index) {
        return index < count ? (char) (data[index] & 0xff) : 0;
    }

    public int compareTo(String s) {
        return asString().compareTo(s);
    }

    public boolean contains(String s) {
        return asString().contains(s);
    }

    public boolean startsWith(String s) {
        return asString().startsWith(s);
    }

    public void setText(String s) {
        setString(s);
    }

    public void setValue(String s) {
        setString(s);
    }

    public void set(String s) {
        setString(s);
    }

    public void setData(byte[] b) {
        setValue(b);
    }

    public void assign(byte[] b) {
        setValue(b);
    }

    public void assign(TextField other) {
        setValue(other.toBytes());
    }

    public void setLimited(byte[] b, int length) {
        setTruncated(b, length);
    }

    // The content becomes the pattern filled in with the arguments (java.text.MessageFormat).
    public void format(String pattern, Object[] args) {
        setString(java.text.MessageFormat.format(pattern, args));
    }

    public void setValue(String pattern, Object[] args) {
        format(pattern, args);
    }

    public void addBytes(byte[] b) {
        append(b);
    }

    public void appendRaw(String s) {
        append(s);
    }

    public void write(String s) {
        append(s);
    }

    public void write(byte[] b, int length) {
        appendLimited(b, length);
    }

    public void writeDigest(byte[] b, int length) {
        appendLimited(b, length);
    }

    // Replaces every occurrence of target in the content.
    public void replace(String target, String replacement) {
        setString(asString().replace(target, replacement));
    }

    // Drops the first n bytes.
    public void skip(int n) {
        n = Math.min(Math.max(n, 0), count);
        System.arraycopy(data, n, data, 0, count - n);
        count -= n;
    }

    // Drops leading white space.
    public void trimLeading() {
        int n = 0;
        while (n < count && Character.isWhitespace((char) (data[n] & 0xff))) {
            n++;
        }
        skip(n);
    }

    // Empties the field, everything having been read.
    public void consumeAll() {
        clear();
    }

    public void assignLimited(byte[] b, int length) {
        setTruncated(b, length);
    }

    public void appendData(byte[] b, int length) {
        appendLimited(b, length);
    }

    public void appendBytes(byte[] b, int length) {
        appendLimited(b, length);
    }

    public void writeBytes(byte[] b) {
        append(b);
    }

    // Whether the content is the first length bytes of b.
    public boolean matchesBytes(byte[] b, int length) {
        return length == count && Arrays.equals(Arrays.copyOf(b, length), toBytes());
    }

    // Shortens the content to length bytes.
    public void setLength(int length) {
        if (length >= 0 && length < count) {
            count = length;
        }
    }
}  // end class TextField
