/*
 * Keeps a growable byte buffer and edits it through append, assign, truncate and copy methods that
 * always return 0. asString turns the bytes into text with Base64Utils.newStringDefault, and
 * equals compares that text with a String argument.
 */
package crypto;

public class ByteStringBuffer {
   public ByteArrayBuilder buffer = new ByteArrayBuilder();

   @Override
   public boolean equals(Object other) {
      if (other instanceof String val) {
         val = (val == null) ? "" : val;
         return asString().equals(val);
      }
      return super.equals(other);
   }

   public int clear() {
      buffer.clear();
      return 0;
   }

   public int append(byte[] data) {
      if (data != null) {
         buffer.append(data);
      }
      return 0;
   }

   public int assign(byte[] data) {
      if (data == null) {
         return clear();
      } else {
         buffer.replaceAll(data);
      }
      return 0;
   }

   /**
    * Copies only the first length bytes of data, and a zero or negative length leaves the buffer
    * unchanged.
    */
   public int appendLimited(byte[] data, int length) {
      if (length > 0) {
         buffer.appendRange(data, 0, length);
      }
      return 0;
   }

   public int assignLimited(byte[] data, int length) {
      if (data == null) {
         return clear();
      }
      // A negative length leaves the current contents in place, while null data empties the
      // buffer.
      if (length >= 0) {
         buffer.replace(data, 0, length);
      }
      return 0;
   }

   public int length() {
      return buffer.count;
   }
   
   public int truncate(int size) {
      int len = buffer.count;
      // A size past the end is clamped to the current length, so truncate(10) on a 4-byte buffer
      // keeps all 4 bytes.
      size = (size > len) ? len : size;
      buffer.ensureCapacity(buffer.limitCount(size));
      return 0;
   }

   public char charAt(int index) {
      return (index >= buffer.count) ? 0 : ((char) buffer.buffer[index]);
   }

   public byte[] toBytes() {
      return buffer.toByteArray();
   }

   public String asString() {
      return Base64Utils.newStringDefault(buffer.toByteArray());
   }

   public byte[] getBlock(int index) {
      // bytes from index to the end, or null when index is out of range
      return (index < 0 || index >= length()) ? null : buffer.copyOfRange(index, buffer.count);
   }
}
