/*
 * Accumulates a checksum over byte ranges; getValue reports the current result.
 */
package crypto;

/**
 * Running checksum over a stream of bytes.
 */
public interface Checksum {
	
	public void update(byte[] source, int offset, int length);
	
	public long getValue();
}
