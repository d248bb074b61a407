/*
 * Decompresses a response chunk by chunk and can also gzip data. setEncoding accepts two encoding
 * names and prepares the buffers and one inflater. inflate first strips a gzip header or a
 * two-byte zlib header, buffering input until enough has arrived, and then inflates the rest into
 * outputBuffer. reset drops the inflaters and per-stream buffers but keeps readBuffer and
 * outputBuffer for reuse, and gzip works independently of this state.
 */
package crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

public class ResponseDecoder {

    /**
     * Selects which inflater setEncoding creates. Change it before calling setEncoding, because
     * inflate uses the inflater that matches the current value.
     */
    public boolean useZlibInflater = true;

    public InflaterBuffer plainInflater = null;
    public InflaterWrapper zlibInflater = null;
    public ByteArrayBuilder headerBuffer = null;
    public ByteArrayBuilder outputBuffer = null;
    public byte[] readBuffer = null;
    public String encoding = null;
    public InputStream resultStream = null;
    public boolean ignoreTrailer = false;
    public ByteArrayBuilder deflateBuffer = null;

    public void setEncoding(String aEncoding) {
        // Any other name leaves every field unchanged. headerBuffer and deflateBuffer are each
        // created only for one particular accepted name, and at most one of them can be set after
        // a call.
        if (aEncoding.equals(EncodedStrings.decode(10490, 4, 49))
        || aEncoding.equals(EncodedStrings.decode(10494, 7, 5))) {
            this.headerBuffer = aEncoding.equals(EncodedStrings.decode(10501, 4, 17))
                    ? new ByteArrayBuilder() : null;
            this.deflateBuffer = aEncoding.equals(EncodedStrings.decode(10505, 7, 57))
                    ? new ByteArrayBuilder() : null;
            // The 64 KiB read buffer is allocated once and survives reset; outputBuffer is cleared
            // rather than reallocated.
            if (readBuffer == null) {
                readBuffer = new byte[65536];
            }
            if (outputBuffer == null) {
                outputBuffer = new ByteArrayBuilder(65536);
            } else {
                outputBuffer.clear();
            }
            // Every accepted call creates a new inflater, so setEncoding starts a fresh stream.
            if (useZlibInflater) {
                zlibInflater = new InflaterWrapper();
            } else {
                plainInflater = new InflaterBuffer();
            }
            this.encoding = aEncoding;
        }
    }

    public boolean isUseZlibInflater() {
        return useZlibInflater;
    }

    public void setUseZlibInflater(boolean aUseZlibInflater) {
        this.useZlibInflater = aUseZlibInflater;
    }

    /**
     * readBuffer, useZlibInflater and ignoreTrailer are not touched by reset.
     */
    public void reset() {
        this.plainInflater = null;
        this.zlibInflater = null;
        this.headerBuffer = null;
        if (outputBuffer != null) {
            outputBuffer.clear();
        }
        this.encoding = null;
        this.resultStream = null;
        this.deflateBuffer = null;
    }

