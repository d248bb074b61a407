package crypto;

public abstract class BlockCipherMode implements CipherEngine {

	/**
	 * Flag reported by isPadded().
	 */
	public boolean finished = false;

	/**
	 * Size in bytes of the cipher block, and word size selecting the 8-bit
	 * variants of the feedback modes.
	 */
	public int blockSize = 0, wordSize = 0;

	/** Copy of the initial vector passed to the constructor. */
	public byte[] feedback = null;
	/** Block-sized working buffer. */
	public byte[] counter = null;
	/** Cipher mode and number of feedback bits. */
	public int mode = 2, feedbackBits = 1;
	/** True when creating a stream of counters. */
	public boolean ctr = false;

	/** Data not yet encrypted or decrypted.  Used by bufferedUpdate(). */
	public byte[] pendingBuffer = null;
	/** Amount of unprocessed bytes stored in pendingBuffer.  At most two blocks. */
	public int pendingLength = 0;
	/** Current offset in pendingBuffer. */
	public int pendingOffset = 0;

	/** <I>feedbackSize</I> is not used. */
	public BlockCipherMode(byte[] iv, int blockSize, int feedbackSize, int mode, int feedbackBits,
			int wordSize) {
		this.blockSize = blockSize;
		this.wordSize = wordSize;
		this.mode = mode;
		this.feedbackBits = feedbackBits;
		// The IV is cloned so the caller may reuse its array.
		feedback = (iv == null) ? null : (byte[]) iv.clone();
		counter = new byte[this.blockSize];
		// Room for two blocks, the most bufferedUpdate ever keeps pending.
		pendingBuffer = new byte[this.blockSize * 2];
		pendingLength = pendingOffset = 0;
	}

	@Override
	public int process(byte[] inBuffer, int inOffset, int inLength, byte[] outBuffer, int outOffset)
			throws Exception {
		// Bounds are checked up front so no partial output is written for an oversized request.
		if (inOffset + inLength > inBuffer.length)
			throw new Exception(IntFormatter2.formatIntsA(0, 64, 116));
		// Output must fit as many bytes as the input, since modes here do not expand data.
		if (outOffset + inLength > outBuffer.length)
			throw new Exception(IntFormatter2.formatIntsA(64, 65, 23));
		if (ctr) {
			this.processCtr(inBuffer, inOffset, inLength, outBuffer, outOffset);
		} else {
			// all but the stream-like modes process whole blocks only
			if (mode != 4 && mode != 3)
				if (!((mode == 6) && feedbackBits == 1))
					inLength = blockSize * (inLength / blockSize);
			// The return value is bytes consumed, which mode 5 may make smaller than the input.
			inLength = processByMode(inBuffer, inOffset, inLength, outBuffer, outOffset);
		}
		return inLength;
	}

	@Override
	public boolean isPadded() {
		return finished;
	}

	/** Process whole blocks while always keeping up to two blocks pending. */
	public int bufferedUpdate(byte[] inBuffer, int inOffset, int inLength, byte[] outBuffer, int outOffset)
			throws Exception {
		// These two values are equal; one sizes the merged copy, the other shrinks to the amount
		// held back.
		int requestedLength = pendingLength + inLength;
		int unbufferedLength = inLength + pendingLength;
		int bufferedLength = 0;

		// Whole blocks are released while more than two blocks remain; e.g. 16-byte blocks and 50
		// bytes total send 16 and keep 34.
		while (unbufferedLength > 2 * blockSize) {
			unbufferedLength -= blockSize;
			bufferedLength += blockSize;
		}

		if (bufferedLength > 0) {
			// Pending and new bytes are merged so processing sees one contiguous run.
			byte[] data = new byte[requestedLength];
			System.arraycopy(pendingBuffer, 0, data, 0, pendingLength);
			System.arraycopy(inBuffer, inOffset, data, pendingLength, inLength);
			processEcb(data, 0, bufferedLength, outBuffer, outOffset);
			pendingLength = unbufferedLength;
			System.arraycopy(data, bufferedLength, pendingBuffer, 0, unbufferedLength);
		} else {
			// With nothing to release the input is only appended; total stays at most two blocks.
			System.arraycopy(inBuffer, inOffset, pendingBuffer, pendingLength, inLength);
			pendingLength += inLength;
		}
		return bufferedLength;
	}

	public int processByMode(byte[] inBuffer, int inOffset, int blocks, byte[] outBuffer,
			int outOffset) throws Exception {

		if (mode == 2) {
			processCfb8(inBuffer, inOffset, blocks, outBuffer, outOffset);
		} else if (mode == 1) {
			processEcb(inBuffer, inOffset, blocks, outBuffer, outOffset);
		} else if (mode == 3) {

			// wordSize 8 selects the other routine of each pair for modes 3 and 4.
			if (wordSize == 8)
				processCfb(inBuffer, inOffset, blocks, outBuffer, outOffset);
			else
				processCbc(inBuffer, inOffset, blocks, outBuffer, outOffset);
		} else if (mode == 4) {
			if (wordSize == 8)
				processCbc8(inBuffer, inOffset, blocks, outBuffer, outOffset);
			else
				processOfb8(inBuffer, inOffset, blocks, outBuffer, outOffset);
		} else if (mode == 5) {
			// Mode 5 returns the number of bytes released, not the input length.
			blocks = bufferedUpdate(inBuffer, inOffset, blocks, outBuffer, outOffset);
		} else if (mode == 6) {
			processOfb(inBuffer, inOffset, blocks, outBuffer, outOffset);
		}
		return blocks;
	}

	public abstract void processEcb(byte[] inBuffer, int inOffset, int blocks, byte[] outBuffer,
			int outOffset) throws Exception;

	public abstract void processCfb(byte[] inBuffer, int inOffset, int blocks, byte[] outBuffer,
			int outoffset) throws Exception;

	public abstract void processCbc(byte[] inBuffer, int inOffset, int blocks, byte[] outBuffer,
			int outOffset) throws Exception;

	public abstract void processOfb8(byte[] inBuffer, int inOffset, int blocks, byte[] outBuffer,
			int outOffset) throws Exception;

	public abstract void processCbc8(byte[] inBuffer, int inOffset, int blocks, byte[] outBuffer,
			int outOffset) throws Exception;

	public abstract void processOfb(byte[] inBuffer, int inOffset, int blocks, byte[] outBuffer,
			int outOffset) throws Exception;

	public abstract void processCtr(byte[] inBuffer, int inOffset, int blocks, byte[] outBuffer,
			int outOffset) throws Exception;

	public abstract void processCfb8(byte[] inBuffer, int inOffset, int blocks, byte[] outBuffer,
			int outOffset) throws Exception;

	/** Increment <I>aC</I> as a big-endian counter. */
	public void incrementCounter(byte[] aC) {
		// Carries from the last byte toward the first; e.g. {0x00, 0xFF} becomes {0x01, 0x00}.
		int i = aC.length - 1;
		while (i >= 0) {
			++aC[i];
			aC[i] &= 0xFF;
			// A byte that did not wrap to zero ends the carry; an all-0xFF array wraps to all
			// zeros.
			if (aC[i] != 0)
				break;
			i--;
		}
	}
}
