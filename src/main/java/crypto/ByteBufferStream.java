package crypto;

public class ByteBufferStream
{
  /**
   * A byte array containing the read/written data.
   */
  public byte[] buffer;
  
  /**
   * The limit index of the buffer.
   */
  public int limit;
  
  /**
   * The byte encoder used to convert bytes to and from primitive types.
   */
  public ByteOrderCodec encoder;
  
  /**
   * The position index of the current read/write location.
   */
  public int position;
  
  /**
   * Whether the buffer is given extra room when it has to grow.
   */
  public boolean growable;
  
  public void reset()
  {
    buffer = CipherSettings.EMPTY_BYTES;
    position = 0;
    limit = 0;
  }

  /**
   * Copies the segment of the stream from the specified position to the current
   * limit position and returns it as an array.
   * @param start The position from which to begin copying to the end of the buffer.
   * @return A byte array containing the segment of the stream.
   */
  public byte[] sliceFrom(int start)
  {
    return Base64Utils.copyRange(buffer, start, limit - start);
  }
  
  /**
   * Returns a 16-bit integer at the specified position without changing the
   * position pointer.
   * @param start The position of the integer to read.
   * @return The 16-bit integer at the specified buffer position.
   */
  public int peekShort(int start)
  {
    return (int)(short)encoder.getLong(buffer, start, 2);
  }

  public byte[] readBytes(int length)
  {
    checkAvailable(length);
    
    byte[] result = new byte[length];
    int count = Math.min(limit - position, length);
    System.arraycopy(buffer, position, result, 0, count);
    position += count;
    
    return result;
  }
  
  
  public ByteOrderCodec createEncoder()
  {
    return new ByteLongAccessor();
  }

  
  
  public void putInt24At(int pos, int value)
  {
    encoder.putLong(value, buffer, pos, 3);
  }
  
  public void putInt32(int value)
  {
    writeUnsigned(value, 4);
  }

  /**
   * Gets the byte value at the specified position without modifying the current
   * value of the position index.
   * @param index The index of the byte.
   * @return The signed byte at the specified position.
   */
  public byte byteAt(int index)
  {
    return buffer[index];
  }
  
  
  public void putInt16(int value)
  {
    writeUnsigned(value, 2);
  }
  
  public void putInt24(int value)
  {
    writeUnsigned(value, 3);
  }

  /**
   * Increments the position pointer by the specified number of bytes.
   * @param length The number of bytes to skip.
   */
  public void skip(int length)
  {
    position += length;
  }
  
  /**
   * Sets the position index to 0.
   */
  public void rewind()
  {
    position = 0;
  }
  
  /**
   * Adds an unsigned byte at the end of the buffer and increments the position.
   * @param value The value of the byte to add.
   */
  public void putByte(int value)
  {
    writeByte((byte)value);
  }

  /**
   * Reads an unsigned integer of the specified length (in bytes) and increments
   * the position pointer.
   * @param length The length of the integer to read, in bytes.
   * @return An integer of the specified length at the current position index.
   */
  public long readUnsigned(int length)
  {
    checkAvailable(length);

    long value = encoder.getLong(buffer, position, length);
    position += length;
    
    return value;
  }
  
  /**
   * Reads a signed byte value at the current position and increments the position.
   * @return A signed byte value at the current position index.
   */
  public byte readByte()
  {
    checkAvailable(1);
    
    return buffer[position++];
  }
  
  /**
   * Parses a null-terminated string at the current position and increments
   * the position until just after the null terminator character.
   * @return A null-terminated string at the current position index.
   */
  public String readString()
  {
    int i = position;
    
    while (i < limit && buffer[i] != '\0')
    {
      i++;
    }
    
    if (i > limit)
    {
      throw new ValidationException(0, ChallengeUtil.xorDecode("", 17, 42, 83));
    }
    
    String result = Base64Utils.newStringRange(buffer, position, i - position);
    position = i + 1;
    return result;
  }
  
  /**
   * Sets the underlying buffer for the stream.
   * @param buffer The new buffer for the stream.
   */
  public void setBuffer(byte[] buffer)
  {
    this.buffer = buffer;
    limit = buffer.length;
  }
  
  /**
   * Gets a byte array containing the contents of the byte stream.
   * @return a byte array containing the contents of the byte stream.
   */
  public byte[] toByteArray()
  {
    if (limit == buffer.length)
    {
      return buffer;
    }
    else
    {
      return Base64Utils.copyRange(buffer, 0, limit);
    }
  }
  
  /**
   * Gets the bytes between the current position and the limit and moves the
   * position to the limit.
   * @return A byte array containing bytes between the current position and the limit.
   */
  public byte[] readRemaining()
  {
    return readBytes(limit - position);
  }
  
  /**
   * Gets the number of bytes available to read starting from the current position
   * and ending at the limit.
   * @return The number of bytes available to read starting from the current position
   * and ending at the limit.
   */
  public int remaining()
  {
    return limit - position;
  }

  /**
   * Reads a bit string (a prefixed bit count followed by data in a byte boundary)
   * from the current position.
   * @return The bit string read at the current position index.
   */
  public byte[] readBitString()
  {
    int length = (readInt32() + 7) / 8;
    return readBytes(length);
  }

  /**
   * Reads a length-prefixed byte array and parses it as a string
   * using the Base64Utils library.
   * @return A string parsed from the length-prefixed array read the current position
   * index.
   */
  public String readLengthPrefixedString()
  {
    return Base64Utils.newStringFromBytes(readLengthPrefixedBytes());
  }

