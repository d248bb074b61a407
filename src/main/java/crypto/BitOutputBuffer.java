/*
 * Packs values into bytes, least significant bit first. writeBits ORs each value in above the
 * pending bits and stores two bytes once 16 or more bits are pending. flushBits stores the last
 * one or two partial bytes. readBytes drains the stored bytes to the caller and rewinds both
 * positions once everything has been read. The array doubles when writes come near its end.
 */
package crypto;

public class BitOutputBuffer {
    public byte[] data = new byte[33068];
    public int writePos;
    public int readPos;
    public int bitBuffer;
    public int bitCount;

    /**
     * Keeps 20 bytes of headroom, so writeBits can store its two bytes without checking on every
     * call.
     */
    public int growLimit = data.length-20;

    public void flushBits() {
        if( writePos == data.length )
            grow();
        // Seven pending bits give one byte; nine to fifteen give two. The upper bits of a partial
        // byte are zero.
        if( bitCount > 0 )
            data[writePos++] = (byte)bitBuffer;
        if( bitCount > 8 )
            data[writePos++] = (byte)(bitBuffer>>8);
        bitCount = bitBuffer = 0;
    }

    public boolean isEmpty() {
        return writePos == 0;
    }

    public void writeBits(int bits, int numBits) {
        // For example, with 14 bits pending, writing 5 bits brings the count to 19. Two bytes are
        // stored, and 3 bits stay in bitBuffer. The caller must keep bits within numBits, or the
        // extra bits corrupt later fields.
        bitBuffer |= bits<<bitCount;
        bitCount += numBits;
        if ( bitCount >= 16 )
        {
            if( writePos > growLimit )
                grow();
            data[writePos++] = (byte)bitBuffer;
            data[writePos++] = (byte)(bitBuffer>>8);
            bitBuffer >>>= 16;
            bitCount -= 16;
        }
    }

    public int readBytes(byte[] buff, int offset, int len) {
        // Moves one whole pending byte into data before copying, so bytes written since the last
        // 16-bit store can also be read.
        if( bitCount >= 8 )
        {
            data[writePos++] = (byte)bitBuffer;
            bitBuffer >>>= 8;
            bitCount-=8;
        }
        len = Math.min(len, writePos-readPos);
        System.arraycopy(data, readPos, buff, offset, len);
        readPos+=len;
        // Rewinding both positions to 0 once drained lets later writes reuse the array from the
        // start.
        if( readPos == writePos )
            readPos = writePos = 0;
        return len;
    }

    public void grow() {
        byte[] newData = new byte[data.length*2];
        System.arraycopy(data, 0, newData, 0, data.length);
        data = newData;
        growLimit = data.length-20;
    }
}
