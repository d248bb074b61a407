package crypto;

import java.util.Arrays;

/**
 * A growable buffer of bytes read as text in the platform's default charset (as
 * ByteStringBuffer reads its bytes): the SDK's text fields, keys and accumulated output.
 */
public class ByteBuffer {
    private byte[] data = new byte[0];
    private int count;

    public void clear() {
        count = 0;
    }

    public int length() {
        return count;
    }

    public byte[] toBytes() {
        return Arrays.copyOf(data, count);
    }

    public byte[] getBytes() {
        return toBytes();
    }

    public String asString() {
        return new String(data, 0, count);
    }

    public String toText() {
        return asString();
    }

    @Override
    public String toString() {
        return asString();
    }

    public boolean equalsString(String s) {
        return asString().equals(s == null ? "" : s);
    }

    // Replaces the content.
    public void setValue(byte[] b) {
        count = 0;
        append(b);
    }

    public void store(byte[] b) {
        setValue(b);
    }

    public void setString(String s) {
        count = 0;
        append(s);
    }

    public void append(byte[] b) {
        if (b != null) {
            appendLimited(b, b.length);
        }
    }

    // The first length bytes of b.
    public void appendLimited(byte[] b, int length) {
        if (length <= 0) {
            return;
        }
        if (count + length > data.length) {
            data = Arrays.copyOf(data, Math.max(count + length, data.length * 2));
        }
        System.arraycopy(b, 0, data, count, length);
        count += length;
    }

    public void appendFirst(byte[] b, int length) {
        appendLimited(b, length);
    }

    public void append(String s) {
        if (s != null) {
            append(s.getBytes());
        }
    }

    public void append(ByteBuffer other) {
        appendLimited(other.data, other.count);
    }

    public void append(byte b) {
        appendLimited(new byte[] {b}, 1);
    }

    // An int is appended as one byte, like a char.
    public void append(int b) {
        append((byte) b);
    }

    public void appendChar(char c) {
        append(String.valueOf(c));
    }

    public boolean contentEquals(byte[] b) {
        return Arrays.equals(toBytes(), b);
    }

    // Replaces the content with the first length bytes of b.
    public void setTruncated(byte[] b, int length) {
        count = 0;
        appendLimited(b, length);
    }

    // The first length characters of s.
    public void appendRange(String s, int length) {
        append(s.substring(0, length));
    }

    // Nothing is held back in memory, so there is nothing to write out.
    public void flush() {
    }
}
