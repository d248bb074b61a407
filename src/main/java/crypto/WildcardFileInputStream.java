/*
 * Reads one file, or a numbered series of files when the path holds a run of '?', as one stream.
 * openFile fills that run with filesRead, zero-padded, and advances the count. available and read
 * reopen the stored path once the current stream reports nothing available, which moves on to the
 * next number. The first file must exist, while a later file that fails to open ends the series.
 */
package crypto;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WildcardFileInputStream extends InputStream {

	public  InputStream stream;

    public String path = "";
    public boolean wildcard = false;
    public int filesRead = 0;

	
	public WildcardFileInputStream(String file) throws ProtocolException {

        path = file;
        openFile(file);

	}

    @Override
    public int available() throws IOException {
        // Reopening here moves to the next numbered file; with wildcard cleared, a null stream
        // reports 0.
        if(wildcard && stream.available() == 0) {
            openFile(path);
        }

        return (stream == null) ? 0 : stream.available();
    }

    @Override
    public void close() throws IOException {
        if(stream != null) {
            stream.close();
        }
    }

    @Override
    public void mark(int readlimit) {
        stream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }


    @Override
    public int read() throws IOException {
        // available() may already have opened the next file; read opens one more only if that file
        // also reports nothing available.
        if(wildcard && available() == 0) {
            openFile(path);
        }
        // Returns -1 once the series has ended and stream is null.
        return (stream == null) ? -1 : stream.read();
    }


    @Override
    public void reset() throws IOException {
        stream.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        return stream.skip(n);
    }


    /** Open <I>file</I>; a run of '?' is replaced by the zero-padded number of the next file. */
    public final void openFile(String file) throws ProtocolException {
        try {
            // The previous file is closed before the next opens; a close failure becomes a
            // ProtocolException naming the file.
            if(stream != null) {
                stream.close();
            }
        } catch(IOException ioe) {

            throw new ProtocolException(304, IntFormatter.toStringFromInts(1448, 20, 122) + file + "\".");
        }

        boolean firstFile = (filesRead == 0);
        int wildcardIndex = file.indexOf("?");
        // A '?' at index 0 is not treated as a wildcard. For rand??.bin with filesRead 3, places
        // is 2 and number is 03, so rand03.bin opens and filesRead becomes 4.
        if(wildcardIndex > 0) {
            wildcard = true;
            String number;
            int places = 0;
            int i = wildcardIndex;
            while(i < file.length() && file.charAt(i) == '?') {
                places++;
                i++;
            }
            number = TextUtil.newBuilder("").append(filesRead).toString();

            while(places > number.length()) {
                number = TextUtil.concat("0", number);
            }
            file = file.substring(0, wildcardIndex) + number + file.substring(wildcardIndex + places);
            filesRead++;
        }

        File sslRand = new File(file);
        boolean fileExists = sslRand.exists();

        // Only the first open can fail over a missing file; for later files, the missing case is
        // handled by the open attempt below.
        if(firstFile && !fileExists) {
            throw new ProtocolException(4, IntFormatter.toStringFromInts(1468, 6, 20) + file + IntFormatter.toStringFromInts(1474, 17, 57));
        }

        try {
            stream = new BufferedInputStream(new FileInputStream(file));
        } catch(IOException ioe) {
            // A later file that cannot be opened ends the series: stream becomes null, wildcard is
            // cleared and filesRead is rolled back.
            if(!firstFile) {
                stream = null;
                wildcard = false;
                filesRead--;
            } else {
                throw new ProtocolException(4, IntFormatter.toStringFromInts(1491, 18, 34) + file + IntFormatter.toStringFromInts(1509, 14, 61));
            }
        }

    }


    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {

        if(b == null) {
            throw new NullPointerException();
        } else if(off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }

        if(len == 0) {
            return 0;
        }

        // Bytes are pulled one at a time through read() so that a single call can cross from one
        // file into the next.
        int c = read();

        if(c == -1) {
            return -1;
        }
        b[off] = (byte) c;
        int i = 1;
        try {
            for(; i < len; i++) {
                c = read();
                if(c == -1) {
                    break;
                }
                b[off + i] = (byte) c;
            }
        } catch(IOException ee) {
            // return the bytes read so far
        }

        // Holds the number of bytes stored, which is at least 1 here; an IOException after the
        // first byte returns this count.
        return i;
    }
}
