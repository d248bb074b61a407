package crypto;

import java.util.zip.CRC32;

/** The gzip trailer's CRC-32; the JDK's CRC32 does the work. */
public class Crc32Checksum extends CRC32 {
}
