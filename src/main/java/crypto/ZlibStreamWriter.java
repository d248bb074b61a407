/*
 * Deflate output stream that writes a two-byte header first and ends with the Adler32Checksum of
 * every uncompressed byte passed to write.
 */
package crypto;

import java.io.IOException;
import java.io.OutputStream;

public class ZlibStreamWriter extends DeflaterStream {
    public static byte[] zlibHeader = new byte[] {
        120, -100
    };
    public Adler32Checksum checksum = new Adler32Checksum();

    public ZlibStreamWriter(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] data, int offset, int length)
    throws IOException {
        super.write(data, offset, length);
        // The checksum covers the caller's uncompressed bytes in the same order they reach the
        // deflater.
        checksum.update(data, offset, length);
    }

    @Override
    public void writeTrailer()
    throws IOException {
        byte[] crcBytes = checksum.getBytes();
        // Writes the checksum bytes directly to the underlying output, after the compressed data.
        output.writeBlock(crcBytes, 0, crcBytes.length);
    }

    @Override
    public void writeHeader()
    throws IOException {
        output.writeBlock(zlibHeader, 0, 2);
    }
}
