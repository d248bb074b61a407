package crypto;

/**
 * A header of a 3-byte length, two version bytes and flags, followed by a payload.
 */
public class PacketHeader {
   public int length = 0;
   public int major = 0;
   public int minor = 0;
   public int flags = 0;
   public byte[] payload = null;

   static {
      // The result of this call is thrown away and only runs once, when the class loads.
      StringLookup.concatInts(0, 24, 15);
   }

   public PacketHeader() {
   }

   /**
    * Encode the header and its payload.
    *
    * @return the encoded bytes
    */
   public byte[] encode() {
      ByteBufferStream bytes = new ByteBufferStream();
      // Placeholder for the length. The real value is written after the payload is known.
      bytes.putInt24(0);
      bytes.writeByte((byte)this.major);
      bytes.writeByte((byte)this.minor);
      bytes.putInt32(this.flags);
      if (this.payload != null) {
         bytes.writeBytes(this.payload);
      }

      // Overwrite the length placeholder at the start
      int encodedLength = this.payload != null ? this.payload.length : 0;
      // Writes the 3-byte length at offset 0. A 300-byte payload gives 00 01 2C, and a null
      // payload gives zero.
      bytes.encoder.writeLong((long)encodedLength, bytes.buffer, 0, 3);
      return bytes.toByteArray();
   }

   public void decode(byte[] bytes) {
      ByteBufferStream stream = new ByteBufferStream(bytes);
      this.length = stream.readInt24();
      this.major = stream.readByte() & 255;
      this.minor = stream.readByte() & 255;
      this.flags = stream.readInt32();
      // The payload length comes from the 24-bit header field, so it can be at most 16777215.
      this.payload = stream.readBytes(this.length);
   }
}
