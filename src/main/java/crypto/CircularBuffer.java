/*
 * Fixed-size ring buffer filled from a BitReader. Positions wrap with mask = size - 1, which works
 * only for power-of-two sizes.
 */
package crypto;

public class CircularBuffer
{
 public CircularBuffer(int bytes)
 {
  size = bytes;
  mask = bytes - 1;
  data = new byte[bytes];
 }

 public int fillFrom(BitReader reader, int length) throws ValidationException
 {
  // A read is capped by the free space, the requested length and what the reader has left.
  int largest = size - total;
  int max = (largest < length) ? largest : length;
  max = (reader.remaining() < max) ? reader.remaining() : max;
  int count = 0;
  int room = size - writePos;
  // When the write would wrap, it fills to the end first and continues from index 0 only if that
  // first read returned the full room.
  if (max > room)
  {
   count = reader.readBytes(data, writePos, room);
   if (count == room)
     count += reader.readBytes(data, 0, max - room);
  }
  else
  {
   count = reader.readBytes(data, writePos, max);
  }
  writePos = (writePos + count) & mask;
  total += count;
  return (count);
 }

 public int size;
 public int mask;
 public int total;
 public int writePos;
 public byte[] data;
}
