/*
 * Adler-32 style running checksum: update folds each byte into two sums modulo 65521, getValue
 * joins them as sumB times 65536 plus sumA, and getBytes writes that value big-endian into four
 * bytes.
 */
package crypto;

public class Adler32Checksum implements Checksum
{
    public int modulus = 65521;
    public int sumA = 1;
    public int sumB = 0;

    @Override
    public void update(byte[] data, int offset, int length)
    {
        for (int i = offset; i < offset + length; ++i)
        {
            // Masking with 255 reads the byte unsigned, so 0xFF adds 255, not -1.
            sumA = (sumA + (data[i] & 255)) % modulus;
            sumB = (sumB + sumA) % modulus;
        }

    }

    public byte[] getBytes()
    {
        long value = this.getValue();
        byte[] bytes = new byte[4];

        for (int i = 0; i < 4; ++i)
        {
            bytes[i] = (byte)((int)(value >> 24 - i * 8 & 255L));
        }

        return bytes;
    }

    @Override
    public long getValue()
    {
        long value = ((long)sumB << 16) + (long)sumA;
        return value;
    }
}
