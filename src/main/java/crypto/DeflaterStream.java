package crypto;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream writing DEFLATE data through InflatingWriter; subclasses add their framing in
 * writeHeader (before the first byte) and writeTrailer (on close).
 */
public class DeflaterStream extends OutputStream {
    public BufferedOutput output;
    public InflatingWriter engine;
    public StreamHeader header = new StreamHeader();
    public boolean closed = false;
    public boolean headerWritten = false;

    public DeflaterStream() {
    }

    public DeflaterStream(OutputStream os) {
        output = new BufferedOutput(os);
        engine = new InflatingWriter(output);
    }

    public void writeHeader() throws IOException {
    }

    public void writeTrailer() throws IOException {
    }

    /** Writes value as four bytes, lowest first. */
    public void writeInt(int value) throws IOException {
        engine.writeShort(value);
        engine.writeShort(value >>> 16);
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] src, int start, int len) throws IOException {
        if (closed) {
            throw new IOException();
        }
        if (!headerWritten) {
            headerWritten = true;
            writeHeader();
        }
        engine.writeBytes(src, start, len);
    }

    @Override
    public void flush() throws IOException {
        output.flushBuffer();
    }

    /** Ends the compressed data, writes the trailer and flushes. */
    public void finish() throws IOException {
        if (!headerWritten) {
            headerWritten = true;
            writeHeader();
        }
        InflaterState state = (InflaterState) engine.inflater;
        state.flushMode = 1;
        while (engine.inflateBlock() > 0 || state.flushMode != 2) {
        }
        writeTrailer();
        output.flushBuffer();
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        finish();
        closed = true;
        if (header.noWrap && output.out != null) {
            output.out.close();
        }
    }
}
