package crypto;

/**
 * Reads bits and bytes from a byte array
 */
public class BitReader
{
    /** The byte array to read from */
    public byte[] data;
    /** The index of the next byte to copy */
    public int readPos = 0;
    /** The index beyond the last byte to copy */
    public int endPos = 0;
    /** The waiting bits */
    public int bitBuffer = 0;
    /** The number of bits waiting */
    public int bitCount = 0;

    /**
     * Return the next number of bits without counting them as processed.
     * @param n Count of bits to peek at
     * @return Next bits in the byte array or -1 if no bytes remaining
     */
    public int peekBits(int n)
    {
        // Bits are refilled in 16-bit steps, or 8 bits when only one byte is left; -1 means the
        // request cannot be met.
        if (bitCount < n)
        {
            if (readPos == endPos)
            {
                return -1; //no bytes left
            }
            if (readPos == endPos - 1)
            {
                if (bitCount + 8 < n)
                {
                    return -1; //only one byte left but not enough
                }
                // New bytes are placed above the bits already buffered, so bits are read least
                // significant first.
                bitBuffer |= (0xff & (int) data[readPos++]) << bitCount;
                bitCount += 8;
            }
            else
            {
                bitBuffer |= ((0xff & (int) data[readPos++]) | ((0xff & (int) data[readPos++]) << 8)) << bitCount;
                bitCount += 16;
            }
        }
        // Masking assumes n is at most the number of bits buffered and below 32.
        return bitBuffer & ((1 << n) - 1);
    }

    /**
     * Skip bits that were peeked at
     * @param n
     */
    public void skipBits(int n)
    {
        // The caller must have peeked at least n bits; otherwise bitCount goes negative.
        bitBuffer >>= n;
        bitCount -= n;
    }

    /**
     * Get the next number of bits and skip over them
     * @param n Number of bits
     * @return The bits or -1 on overrun
     * @throws ProtocolException
     */
    public int readBits(int n) throws ProtocolException
    {
        int rc = peekBits(n);
        if (rc != -1)
        {
            skipBits(n);
        }
        return rc;
    }

    public int tryReadBits(int n)
    {
        int value = peekBits(n);
        if (value != -1)
        {
            skipBits(n);
        }
        return value;
    }

    /**
     * Whether readBytes has reached the end of the byte array
     *
     * @return true if the buffer has been consumed
     */
    public boolean isEmpty()
    {
        return readPos == endPos;
    }

    /**
     * Copy bytes into the specified array, flushing any buffered bits
     * @param dest Where to store the bytes
     * @param offset The start location in the array
     * @param length The number of bytes wanted
     * @return The number of bytes read
     */
    public int readBytes(byte[] dest, int offset, int length)
    {
        int copied = 0;
        // Buffered bits are drained a byte at a time, so they should be byte-aligned first.
        while (bitCount > 0 && length > 0)
        {
            dest[offset] = (byte) bitBuffer;
            bitBuffer >>= 8;
            length--;
            bitCount -= 8;
            copied++;
            offset++;
        }
        if (length == 0)
        {
            return copied;
        }
        int dataLength = endPos - readPos;
        if (length > dataLength)
        {
            length = dataLength;
        }
        System.arraycopy(data, readPos, dest, offset, length);
        readPos += length;
        // When an odd number of bytes remains, one byte is moved into the bit buffer so that the
        // array always keeps an even count for 16-bit refills.
        if (((readPos - endPos) & 1) != 0)
        {
            bitBuffer = 0xff & (int) data[readPos++]; //keep an even number of bytes left in the array
            bitCount = 8;
        }
        return copied + length;
    }

    /**
     * Seek to the next byte boundary to re-align the buffered bits to the internal buffer
     */
    public void alignToByte()
    {
        // Dropping bitCount mod 8 bits leaves whole bytes; for example, 13 bits become 8.
        int mod = bitCount & 0x7;
        bitBuffer >>= mod;
        bitCount &= 0xFFF8;
    }

    /**
     * The number of bytes left in the data source
     * @return The unread bytes remaining
     */
    public int remaining()
    {
        // Counts only the whole bytes in the bit buffer.
        return endPos - readPos + (bitCount >> 3);
    }
}
