/*
 * Reads gzip-compressed data by wrapping the source in a PushbackInputStream with a 4096-byte
 * buffer, or reusing it if it already is one, and inflating through the superclass. finish reads
 * the 8-byte trailer and compares its CRC with the running checksum; close checks expectedChecksum
 * when set, then closes the source because closeUnderlying is switched on.
 */
package crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class GzipInputStream extends DecompressingInputStream {
    public GzipInputStream(InputStream sourceStream) throws IOException {
        super(sourceStream instanceof PushbackInputStream
                ? (PushbackInputStream) sourceStream
                : new PushbackInputStream(sourceStream, 4096),
                new InflaterBuffer(),
                4096);
        super.closeUnderlying = true;
    }

    @Override
    public void close() throws IOException {
        // Once a close has completed, further calls return at once; a close that throws leaves
        // closed false.
        if (closed) return;

        if (expectedChecksum != 0
                && checksum != null
                && expectedChecksum != checksum.getValue()) {
            throw new ValidationException(127,
                    ChallengeUtil.xorDecode("", 216, 30, 24));
        }

        if (closeUnderlying) {
            source.close();
        }
        closed = true;
    }

    // Reads the 8-byte trailer and verifies its CRC
    @Override
    public void finish() throws IOException {
        byte[] trailer = readBytes(8);
        long crc = readLittleEndian(trailer, 0, 4) & 0xFFFFFFFF;
        // The second trailer word, which gzip defines as the uncompressed size modulo 2^32, is
        // read but not compared.
        readLittleEndian(trailer, 4, 4);

        if (crc != checksum.getValue()) {
            throw new ValidationException(127,
                    ChallengeUtil.xorDecode("", 183, 33, 59));
        }
    }
}
