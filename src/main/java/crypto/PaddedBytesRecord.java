/*
 * Frame record whose payload holds an optional pad-length byte, then the data bytes, then that
 * many zero bytes; flag 0x08 in minor marks the padding. encode builds this payload and then
 * defers to the header's encode. decode parses the header first and then strips the padding.
 */
package crypto;

public class PaddedBytesRecord extends PacketHeader {

    public byte[] payload2 = null;
    public int    padLength = 0;
    public PaddedBytesRecord() {
        super();
    }

    @Override
    public byte[] encode() {
        ByteBufferStream p = new ByteBufferStream();
        if (padLength > 0) {
            p.writeByte((byte) padLength);
            // Setting 0x08 tells decode to read the leading pad-length byte.
            minor |= 0x08;
        }
        p.writeBytes(payload2);
        if (padLength > 0) p.writeBytes(new byte[padLength]);
        major     = 0;
        payload   = p.toByteArray();
        return super.encode();
    }


    public boolean isPadded() {
        return (minor & 0x01) == 1;
    }

    // Bit 0x01 is END_STREAM.
    public boolean isEndStream() {
        return isPadded();
    }

    @Override
    public void decode(byte[] bytes) {
        super.decode(bytes);
        ByteBufferStream p = new ByteBufferStream(payload);
        int pLength = length;
        if ((minor & 0x08) == 0x08) {
            padLength = p.readByte() & 0xFF;
            pLength  -= 1;
            // Example: length 10 with padLength 3 leaves 10 - 1 - 3 = 6 data bytes.
            pLength  -= padLength;
            if (padLength >= length) throw new ProtocolException(1,ErrorStrings.concatInts(24,50,48) + padLength + ErrorStrings.concatInts(74,19,39) + pLength + ".");
        }
        payload2 = p.readBytes(pLength);
    }
}
