package crypto;

/** Base class for buffered encrypt/decrypt operations. */

public abstract class BufferedTransform {

	public byte[] inputBuffer;

	/** Current offset in block cipher. */
	public int blockOffset;
	/** Limit of block cipher input buffer. */
	public int blockLimit;
	/** Buffer for data encrypted/decrypted with block cipher. */
	public byte[] outputBuffer;
	/** Current offset in output buffer. */
	public int outputPos;
	/** Limit of data in output buffer. */
	public int outputLimit;
	/** Bits to insert into output stream. */
	public BitOutputBuffer bitOutput;

	/** State of block transformer; 0 once coding is done. */
	public int state;
    /** Total encrypted or decrypted bytes. */
	public long totalBytes;

	/** Return <I>true</I> if input bytes have been coded and written. */
	public boolean isFinished() {
		// Finished needs both coding state 0 and every pending output bit drained.
		return state == 0 && bitOutput.isEmpty();
	}

	/** Return <I>true</I> only if processBytes() has converted all input bytes. */
	public boolean isBlockDone() {
		// Block input is fully consumed only when the offset reaches the limit and no bits remain
		// queued.
		return blockOffset == blockLimit  && bitOutput.isEmpty();
	}

	/** Copy converted bytes to <I>out</I>.  The maximum number of bytes copied is <I>len</I>.
	 *  @param	out		Destination of output bytes.
	 *  @param	off		Offset in <I>out</I> of the first byte copied.
	 *  @param	len		Maximum number of bytes to copy to <I>out</I>.
	 *  @return	 	The actual number of bytes copied to buffer.
	 */
	public int processBytes(byte[] out, int off, int len) {
		// len is replaced by the count actually read, which may be less than requested; only that
		// count is added to totalBytes.
		len = bitOutput.readBytes(out, off, len);
		totalBytes += len;
		return len;
    }
}
