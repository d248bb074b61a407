package crypto;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A growable byte array: buffer holds the bytes, of which the first count are in use (as
 * ByteStringBuffer, which wraps it, reads them). charset names the encoding decode() reads the
 * bytes in; null means the platform's default.
 */
public class ByteArrayBuilder {
    public byte[] buffer;
    public int count;
    public String charset;

    public ByteArrayBuilder() {
        this(64);
    }

    public ByteArrayBuilder(int capacity) {
        buffer = new byte[Math.max(capacity, 0)];
    }

    public static boolean arraysEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    // Grows the array so that it holds at least capacity bytes.
    public void ensureCapacity(int capacity) {
        if (capacity > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(capacity, buffer.length * 2));
        }
    }

    // Shortens the content to at most n bytes; returns the new count.
    public int limitCount(int n) {
        if (n >= 0 && n < count) {
            count = n;
        }
        return count;
    }

    public void clear() {
        count = 0;
    }

    public void reset() {
        count = 0;
    }

    public void appendByte(byte b) {
        ensureCapacity(count + 1);
        buffer[count++] = b;
    }

    public void append(byte[] data) {
        appendRange(data, 0, data.length);
    }

    public void append(byte[] data, int offset, int length) {
        appendRange(data, offset, length);
    }

    public void appendRange(byte[] data, int offset, int length) {
        ensureCapacity(count + length);
        System.arraycopy(data, offset, buffer, count, length);
        count += length;
    }

    // Replaces the content with the given bytes.
    public void replaceAll(byte[] data) {
        replace(data, 0, data.length);
    }

    public void replace(byte[] data, int offset, int length) {
        count = 0;
        appendRange(data, offset, length);
    }

    // Removes length bytes starting at offset, moving the rest down; returns this builder.
    public ByteArrayBuilder deleteRange(int offset, int length) {
        if (length <= 0) {
            return this;
        }
        int end = Math.min(offset + length, count);
        System.arraycopy(buffer, end, buffer, offset, count - end);
        count -= end - offset;
        return this;
    }

    public byte byteAt(int index) {
        return buffer[index];
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, count);
    }

    public byte[] copyOfRange(int from, int to) {
        return Arrays.copyOfRange(buffer, from, to);
    }

    // The bytes from index to the end.
    public byte[] subArrayFrom(int index) {
        return copyOfRange(index, count);
    }

    // Removes the first n bytes and returns them.
    public byte[] takeHead(int n) {
        byte[] head = copyOfRange(0, n);
        deleteRange(0, n);
        return head;
    }

    // The content as text in charset.
    public String decode() {
        if (charset == null) {
            return new String(buffer, 0, count);
        }
        try {
            return new String(buffer, 0, count, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(buffer, 0, count);
        }
    }
}
