/*
 * Encodes and decodes a frame whose payload holds an optional pad-length byte, a 32-bit checksum,
 * raw header bytes and zero padding. Bit 8 in minor marks padding.
 */
package crypto;

import java.util.Vector;

public class EncodedRecord2 extends PacketHeader
{
  public int paddingLength = 0;
  public int checksum = 0;
  public byte[] rawBytes = null;
  public Vector entries = new Vector();
  public FrameReader codec = null;

  public EncodedRecord2(FrameReader codec)
  {
    super();
    this.codec = codec;
  }
  @Override
  public byte[] encode()
  {
    ByteBufferStream writer = new ByteBufferStream();
    // The pad-length byte is written only when padding is present, and flag 8 tells decode to read
    // it.
    if (paddingLength > 0)
    {
     writer.putByte(paddingLength);
     minor |= 8;
    }
    writer.putInt32(checksum);
    writer.writeBytes(rawBytes);
    if (paddingLength > 0) writer.writeBytes(new byte[paddingLength]);
    major = 5;
    payload = writer.toByteArray();
    return super.encode();
  }

  @Override
  public void decode(byte[] frame)
  {
    super.decode(frame);
    ByteBufferStream reader = new ByteBufferStream(payload);
    int size = length;
    int headerBytes = 4;
    if ((8 & minor) == 8)
    {
     paddingLength = ((int)reader.readByte()) & (int)0x00FF;
     size--;
     size -= paddingLength;
     headerBytes++;
    }
    // Example: length 20 with flag 8 and padding 3 gives size 20 - 1 - 3 - 4 = 12, which must fit
    // within payload.length - 5.
    size -= 4;
    if (size < 0 || payload == null || size > payload.length - headerBytes)
     throw new IllegalArgumentException("Invalid frame length");
    checksum = reader.readInt32();
    rawBytes = reader.readBytes(size);
    // The header block decoder parses rawBytes using the codec passed to the constructor.
    entries = HeaderBlock.decodeHeaders(rawBytes, 0, rawBytes.length, codec);
  }
}
