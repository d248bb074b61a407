/*
 * Reads a value through a DistinguishedName delegate and keeps a copy of every raw byte the
 * delegate consumed. encodeTo can then write that exact encoding back instead of re-encoding the
 * delegate.
 */
package crypto;

public class ByteAccumulator extends BerReader
{
 public byte[] buffer = null;
 public DistinguishedName delegate = new DistinguishedName();

 @Override
 public void encodeTo(BerNode node) throws ValidationException
 {
  // Once raw bytes have been captured, they take priority over re-encoding from the delegate.
  if (buffer != null)
  {
   node.write(buffer);
  }
  else
  {
   delegate.encodeTo(node);
  }
 }

 @Override
 public int readValue(byte[] data, int offset) throws ValidationException
 {
  if (!done)
  {
   // Parsing may span several calls, and each call appends the newly consumed range data[offset,
   // newOffset) to buffer.
   int newOffset = delegate.readValue(data, offset);
   if (buffer == null)
   {
    buffer = Base64Utils.copyRange(data, offset, newOffset - offset);
   }
   else
   {
    byte[] temp = new byte[buffer.length + newOffset - offset];
    System.arraycopy(buffer, 0, temp, 0, buffer.length);
    System.arraycopy(data, offset, temp, buffer.length, newOffset - offset);
    buffer = temp;
   }
   done = delegate.done;
   return (newOffset);
  }
  else
  {
   // After completion, further input is left unconsumed.
   return (offset);
  }
 }

}