  /**
   * Reads an unsigned 32-bit integer at the current position and increments
   * the position by 4 bytes.
   * @return An unsigned 32-bit integer at the current position index.
   */
  public int readInt32()
  {
    return (int)readUnsigned(4);
  }

  public int readInt()
  {
    return readInt32();
  }

  /**
   * Reads a byte array whose length is given by the 32-bit integer that
   * precedes it.
   * @return A length-prefixed array read at the current position index.
   */
  public byte[] readLengthPrefixedBytes()
  {
    int length = readInt32();
    return readBytes(length);
  }
  
  /**
   * Replaces the byte array buffer with the specified range of the buffer.
   * This method does not affect the 'growable' property of the stream.
   * @param buffer A byte array containing the source buffer.
   * @param start The starting position to copy from.
   * @param length The range of bytes to copy.
   */
  public void setRange(byte[] buffer, int start, int length)
  {
    if (start == 0 && length == buffer.length)
    {
      this.buffer = buffer;
      limit = buffer.length;
    }
    else
    {
      setBuffer(Base64Utils.copyRange(buffer, start, length));
    }
  }

  public int readInt24()
  {
    return (int)readUnsigned(3);
  }
  
  public short readShort()
  {
    return (short)readUnsigned(2);
  }


  /**
   * Grows the buffer so that the specified number of bytes fit after the
   * current position.
   * @param length The number of bytes that must fit after the current position.
   */
  public void ensureCapacity(int length)
  {
    int extra = position + length - buffer.length;
    
    if (extra > 0)
    {
      if (growable)
      {
        byte[] temp = new byte[buffer.length + extra + (buffer.length + extra) / 2];
        System.arraycopy(buffer, 0, temp, 0, position);
        buffer = temp;
      }
      else
      {
        byte[] temp = new byte[buffer.length + extra];
        System.arraycopy(buffer, 0, temp, 0, position);
        buffer = temp;
      }
    }
  }

  public void putShortAt(int pos, long value)
  {
    encoder.putLong(value, buffer, pos, 2);
  }
  
  /**
   * Returns the bytes in the specified range.
   * @param start The start index to copy from.
   * @param length The number of bytes to copy from the start index.
   * @return The bytes in the specified range.
   */
  public byte[] copyRange(int start, int length)
  {
    return Base64Utils.copyRange(buffer, start, length);
  }
  
  /**
   * Writes a null-terminated string to the stream.
   * @param value The string to write to the stream.
   */
  public void writeString(String value)
  {
    byte[] data = Base64Utils.toDefaultBytes(value);
    
    int p = 0;
    while (p < data.length && data[p] != '\0')
    {
      p++;
    }
    
    this.writeBytesRange(data, 0, p);
    
    if (p == data.length)
    {
      putByte(0);
    }
  }

  /**
   * Creates a new ByteStream using the specified buffer range.
   * @param value The byte array from which to create the stream.
   * @param start The start index to copy from.
   * @param length The number of bytes to read starting from the specified index.
   */
  public ByteBufferStream(byte[] value, int start, int length)
  {
    this();
    setRange(value, start, length);
  }
  
  /**
   * Creates a new ByteStream using the entirety of the specified buffer.
   * @param value The byte array from which to create the stream.
   */
  public ByteBufferStream(byte[] value)
  {
    this();
    setRange(value, 0, value.length);
  }

  public ByteBufferStream()
  {
    buffer = CipherSettings.EMPTY_BYTES;
    encoder = null;
    position = 0;
    limit = 0;
    growable = false;
    encoder = createEncoder();
  }
  
  public void writeBytes(byte[] value)
  {
    writeBytesRange(value, 0, value.length);
  }

  /**
   * Creates a new empty ByteStream with the specified initial capacity.
   * @param capacity The initial capacity of the buffer.
   */
  public ByteBufferStream(int capacity)
  {
    this(new byte[capacity]);
    
    this.limit = 0;
  }

  /**
   * Appends the specified byte range to the stream and increments the
   * stream position.
   * @param value The source array of bytes to write.
   * @param start The start index in the array to begin copying.
   * @param length The number of bytes to copy from the start index.
   */
  public void writeBytesRange(byte[] value, int start, int length)
  {
    ensureCapacity(length);
    System.arraycopy(value, start, buffer, position, length);
    position += length;
    limit += length;
  }

  /**
   * Appends the specified byte to the end of the stream.
   * @param value The byte value to write to the stream.
   */
  public void writeByte(byte value)
  {
    ensureCapacity(1);
    buffer[position++] = value;
    limit++;
  }
  
  /**
   * Appends the specified 16-bit integer to the stream in the current byte
   * order.
   * @param value The 16 bit short value to write to the stream.
   */
  public void writeShort(short value)
  {
    writeUnsigned(value, 2);
  }
  
  /**
   * Appends the specified 64-bit integer to the stream in the current byte
   * order.
   * @param value The 64-bit long value to write to the stream.
   */
  public void writeLong(long value)
  {
    writeUnsigned(value, 8);
  }

  public final void writeUnsigned(long value, int length)
  {
    ensureCapacity(length);
    encoder.putLong(value, buffer, position, length);
    position += length;
    limit += length;
  }

  /**
   * Throws an exception if the specified capacity is not available between the
   * current position and the limit.
   * @param length The capacity that's expected to be available between the
   * current position and the limit.
   */
  public void checkAvailable(int length)
  {
    if (position + length > limit)
    {
      throw new ValidationException(0, ChallengeUtil.xorDecode("", 0, 17, 127));
    }
  }

}
