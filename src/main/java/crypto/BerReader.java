/*
 * Reads one BER element step by step from a byte array and can write it back out. readValue drives
 * the read: readHeader parses the identifier and length once, then parseBody copies the contents
 * and readEoc closes the element. Each step returns the position where it stopped and keeps its
 * progress in the public fields, so a call that runs short of bytes returns early and a later call
 * can continue from the returned position. Subclasses override parseBody and encodeTo for
 * structured contents. readAll and its aliases demand a complete element starting at offset 0.
 */
package crypto;

public class BerReader {
    public boolean checkTag = true;
    public byte[] contents = new byte[0];
    public boolean definite = true;
    /**
     * Set once the element, or an end-of-contents pair, has been fully consumed; readValue then
     * returns the position unchanged.
     */
    public boolean done = false;
    public int firstByte = 0;
    /**
     * Identifier plus length octets: 2 for the short form, 2 plus the count of length bytes for
     * the long form.
     */
    public int headerLength = 0;
    public boolean headerRead = false;
    public boolean indefinite = false;
    public int length = 0;
    /**
     * Expected identifier byte when checkTag is set. readValue compares it with bit 0x20 masked
     * off by -33, so the primitive and constructed forms of one tag both match. encodeTo writes
     * under it, and markTag can replace it.
     */
    public int tag = 5;

    /**
     * Returns the position after whatever it could consume. Example with tag 4: the bytes 04 01 FF
     * end with done set, contents {FF} and a return value of pos + 3.
     */
    public int readValue(byte[] data, int pos) throws ValidationException {
        int pos2;
        if (this.done) {
            return pos;
        }
        if (this.headerRead) {
            pos2 = pos;
        } else {
            int pos4 = readHeader(data, pos);
            int pos5 = pos4;
            if (!this.headerRead) {
                return pos5;
            }
            // A definite zero length has no body, so the element ends here and contents keeps its
            // previous value, which starts empty.
            if (!this.indefinite && this.length == 0) {
                this.done = true;
                return pos5;
            } else if (!this.checkTag || (this.firstByte & -33) == (this.tag & -33)) {
                pos2 = pos4;
            } else {
                // A tag mismatch is fatal; the message carries the expected and the actual
                // identifier byte.
                throw new ValidationException(222, StringLookup.encodeBlock(64, 29, 18) + this.tag + StringLookup.encodeBlock(93, 8, 43) + this.firstByte);
            }
        }
        int pos6 = parseBody(data, pos2);
        int pos7 = pos6;
        // reset is an empty hook here, so the parsed state stays for encodeTo, and a later call
        // returns at once.
        if (this.done) {
            reset();
        }
        return pos7;
    }

    /**
     * Parses the identifier and length at pos and needs at least two bytes. With fewer, or with
     * long-form length bytes still missing, it returns pos and headerRead stays false. Only
     * single-byte tags are accepted: low five bits equal to 31 (a multi-byte tag) throws.
     */
    public int readHeader(byte[] data, int pos) {
        int pos2;
        if (data.length - pos < 2) {
            return pos;
        }
        int pos4 = pos + 1;
        this.firstByte = data[pos] & 255;
        if ((this.firstByte & 31) != 31) {
            int tmp = readUnsignedByte(data, pos4);
            int pos5 = pos4 + 1;
            boolean z = true;
            // An identifier and a length byte that are both zero apart from bit 0x20, such as 00
            // 00, count as an end-of-contents pair and finish the reader without a header.
            if ((this.firstByte & -33) != 0 || (tmp & -33) != 0) {
                z = false;
            }
            this.done = z;
            boolean z2 = this.done;
            if (z2) {
                return pos5;
            }
            if ((tmp & 128) > 0) {
                // long form: low bits give the number of length bytes
                byte lenByteCount = (byte) (tmp & -129);
                // Length byte 0x80 means indefinite length: the body ends at an end-of-contents
                // pair rather than after a byte count.
                boolean z3 = lenByteCount == 0;
                this.indefinite = z3;
                if (z3) {
                    this.headerRead = true;
                    return pos5;
                } else if (lenByteCount <= 4) {
                    this.length = 0;
                    int lengthSize = 2;
                    // Some length bytes are still missing. pos5 - 2 is the original pos, so the
                    // whole header is read again next time.
                    if (pos5 + lenByteCount > data.length) {
                        return pos5 - 2;
                    }
                    int j = 0;
                    while (j < lenByteCount) {
                        // Big-endian build-up: bytes 01 00 give 256. With four bytes and the top
                        // bit set the int goes negative, and the check below rejects it.
                        this.length = (this.length << 8) | readUnsignedByte(data, pos5);
                        lengthSize++;
                        j++;
                        pos5++;
                    }
                    if (this.length < 0) {
                        throw new ValidationException(446, StringLookup.encodeBlock(49, 15, 96));
                    }
                    pos2 = lengthSize;
                } else {
                    // More than four length bytes cannot fit an int length, so the header is
                    // rejected.
                    throw new ValidationException(446, StringLookup.encodeBlock(49, 15, 96));
                }
            } else {
                pos2 = 2;
                this.length = tmp;
            }
            this.headerRead = true;
            this.headerLength = pos2;
            return pos5;
        }
        throw new ValidationException(305, StringLookup.encodeBlock(29, 20, 118));
    }

