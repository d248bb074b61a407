/*
 * Inflates raw deflate data without a zlib header into the given buffer; input must already be set
 * on inflater, and an exception yields 0.
 */
package crypto;

import java.util.zip.Inflater;

public class InflaterWrapper {
	public int lastResult = 0;
	public Inflater inflater = new Inflater(true);

	public int inflate(byte[] data, int offset, int length) {
		try {
			lastResult = 0;
			lastResult = this.inflater.inflate(data, offset, length);
			return lastResult;
		} catch(Exception ex) {
			return 0;
		}
	}
}
