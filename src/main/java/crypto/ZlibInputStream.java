/*
 * Decompresses a zlib stream. readHeader validates the two-byte header, read passes each
 * decompressed chunk through an Adler32Checksum, and finish compares the stored 4-byte checksum
 * with the computed one. The header is read either in the constructor or on the first read.
 */
package crypto;

import java.io.IOException;
import java.io.InputStream;

public class ZlibInputStream extends DecompressingInputStream
{
 public ZlibInputStream(InputStream source, boolean checkHeader) throws IOException
 {
  super(source, new InflaterBuffer(), 0x0800 * 2);
  if (checkHeader)
    readHeader();
 }

 @Override
 public int read(byte[] data, int offset, int length) throws IOException
 {
  if (!headerRead)
    readHeader();
  int result = super.read(data, offset, length);
  // Only bytes actually delivered update the checksum, so it covers the whole output only when the
  // caller reads to the end before finish.
  if (result > 0)
    checksum.update(data, offset, result);
  return (result);
 }

 @Override
 public void finish() throws IOException
 {
  byte[] expected = readBytes(4);
  byte[] calculated = checksum.getBytes();
  // The bytes are compared one by one, and the first difference throws.
  for (int i = 0; i < expected.length; i++)
  {
   if (expected[i] != calculated[i])
   {
    throw new ValidationException(0x007F, IntTextJoiner.writeInts(0xCF, 0x23, 0x09));
   }
  }
 }

 public void readHeader() throws IOException
 {
  int high = source.read();
  if (high == -1)
    throw new IOException(IntTextJoiner.writeInts(0, 0x1B, 0x38));
  int low = source.read();
  if (low == -1)
    throw new IOException(IntTextJoiner.writeInts(0x1B, 0x1B, 0x32));
  // The method nibble must be 8 (deflate), high must not exceed 0x7F, and the preset-dictionary
  // bit 0x20 must be clear. The 16-bit header must also be a multiple of 31: 0x78 0x9C gives 30876
  // = 31 × 996.
  if ((high & 0x0F) != 0x08)
    throw new IOException(IntTextJoiner.writeInts(0x36, 0x43, 0x08));
  if (high > 0x7F)
    throw new IOException(IntTextJoiner.writeInts(0x0079, 0x1D, 0x0F));
  if ((low & 0x20) == 0x20)
    throw new IOException(IntTextJoiner.writeInts(0x0096, 0x1F, 0x23));
  if ((((high << 8) + low) % 0x1F) != 0)
    throw new IOException(IntTextJoiner.writeInts(0xB5, 0x1A, 0x47));
  // totalRead includes the two header bytes taken directly from source.
  totalRead += 2;
  headerRead = true;
 }

 public boolean headerRead = false;
 public Adler32Checksum checksum = new Adler32Checksum();
}
