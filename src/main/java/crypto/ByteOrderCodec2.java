/*
 * Supplies ByteOrderCodec's long write and read by delegating to Base64Utils; reads take length
 * bytes in big-endian order.
 */
package crypto;

public class ByteOrderCodec2 extends ByteOrderCodec {
   public ByteOrderCodec2() {
   }

   @Override
   public void putLong(long value, byte[] buffer, int offset, int length) {
      Base64Utils.writeLong(value, buffer, offset, length);
   }

   @Override
   public long getLong(byte[] buffer, int offset, int length) {
      return Base64Utils.readBigEndian(buffer, offset, length);
   }
}
