/*
 * Extends the proxy client with a transfer destination and source. Output goes to a
 * caller-supplied stream, to outputStream2, or to a RandomAccessFile opened on remotePath. Setting
 * a non-empty path drops outputStream2, and closeStreams releases both. The source length comes
 * from inputStream or localFile. errorMode decides whether a file-open failure throws, is
 * recorded, or is ignored. Written bytes are totalled in bytesWritten when no client callback is
 * set.
 */
package crypto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class TransferSession extends SecureProxyClient {
    public int bufferMode;
    public ByteArrayBuilder buffer = new ByteArrayBuilder();
    public InputStream inputStream = null;
    public String localFile = "";
    public String remotePath = "";
    public int errorMode = 0;
    public OutputStream outputStream2 = null;
    public RandomAccessFile randomFile = null;
    public long bytesWritten = 0L;
    public Counter[] chunks = new Counter[]{new Counter(), new Counter()};
    public int transferMode = 0;

    static {
        Base64Utils.getBytesUtf8(" ");
        Base64Utils.getBytesUtf8("-");
    }

    public TransferSession(Object owner, Object lock) {
        super(owner, null, lock);
        // Uses a 60-second timeout; the writer closes a TLS session's socket only once the
        // connection thread has ended.
        setCapacity(60);
        initialized2 = true;
    }

    @Override
    public void releaseThread() {
        super.releaseThread();
        // After the base class releases the thread, connectPhase is set back to 1.
        connectPhase = 1;
    }

    public boolean isOpen() {
        // The session counts as open when either a stream is attached or a non-empty remote path
        // is set.
        return outputStream2 != null || remotePath.length() != 0;
    }

    @Override
    public void resetRetryLimit() {
        // A non-zero authMode is used as the retry limit. Otherwise the limit is 2 when port
        // equals transferMode and 1 when it does not; for example, authMode 0, port 0 and
        // transferMode 0 give 2.
        this.retryLimit = authMode;
        if (this.retryLimit == 0) {
            this.retryLimit = port == transferMode ? 2 : 1;
        }
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void write(byte[] data, int connectionType) throws ValidationException {
        // Writes the whole array with no explicit stream, so data goes through writeRange in
        // 65536-byte chunks.
        writeData(data, 0, data.length, connectionType, null);
    }

    public void openFile(long offset) throws ValidationException {
        try {
            // On failure randomFile keeps its previous value. errorMode 0 throws code 304, 1
            // records the error through setException, and any other value ignores it.
            this.randomFile = LogWriter.engine.openRandomAccessFile(this.remotePath, offset);
        } catch (IOException e) {
            ValidationException ex = new ValidationException(304, TextUtil.appendStrings(new StringBuilder().append(StringLookup.buildToken(48, 24, 83)), this.remotePath, "\"."));
            if (this.errorMode == 0) {
                throw ex;
            }
            if (this.errorMode == 1) {
                setException(ex);
            }
        }
    }

    public long getLength() {
        long left;
        // For a stream, available() is used, which counts only bytes readable without blocking;
        // any exception yields 0. A null or empty localFile also yields 0, and a missing file
        // throws code 303.
        if (this.inputStream != null) {
            try {
                left = this.inputStream.available();
            } catch (Exception e) {
                return 0L;
            }
        } else if (this.localFile == null || this.localFile.length() <= 0) {
            return 0L;
        } else {
            File file = new File(this.localFile);
            if (!file.exists()) {
                throw new ValidationException(303, StringLookup.buildToken(18, 30, 92));
            }
            left = file.length();
        }
        long length = left;
        return length;
    }

    public void setRemotePath(String path) {
        // The path is normalized with nullToEmptyStr. A non-empty path clears outputStream2, so
        // writeWithTrailer then falls through to randomFile.
        this.remotePath = Base64Utils.nullToEmptyStr(path);
        if (this.remotePath.length() != 0) {
            this.outputStream2 = null;
        }
    }

    public void closeStreams() {
        // outputStream2 is closed and cleared only when verbose2 is set; otherwise it is left
        // attached. IOExceptions on close are ignored, and in every other path the field is
        // cleared before anything is rethrown.
        if (this.outputStream2 != null && verbose2) {
            try {
                this.outputStream2.close();
            } catch (IOException e) {
            } catch (Throwable th) {
                this.outputStream2 = null;
                throw th;
            }
            this.outputStream2 = null;
        }
        if (this.randomFile != null) {
            try {
                this.randomFile.close();
            } catch (IOException e2) {
            } catch (Throwable th2) {
                this.randomFile = null;
                throw th2;
            }
            this.randomFile = null;
        }
    }

    public void finish2() throws ValidationException {
        // Runs under the shared lock. It does nothing when connected; otherwise it stops reading,
        // empties the buffer and calls setConnection(true, true).
        synchronized (this.lock) {
            if (isConnected()) {
                return;
            }
            setReadEnabled(false);
            this.buffer.clear();
            setConnection(true, true);
        }
    }

    public void writeData(byte[] data, int offset, int length, int connectionType, OutputStream out) throws ValidationException {
        // With an explicit stream, bytes are written directly, and onBytes counts them unless
        // connectionType is 1. An IOException becomes code 304 carrying its message.
        if (out != null) {
            try {
                out.write(data, offset, length);
                if (connectionType != 1) {
                    onBytes(length, data);
                }
            } catch (IOException e) {
                throw new ValidationException(304, e.getMessage());
            }
        } else {
            writeRange(data, offset, length, connectionType, 65536);
        }
    }

    public void writeWithTrailer(byte[] data, int offset, int length, byte[] trailer) throws ValidationException {
        // outputStream2 takes priority over randomFile, and with neither set nothing is written.
        // The trailer is written only when it is non-empty. On an I/O error both destinations are
        // closed before code 304 is thrown.
        if (this.outputStream2 != null) {
            try {
                this.outputStream2.write(data, offset, length);
                if (trailer.length > 0) {
                    this.outputStream2.write(trailer);
                }
            } catch (IOException e) {
                closeStreams();
                throw new ValidationException(304, StringLookup.buildToken(72, 29, 102));
            }
        } else if (this.randomFile != null) {
            try {
                this.randomFile.write(data, offset, length);
                if (trailer.length > 0) {
                    this.randomFile.write(trailer);
                }
            } catch (IOException e2) {
                closeStreams();
                throw new ValidationException(304, TextUtil.appendStrings(new StringBuilder().append(StringLookup.buildToken(101, 19, 44)), this.remotePath, "\"."));
            }
        }
    }

    @Override
    public void onBytes(int count, byte[] data) {
        // Bytes are counted only when no client callback is set. The running total goes to
        // writeBlock with mode 0.
        if (this.clientCallback == null) {
            // For example, writes of 100 and then 50 bytes report running totals of 100 and 150.
            this.bytesWritten += count;
            writeBlock(0, this.bytesWritten, data);
        }
    }

    public void writeBlock(int mode, long totalBytes, byte[] data) {
        throw null;
    }
}
