package crypto;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * Writes gzip framing around a deflate body: writeHeader emits the fixed header and optional
 * fields, write feeds data while keeping a CRC and a byte count, writeTrailer emits both.
 */
public class GzipWriter extends DeflaterStream {

   public long bytesWritten;
   public String charset;
   /**
    *  file comment
    */
   public String comment;

   /**
    *  file name
    */
   public String fileName;

   public Crc32Checksum crc;

   /**
    *  Creates a Gzip stream
    *  @param os the underlying output stream
    */
   public GzipWriter(OutputStream os) {
      output = new BufferedOutput(os);
      engine = new InflatingWriter(output);
      closed = false;
      fileName = "";
      comment = "";
      crc = new Crc32Checksum();
      bytesWritten = 0;
      charset = "";
   }

   /**
    *  Writes a block of bytes to the stream
    *  @param src
    *  @param start the offset of the first byte to write
    *  @param len the number of bytes to write
    */
   @Override
   public void write(byte[] src, int start, int len) throws IOException {
      // Compress first, then fold the same uncompressed range into the CRC and count, so the
      // trailer describes the input bytes, not the compressed output.
      super.write(src, start, len);
      crc.update(src, start, len);
      bytesWritten += len;
   }

   //the time of modification for the data in the stream
   public long modTime = 0;
   @Override
   public void writeTrailer() throws IOException {
      // Both trailer fields keep only the low 32 bits, so inputs of 4 GiB or more wrap, e.g.
      // 4294967297 bytes is recorded as 1.
      writeInt((int)(crc.getValue() & 0xffffffff));
      writeInt((int)(bytesWritten & 0xffffffff));
   }

   //magic bytes identifying the gzip format
   public static byte[] magic = {31, -117};
   /**
    *  Writes the header to the stream
    */
   @Override
   public void writeHeader() throws IOException {
      // The two magic bytes are 0x1f 0x8b, the signed values 31 and -117.
      output.writeBlock(magic, 0, 2);
      //deflate compression method
      output.writeByte(8);
      // Flag bit 8 marks a zero-terminated file name and bit 16 a zero-terminated comment; each is
      // set only when that string is non-empty.
      int flags = 0;
      if (fileName.length() > 0) {
         flags = flags | 8;
      }
      if (comment.length() > 0) {
         flags = flags | 16;
      }
      output.writeByte(flags);
      // A modTime of 0 is replaced with the current time in whole seconds, so a stream can never
      // record an explicit 0.
      if (modTime == 0) {
         modTime = new Date().getTime() / 1000;
      }
      writeInt((int)(modTime & 0xffffffff));
      // Extra-flags byte is 0; the following 255 is the operating-system byte.
      output.writeByte(0);
      output.writeByte(255);
      //unknown operating system
      if (fileName.length() > 0) {
         byte[] tb = null;
         // With no charset set, the platform default encoding is used.
         if (Base64Utils.isEmpty(charset)) {
            tb = fileName.getBytes();
         }
         else{
            tb = Base64Utils.getBytesCharset(fileName, charset);
         }
         output.writeBlock(tb, 0, tb.length);
         // Each optional string is terminated by a single zero byte, so the text itself should not
         // contain one.
         output.writeByte(0);
      }
      if (comment.length() > 0) {
         byte[] tb = null;
         if (Base64Utils.isEmpty(charset)) {
            tb = comment.getBytes();
         }
         else{
            tb = Base64Utils.getBytesCharset(comment, charset);
         }
         output.writeBlock(tb, 0, tb.length);
         output.writeByte(0);
      }
   }

}