    /**
     * Returns false when more bytes are needed to finish a header; the bytes stay buffered and the
     * next call appends to them. Returns true once data is inflated. setEncoding must come first,
     * because the buffers and the inflater are null before it.
     */
    public boolean inflate(byte[] data, int index, int length) {
        if (this.headerBuffer != null) {
            this.headerBuffer.appendRange(data, index, length);
            byte[] hdr = this.headerBuffer.toByteArray();

            // Once three bytes have arrived, checks the gzip magic bytes 1F 8B and compression
            // method 8; any mismatch throws error 102.
            if (3 > hdr.length) return false;
            if (hdr[0] != 0x1F || hdr[1] != (byte) 0x8B || hdr[2] != 0x08)
                throw new ValidationException(102, EncodedStrings.decode(10512, 27, 42));

            // The fixed gzip header is 10 bytes long, so the optional fields start at index 10,
            // and the flags byte sits at index 3.
            int pos = 10;
            if (10 > hdr.length) return false;

            byte flags = hdr[3];

            // reserved bits (or FCOMMENT) set?
            if ((flags & 0xd0) != 0) throw new ValidationException(102, EncodedStrings.decode(10539, 27, 58));

            // FEXTRA set, skip the extra field
            if ((flags & 4) != 0) {
                // The extra-length bytes at indexes 10 and 11 form a little-endian length, and
                // either byte equal to 255 is rejected. Example: bytes 05 00 give xlen 5, so 17
                // bytes are needed and pos ends at 17.
                pos = 12;
                if (12 > hdr.length) return false;

                byte xlenLo = hdr[10];
                if (xlenLo == (byte) 255) {
                    throw new ValidationException(102, EncodedStrings.decode(10566, 27, 39));
                }

                xlenLo = (byte)(xlenLo & 255);
                byte xlenHi = hdr[11];
                if (xlenHi == (byte) 255) {
                    throw new ValidationException(102, EncodedStrings.decode(10593, 27, 119));
                }

                int xlen = (xlenLo & 255) + ((xlenHi & 255) << 8);
                if (xlen + 12 > hdr.length) return false;

                for (int i = 0; i < xlen; ++i) {
                    ++pos;
                }
            }

            // FNAME set, skip the name
            if ((flags & 8) != 0) {
                // Skips up to and including the zero terminator. It returns false unless at least
                // one byte follows, so a chunk that ends right at the terminator waits for more
                // data. Example: name "a" at index 10 followed by 0 leaves pos at 12.
                while (pos < hdr.length) {
                    byte b = hdr[pos];
                    ++pos;

                    if (b == 0) {
                        break;
                    }
                }
                if (pos >= hdr.length) return false;
            }

            // FCOMMENT set, skip the comment
            if ((flags & 16) != 0) {
                while (pos < hdr.length) {
                    byte b = hdr[pos];
                    ++pos;

                    if (b == 0) {
                        break;
                    }
                }
                if (pos >= hdr.length) return false;
            }

            // FHCRC set, skip the checksum
            if ((flags & 2) != 0) {
                // The two header CRC bytes are skipped without being checked.
                if (pos + 2 > hdr.length) return false;
                ++pos;
                ++pos;
            }

            // Everything after the header, including bytes carried over from earlier chunks,
            // becomes the input. Clearing both buffers makes later calls skip header handling.
            data = Base64Utils.copyRange(hdr, pos, hdr.length - pos);
            length = data.length;
            this.headerBuffer = null;
            this.deflateBuffer = null;
            index = 0;
        }

        if (this.deflateBuffer != null) {
            this.deflateBuffer.appendRange(data, index, length);
            // Example: CMF 120 (0x78) with FLG 156 (0x9C) is treated as a zlib header and dropped.
            // Any other byte pair is inflated as it stands.
            if (this.deflateBuffer.count < 2) return false;

            int cmf = this.deflateBuffer.byteAt(0) & 255;
            int flg = this.deflateBuffer.byteAt(1) & 255;
            if (cmf == 120 && (flg == 1 || flg == 94 || flg == 156 || flg == 218)) {
                data = this.deflateBuffer.subArrayFrom(2);
                length = data.length;
                index = 0;
            } else {
                data = this.deflateBuffer.toByteArray();
                length = data.length;
                index = 0;
            }
            this.deflateBuffer = null;
        }

        // Output is reset on every call, so callers must take outputBuffer before the next
        // inflate.
        this.outputBuffer.reset();

        if (this.useZlibInflater) {
            this.zlibInflater.inflater.setInput(data, index, length);
            int numinf;
            // Keeps inflating in readBuffer-sized steps while the stream is unfinished, lastResult
            // is non-zero and input remains.
            do {
                numinf = this.zlibInflater.inflate(this.readBuffer, 0, this.readBuffer.length);
                this.outputBuffer.appendRange(this.readBuffer, 0, numinf);
            } while ((!this.zlibInflater.inflater.finished() && zlibInflater.lastResult != 0
                    ? zlibInflater.inflater.getRemaining() : 0) > 0);
        } else {
            this.plainInflater.setInput(data, index, length);
            while (true) {
                int numinf = this.plainInflater.inflate(this.readBuffer, 0, readBuffer.length);
                this.outputBuffer.appendRange(this.readBuffer, 0, numinf);
                // The plain inflater loops only while it has input left.
                if (plainInflater.getAvailableIn() > 0) continue;
                break;
            }
        }
        return true;
    }

    public boolean isIgnoreTrailer() {
        return ignoreTrailer;
    }

    public void setIgnoreTrailer(boolean aIgnoreTrailer) {
        ignoreTrailer = aIgnoreTrailer;
    }

    /**
     * Compresses data first and then the stream's contents; a null or empty array and a null
     * stream are each skipped.
     */
    public InputStream gzip(byte[] data, InputStream inputStream) throws IOException {
        resultStream = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(bytes);
        if (data != null && data.length > 0) {
            zip.write(data, 0, data.length);
        }
        if (inputStream != null) {
            byte[] buffer = new byte[4096];
            int count = inputStream.read(buffer, 0, buffer.length);
            // Stops when read returns 0 or less, which happens at the end of the stream.
            while (count > 0) {
                zip.write(buffer, 0, count);
                count = inputStream.read(buffer, 0, buffer.length);
            }
        }
        zip.finish();
        zip.close();
        // The result is also kept in resultStream, which reset clears.
        resultStream = new ByteArrayInputStream(bytes.toByteArray());

        return resultStream;
    }
}
