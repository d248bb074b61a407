/*
 * Base for digest engines that also plug into the CipherEngine pipeline. Subclasses supply reset,
 * update2 and finalDigest. process and finish hash their input while passing it through unchanged.
 * The digest methods reset the engine before hashing. The latest result is kept in buffer.
 */
package crypto;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamDigest implements CipherEngine {
    public static final String LABEL;
    public static final String ALT_LABEL;
    public int count = 0;
    /**
     * Holds the most recent digest and is empty until the first finalization. The digest methods
     * return a clone, so callers cannot change the stored value.
     */
    public byte[] buffer = new byte[0];

    static {
        IntFormatter2.formatIntTriple5(0, 3, 26);
        IntFormatter2.formatIntTriple5(3, 4, 42);
        IntFormatter2.formatIntTriple5(7, 6, 37);
        IntFormatter2.formatIntTriple5(13, 6, 63);
        LABEL = IntFormatter2.formatIntTriple5(19, 6, 29);
        ALT_LABEL = IntFormatter2.formatIntTriple5(25, 6, 115);
    }

    public abstract byte[] finalDigest() throws TlsException;

    public abstract void reset() throws TlsException;

    public abstract void update2(byte[] input, int offset, int length) throws TlsException;

    @Override
    public boolean isPadded() {
        return true;
    }

    @Override
    public int process(byte[] input, int offset, int length, byte[] output, int outOffset) throws TlsException {
        update2(input, offset, length);
        if (output != null) {
            System.arraycopy(input, offset, output, outOffset, length);
        }
        return length;
    }

    public byte[] digest(byte[] input) throws TlsException {
        return digest(input, 0, input.length);
    }

    public byte[] digest(byte[] input, int offset, int length) throws TlsException {
        // Resetting first discards any data fed earlier through process.
        reset();
        update2(input, offset, length);
        this.buffer = finalDigest();
        return (byte[]) this.buffer.clone();
    }

    @Override
    public byte[] finish(byte[] input, int offset, int length) throws TlsException {
        update2(input, offset, length);
        this.buffer = finalDigest();
        byte[] output = new byte[length];
        System.arraycopy(input, offset, output, 0, length);
        return output;
    }

    public byte[] digestStream(InputStream stream) throws TlsException, IOException {
        reset();
        byte[] buffer2 = new byte[32768];
        while (true) {
            // Reads in 32 KiB chunks. A read of 0 or -1 ends hashing. The stream is left open.
            int n = stream.read(buffer2, 0, buffer2.length);
            if (n <= 0) {
                this.buffer = finalDigest();
                return (byte[]) this.buffer.clone();
            }
            update2(buffer2, 0, n);
        }
    }
}