    /**
     * For indefinite length it requires two zero bytes at pos and steps past them. It returns pos
     * unchanged if fewer than two bytes remain, and any other pair throws. For definite length it
     * only marks done.
     */
    public int readEoc(byte[] data, int pos) {
        int pos2 = pos;
        if (this.indefinite) {
            int pos3 = pos + 1;
            if (pos3 >= data.length) {
                return pos;
            }
            if ((data[pos] & 255) == 0 && readUnsignedByte(data, pos3) == 0) {
                pos2 += 2;
            } else {
                throw new ValidationException(446, StringLookup.encodeBlock(101, 15, 40));
            }
        }
        this.done = true;
        return pos2;
    }

    public int readUnsignedByte(byte[] data, int pos) {
        return data[pos] & 255;
    }

    public void reset() {
    }

    /**
     * A partial element is an error here, unlike in readValue, because no more data can follow.
     */
    public void readAll(byte[] data) throws ValidationException {
        readValue(data, 0);
        if (!this.done) {
            throw new ValidationException(447, StringLookup.encodeBlock(0, 13, 108));
        }
    }

    // The names callers use for readAll (a whole encoding read) and readValue.
    public void parse(byte[] data) throws ValidationException {
        readAll(data);
    }

    public void decode(byte[] data) throws ValidationException {
        readAll(data);
    }

    public void decodeAll(byte[] data) throws ValidationException {
        readAll(data);
    }

    public void decodeFrom(byte[] data) throws ValidationException {
        readAll(data);
    }

    public void setContents(byte[] data) throws ValidationException {
        readAll(data);
    }

    public void setEncoded(byte[] data) throws ValidationException {
        readAll(data);
    }

    public void encodeTo(byte[] data) throws ValidationException {
        readAll(data);
    }

    public int parseValue(byte[] data, int pos) throws ValidationException {
        return readValue(data, pos);
    }

    public int parse(byte[] data, int pos) throws ValidationException {
        return readValue(data, pos);
    }

    /**
     * Handles definite length only: it copies exactly length bytes into contents. If they are not
     * all present yet, it returns pos so the caller can retry with more data. Indefinite length
     * throws here and needs a subclass override.
     */
    public int parseBody(byte[] data, int pos) {
        if (!this.indefinite) {
            int i = this.length;
            if (i <= data.length - pos && this.headerRead) {
                this.contents = Base64Utils.copyRange(data, pos, i);
                int pos2 = pos + this.length;
                this.done = true;
                return readEoc(data, pos2);
            }
        } else {
            throw new ValidationException(702, StringLookup.encodeBlock(13, 16, 66));
        }
        return pos;
    }

    /**
     * Writes contents back under tag, which stays the configured tag unless markTag copied in the
     * identifier that was read.
     */
    public void encodeTo(BerNode node) throws ValidationException {
        node.writeBytes(this.contents, this.tag);
    }

    public void markTag() {
        this.tag = this.firstByte;
    }

    public BufferSlice toByteObject() throws ValidationException {
        BerNode bork = new BerNode();
        encodeTo(bork);
        return bork.toBufferSlice();
    }

    /**
     * Encodes into a fresh BerNode and returns its raw bytes; toBytes gives the same bytes, and
     * toByteObject returns the slice itself.
     */
    public byte[] getEncoded() {
        BerNode bork = new BerNode();
        encodeTo(bork);
        return bork.toBufferSlice().data;
    }

    public byte[] toBytes() {
        return getEncoded();
    }
}
