/*
 * Writes longs big-endian and reads them back as unsigned values over a given byte range.
 */
package crypto;

public class ByteLongAccessor extends ByteOrderCodec {
	
	@Override
	public void putLong(long value, byte[] buf, int offset, int length) {
		Base64Utils.writeBigEndian(value, buf, offset, length);
	}
	@Override
	public long getLong(byte[] buffer, int offset, int length) {
		return Base64Utils.readUnsigned(buffer, offset, length);
	}
}
