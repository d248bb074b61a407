/*
 * Input stream that pulls compressed bytes from a source stream into inputBuffer, hands them to an
 * InflaterBuffer and returns the inflated bytes. read loops: it inflates, feeds any output to the
 * optional checksum, and refills from the source through fill only when the inflater produced
 * nothing, is not finished and holds no pending input. close compares the checksum with
 * expectedChecksum when both are set, and closes the source only if closeUnderlying is true.
 * readBytes takes raw bytes first from the inflater's buffered input and then straight from the
 * source.
 */
package crypto;

import java.io.IOException;
import java.io.InputStream;

public class DecompressingInputStream extends InputStream implements Encodable {
    public InputStream source;

    public InflaterBuffer inflater;

    public long totalRead = 0L;

    public int lastRead;

    public byte[] inputBuffer;

    public Checksum checksum = null;

    public int expectedChecksum = 0;

    public byte[] singleByte = new byte[1];

    public DecompressingInputStream(InputStream stream) {
        source = stream;

        inflater = new InflaterBuffer();
        lastRead = 0;
        inputBuffer = new byte[4096];
        closed = false;
    }

    public DecompressingInputStream(InputStream stream, InflaterBuffer inflaterBuffer, int bufferSize) {
        source = stream;

        inflater = inflaterBuffer;
        lastRead = 0;
        inputBuffer = new byte[bufferSize];
        expectedChecksum = 0;
        closed = false;
    }

    @Override
    public int available() throws IOException {
        // Once closed, every available and read call throws instead of touching the source.
        if (closed)
            throw new IOException(MessageTable.formatTripleEighth(0, 32, 111));
        // Reports only 1 or 0, meaning whether the inflater is still unfinished, not how many
        // bytes are ready.
        int b = inflater.isFinished() ? 0 : 1;
        return b;
    }

    @Override
    public void close() throws IOException {
        if (closed)
            return;
        // An expectedChecksum of 0 or a missing checksum skips verification entirely.
        if (expectedChecksum != 0 && checksum != null && expectedChecksum != checksum.getValue())
            throw new ValidationException(127, MessageTable.formatTripleEighth(32, 30, 120));
        if (inflater.isFinished())
            finish();
        if (closeUnderlying)
            source.close();
        closed = true;
    }

    public boolean closeUnderlying = false;

    public void finish() throws IOException {}

    @Override
    public int read() throws IOException {
        // singleByte is reused across calls; masking returns 0 to 255 so a 0xFF byte is not
        // mistaken for the -1 end marker.
        if (read(singleByte, 0, 1) > 0)
            return singleByte[0] & 0xFF;
        return -1;
    }

    public int fill() throws IOException {
        lastRead = source.read(inputBuffer, 0, inputBuffer.length);
        totalRead += lastRead;
        // Once finished is set, reaching the end of the source yields 0 instead of failing the
        // inflater.
        if (finished && lastRead <= 0)
            return 0;
        if (lastRead < 0) {
            inflater.fail();
            throw null;
        }
        if (lastRead > -1)
            inflater.setInput(inputBuffer, 0, lastRead);
        return lastRead;
    }

    public byte[] readBytes(int count) throws ValidationException {
        byte[] result = new byte[count];
        // i is how many bytes come from the inflater's buffered input, capped at count; with count
        // 10 and 4 buffered, 4 come from there and 6 from the source.
        int i = (count > inflater.getAvailableIn()) ? inflater.getAvailableIn() : count;
        byte[] buffered = new byte[i];
        inflater.input.alignToByte();
        inflater.input.readBytes(buffered, 0, i);
        System.arraycopy(buffered, 0, result, 0, i);
        if (i < count)
            for (; i < count; i++) {
                try {
                    int j = source.read();
                    totalRead++;
                    // Running out of source bytes, or any IOException, surfaces as a
                    // ValidationException rather than a short array.
                    if (j == -1)
                        throw new ValidationException(127, MessageTable.formatTripleEighth(201, 34, 75));
                    result[i] = (byte)j;
                } catch (IOException e) {
                    throw new ValidationException(127, MessageTable.formatTripleEighth(235, 34, 55));
                }
            }
        return result;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (closed)
            throw new IOException(MessageTable.formatTripleEighth(62, 32, 83));
        if (offset < 0 || offset + length > buffer.length)
            throw new ArrayIndexOutOfBoundsException(MessageTable.formatTripleEighth(94, 26, 30));
        while (true) {
            int i = inflater.inflate(buffer, offset, length);
            if (this.checksum != null)
                this.checksum.update(buffer, offset, i);
            if (i > 0)
                return i;
            if (this.inflater.isFinished())
                return -1;
            // No output, not finished, yet input still pending means the inflater is stuck, so
            // refilling would not help and an error is raised.
            if (!this.inflater.input.isEmpty())
                throw new ValidationException(199, MessageTable.formatTripleEighth(120, 15, 14));
            try {
                // A fill of 0 while atEnd is set ends the read with 0 rather than -1.
                if (fill() == 0 && atEnd)
                    return 0;
            } catch (ValidationException validationException) {
                if (i > 0)
                    return i;
                throw validationException;
            }
        }
    }

    @Override
    public long skip(long count) throws IOException {
        byte[] scratch = new byte[1000];
        long l = count;
        int i;
        do {
            // Skips by reading into a 1000-byte scratch array; skipping 2500 reads 1000, 1000 and
            // 500, and an early end returns only the count actually consumed.
            long l1 = (l > 1000L) ? 1000L : l;
            i = read(scratch, 0, (int)l1);
            if (i <= 0)
                return count - l;
        } while ((l -= i) != 0L);
        return count;
    }

    public int readLittleEndian(byte[] data, int offset, int length) throws IOException {
        int b = 0;
        // Builds the int from the last byte down, so bytes {0x01, 0x02} give 0x0201, which is 513.
        for (int i = length - 1; i >= 0; i--)
            b = (b << 8) + (data[offset + i] & 0xFF);
        return b;
    }

    public boolean closed = false;

    public boolean finished = false;

    public boolean atEnd = false;
}
