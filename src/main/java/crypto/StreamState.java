/*
 * Holds per-stream fields that other code reads and writes directly. The constructor leaves every
 * array null and every counter zero, with isFinal true and marker set to -1.
 */
package crypto;

public class StreamState
{
	public byte[] keyBytes;
	public byte[] ivBytes;
	public byte[] saltBytes;
	public byte[] digestBytes;
	public int position;
	public int length;
	public boolean isFinal;
	public long totalBits;
	public long processedBytes;
	public long[] offsets;
	public long[] sizes;
	public byte[] scratch;
	public int[] indexes;
	public int count;
	public int marker;

	public StreamState()
	{
		keyBytes = null;
		ivBytes = null;
		saltBytes = null;
		digestBytes = null;
		position = 0;
		length = 0;
		isFinal = true;
		totalBits = 0;
		processedBytes = 0;
		offsets = null;
		sizes = null;
		scratch = null;
		indexes = null;
		count = 0;
		marker = -1;
	}
}
