/*
 * Computes a RIPEMD-160 hash over a byte stream fed in pieces. update2 gathers input in a 64-byte
 * block, turns each full block into sixteen little-endian words and passes them to processBlock.
 * processBlock runs two chains of 80 steps built from the static step helpers and folds both into
 * the five-word state. finalDigest pads the buffered tail with a marker byte and the bit length,
 * compresses the last one or two blocks, and writes the state out little-endian through
 * writeIntLE. finalDigest does not clear the counters, buffer or state, so a new message needs
 * reset first; clone copies all of them into fresh arrays.
 */
package crypto;

/*
 * RIPEMD-160 digest.
 */
public class Hash160Digest extends StreamDigest {
	/**
	 * Counts how many times the low byte count wrapped past 2^32 bytes; together with byteCount it
	 * gives the full message length.
	 */
	public int byteCountHigh = 0;

	/**
	 * Holds the bytes of the current partial 64-byte block until it fills.
	 */
	public byte[] block;

	/**
	 * Number of bytes waiting in block; between calls it stays in 0..63 because a full block is
	 * always compressed at once.
	 */
	public int bufferOffset;

	/**
	 * Low 32 bits of the total byte count, kept in a long so the sum in update2 can exceed 32 bits
	 * before it is reduced.
	 */
	public long byteCount;

	/**
	 * Five chaining words that processBlock updates and finalDigest serializes.
	 */
	public int[] state;

	/**
	 *  Sets the digest length to 160 bits
	 */
	public Hash160Digest() {
		// Digest length in bits; finalDigest sizes its output as count / 8, which is 20 bytes.
		this.count = 160;
		this.block = new byte[64];
		this.state = new int[5];
		bufferOffset = 0;
		byteCountHigh = 0;
		byteCount = 0;
		this.reset();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Building through the constructor gives the copy its own block and state arrays, so later
		// updates to either object leave the other untouched.
		var two = new Hash160Digest();
		two.byteCountHigh = byteCountHigh;
		two.byteCount = this.byteCount;
		two.bufferOffset = bufferOffset;

		for (var i = 0; i < block.length; ++i) {
			two.block[i] = block[i];
		}
		for (var i = 0; i < state.length; ++i) {
			two.state[i] = state[i];
		}

		return two;
	}

	/**
	 * Java keeps only the low five bits of a shift count, so for n in 1..31 this is a true 32-bit
	 * rotation, e.g. rotateLeft(0x80000001, 1) gives 0x00000003.
	 */
	public static int rotateLeft (int x, int n) {
		return (x << n) | (x >>> (32 - n));
	}

	@Override
	public void update2(byte[] buf, int off, int len) {
		// A null buffer is rejected before any counter changes, so the object stays consistent.
		if (buf == null) {
			throw new CodecArgumentException(ChallengeUtil.xorDecode("VRDP", 0, 4, 54));
		}

		// len is an int, so total stays below 2^33 and at most one carry into byteCountHigh is
		// possible; e.g. byteCount 0xFFFFFFF0 plus 0x20 gives high +1 and byteCount 0x10.
		long total = byteCount + len;
		if (total > 0xFFFFFFFFL) {
			byteCountHigh += 1;
			byteCount = total - 0xFFFFFFFFL - 1;
		} else {
			byteCount = total;
		}

		// Each pass tops up the block to 64 bytes and compresses it. Example: bufferOffset 10 and
		// len 100 copies 54 bytes, leaves len 46 and exits, then the tail copy below stores 46
		// bytes with bufferOffset 46.
		while (len >= this.block.length - bufferOffset) {
			System.arraycopy(buf, off, this.block, bufferOffset,
					this.block.length - bufferOffset);
			var ints = new int[16];
			int i = 0;
			// i counts the 16 words and j steps through the block four bytes at a time.
			for (int j = 0; i < this.block.length / 4;) {
				// Bytes are assembled little-endian with masks because Java bytes are signed: byte
				// 0x80 shifted left by 8 gives 0xFFFF8000, and the 0xFF00 mask keeps only 0x8000.
				ints[i] = (this.block[j + 3] << 24) & 0xFF000000
						| ((this.block[j + 2] << 16) & 0xFF0000)
						| ((this.block[j + 1] << 8) & 0xFF00)
						| this.block[j] & 0xFF;
				++i;
				j += 4;
			}
			this.processBlock(ints);
			// len and off must be advanced using the old bufferOffset before it is cleared, since
			// only 64 - bufferOffset bytes came from buf; after the first pass each step is a full
			// 64.
			len -= this.block.length - bufferOffset;
			off += this.block.length - bufferOffset;
			bufferOffset = 0;
		}
		// The remainder, always shorter than the free space, waits in block for the next call or
		// finalDigest.
		if (len > 0) {
			System.arraycopy(buf, off, this.block, bufferOffset, len);
			bufferOffset += len;
		}
	}

	@Override
	public void reset() {
		// The block contents are left as they are; with bufferOffset at 0 they are never read
		// again before being overwritten.
		bufferOffset = 0;
		byteCountHigh = 0;
		byteCount = 0;
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		state[4] = 0xc3d2e1f0;
	}

	/**
	 * Every step helper has this shape: it returns a two-element array whose slot 0 is the new
	 * value for the register passed as sum and slot 1 is c rotated left by 10, which the caller
	 * writes back into that register. This one mixes b, c, d by XOR and adds no constant.
	 */
	public static int[] stepXor3Plain(int sum, int b, int c, int d, int e, int x, int s_sum) {
		return new int[] { rotateLeft(x + sum + (b ^ c ^ d), s_sum) + e, rotateLeft(c, 10) };
	}

	/**
	 * Same computation as stepXor3Plain; this one is used in the right chain and that one in the
	 * left.
	 */
	public static int[] stepXor3(int sum, int b, int c, int d, int e, int x, int s_sum) {
		return new int[] { rotateLeft(x + sum + (b ^ c ^ d), s_sum) + e, rotateLeft(c, 10) };
	}

	/**
	 * (b & d) | (~d & c) takes each bit from b where d is 1 and from c where d is 0, then adds a
	 * fixed constant.
	 */
	public static int[] stepSelectA(int sum, int b, int c, int d, int e, int x, int s_sum) {
		return new int[] { rotateLeft((b & d | ~d & c) + x + sum + (int) 1548603684, s_sum) + e,
				rotateLeft(c, 10) };
	}

	/**
	 * Uses b ^ (c | ~d) with its own constant; stepXorNotOrB uses the same function with a
	 * different constant.
	 */
	public static int[] stepXorNotOrA(int sum, int b, int c, int d, int e, int x, int s_sum) {
		return new int[] { rotateLeft((b ^ (c | ~d)) + x + sum + (int) 1352829926, s_sum) + e,
				rotateLeft(c, 10) };
	}

	/**
	 * Uses (b | ~c) ^ d with a fixed constant; stepOrNotXorB differs only in the constant.
	 */
	public static int[] stepOrNotXorA(int sum, int b, int c, int d, int e, int x, int s_sum) {
		return new int[] { rotateLeft(((b | ~c) ^ d) + x + sum + (int) 1859775393, s_sum) + e,
				rotateLeft(c, 10) };
	}

	public static int[] stepOrNotXorB(int sum, int b, int c, int d, int e, int x, int s_sum) {
		return new int[] { rotateLeft(((b | ~c) ^ d) + x + sum + (int) 1836072691, s_sum) + e,
				rotateLeft(c, 10) };
	}

	public static int[] stepXorNotOrB(int sum, int b, int c, int d, int e, int x, int s_sum) {
		return new int[] { rotateLeft((b ^ (c | ~d)) + x + sum + (int) -1454113458, s_sum) + e,
				rotateLeft(c, 10) };
	}

	/**
	 * Same bit selection as stepSelectA, by d between b and c, with a different constant.
	 */
	public static int[] stepSelectB(int sum, int b, int c, int d, int e, int x, int s_sum) {
		return new int[] { rotateLeft((b & d | ~d & c) + x + sum + (int) -1894007588, s_sum) + e,
				rotateLeft(c, 10) };
	}

	/**
	 * (~b & d) | (b & c) takes bits from c where b is 1 and from d where b is 0; it is the same
	 * function as stepSelectD with another constant.
	 */
	public static int[] stepSelectC(int sum, int b, int c, int d, int e, int x, int s_sum) {
		return new int[] { rotateLeft((~b & d | b & c) + x + sum + (int) 2053994217, s_sum) + e,
				rotateLeft(c, 10) };
	}

	/**
	 * (b & c) | (~b & d) selects c where b is 1, else d, then adds a fixed constant.
	 */
	public static int[] stepSelectD(int sum, int b, int c, int d, int e, int x, int s_sum) {
		return new int[] { rotateLeft((b & c | ~b & d) + x + sum + (int) 1518500249, s_sum) + e,
				rotateLeft(c, 10) };
	}

	/**
	 * Compresses one 16-word block into the state using the left (h0..h4)
	 * and right (h5..h9) lines.
	 * @param x block words
	 */
	public final void processBlock(int[] x) {
		// h0..h4 are the left chain's working registers, loaded from the current state.
		var h0 = state[0];
		var h1 = state[1];
		var h2 = state[2];
		var h3 = state[3];
		var h4 = state[4];

		// The right chain starts from the same five words and stays independent of the left until
		// the final merge.
		var h5 = state[0];
		var h6 = state[1];
		var h7 = state[2];
		var h8 = state[3];
		var h9 = state[4];

		// Each call passes the registers shifted by one position from the previous call, e.g.
		// (h0,h1,h2,h3,h4) then (h4,h0,h1,h2,h3), and writes slot 0 to the first and slot 1 to the
		// third, so the roles rotate through all five registers.
		var h = stepXor3Plain(h0, h1, h2, h3, h4, x[0], 11);
		h0 = h[0];
		h2 = h[1];
		h = stepXor3Plain(h4, h0, h1, h2, h3, x[1], 14);
		h4 = h[0];
		h1 = h[1];
		h = stepXor3Plain(h3, h4, h0, h1, h2, x[2], 15);
		h3 = h[0];
		h0 = h[1];
		h = stepXor3Plain(h2, h3, h4, h0, h1, x[3], 12);
		h2 = h[0];
		h4 = h[1];
		h = stepXor3Plain(h1, h2, h3, h4, h0, x[4], 5);
		h1 = h[0];
		h3 = h[1];
		h = stepXor3Plain(h0, h1, h2, h3, h4, x[5], 8);
		h0 = h[0];
		h2 = h[1];
		h = stepXor3Plain(h4, h0, h1, h2, h3, x[6], 7);
		h4 = h[0];
		h1 = h[1];
		h = stepXor3Plain(h3, h4, h0, h1, h2, x[7], 9);
		h3 = h[0];
		h0 = h[1];
		h = stepXor3Plain(h2, h3, h4, h0, h1, x[8], 11);
		h2 = h[0];
		h4 = h[1];
		h = stepXor3Plain(h1, h2, h3, h4, h0, x[9], 13);
		h1 = h[0];
		h3 = h[1];
		h = stepXor3Plain(h0, h1, h2, h3, h4, x[10], 14);
		h0 = h[0];
		h2 = h[1];
		h = stepXor3Plain(h4, h0, h1, h2, h3, x[11], 15);
		h4 = h[0];
		h1 = h[1];
		h = stepXor3Plain(h3, h4, h0, h1, h2, x[12], 6);
		h3 = h[0];
		h0 = h[1];
		h = stepXor3Plain(h2, h3, h4, h0, h1, x[13], 7);
		h2 = h[0];
		h4 = h[1];
		h = stepXor3Plain(h1, h2, h3, h4, h0, x[14], 9);
		h1 = h[0];
		h3 = h[1];
		h = stepXor3Plain(h0, h1, h2, h3, h4, x[15], 8);
		h0 = h[0];
		h2 = h[1];

		// Each later group of 16 steps reads the message words in its own order and uses its own
		// rotation amounts, so every word enters every group once.
		h = stepSelectD(h4, h0, h1, h2, h3, x[7], 7);
		h4 = h[0];
		h1 = h[1];
		h = stepSelectD(h3, h4, h0, h1, h2, x[4], 6);
		h3 = h[0];
		h0 = h[1];
		h = stepSelectD(h2, h3, h4, h0, h1, x[13], 8);
		h2 = h[0];
		h4 = h[1];
		h = stepSelectD(h1, h2, h3, h4, h0, x[1], 13);
		h1 = h[0];
		h3 = h[1];
		h = stepSelectD(h0, h1, h2, h3, h4, x[10], 11);
		h0 = h[0];
		h2 = h[1];
		h = stepSelectD(h4, h0, h1, h2, h3, x[6], 9);
		h4 = h[0];
		h1 = h[1];
		h = stepSelectD(h3, h4, h0, h1, h2, x[15], 7);
		h3 = h[0];
		h0 = h[1];
		h = stepSelectD(h2, h3, h4, h0, h1, x[3], 15);
		h2 = h[0];
		h4 = h[1];
		h = stepSelectD(h1, h2, h3, h4, h0, x[12], 7);
		h1 = h[0];
		h3 = h[1];
		h = stepSelectD(h0, h1, h2, h3, h4, x[0], 12);
		h0 = h[0];
		h2 = h[1];
		h = stepSelectD(h4, h0, h1, h2, h3, x[9], 15);
		h4 = h[0];
		h1 = h[1];
		h = stepSelectD(h3, h4, h0, h1, h2, x[5], 9);
		h3 = h[0];
		h0 = h[1];
		h = stepSelectD(h2, h3, h4, h0, h1, x[2], 11);
		h2 = h[0];
		h4 = h[1];
		h = stepSelectD(h1, h2, h3, h4, h0, x[14], 7);
		h1 = h[0];
		h3 = h[1];
		h = stepSelectD(h0, h1, h2, h3, h4, x[11], 13);
		h0 = h[0];
		h2 = h[1];
		h = stepSelectD(h4, h0, h1, h2, h3, x[8], 12);
		h4 = h[0];
		h1 = h[1];

		h = stepOrNotXorA(h3, h4, h0, h1, h2, x[3], 11);
		h3 = h[0];
		h0 = h[1];
		h = stepOrNotXorA(h2, h3, h4, h0, h1, x[10], 13);
		h2 = h[0];
		h4 = h[1];
		h = stepOrNotXorA(h1, h2, h3, h4, h0, x[14], 6);
		h1 = h[0];
		h3 = h[1];
		h = stepOrNotXorA(h0, h1, h2, h3, h4, x[4], 7);
		h0 = h[0];
		h2 = h[1];
		h = stepOrNotXorA(h4, h0, h1, h2, h3, x[9], 14);
		h4 = h[0];
		h1 = h[1];
		h = stepOrNotXorA(h3, h4, h0, h1, h2, x[15], 9);
		h3 = h[0];
		h0 = h[1];
		h = stepOrNotXorA(h2, h3, h4, h0, h1, x[8], 13);
		h2 = h[0];
		h4 = h[1];
		h = stepOrNotXorA(h1, h2, h3, h4, h0, x[1], 15);
		h1 = h[0];
		h3 = h[1];
		h = stepOrNotXorA(h0, h1, h2, h3, h4, x[2], 14);
		h0 = h[0];
		h2 = h[1];
		h = stepOrNotXorA(h4, h0, h1, h2, h3, x[7], 8);
		h4 = h[0];
		h1 = h[1];
		h = stepOrNotXorA(h3, h4, h0, h1, h2, x[0], 13);
		h3 = h[0];
		h0 = h[1];
		h = stepOrNotXorA(h2, h3, h4, h0, h1, x[6], 6);
		h2 = h[0];
		h4 = h[1];
		h = stepOrNotXorA(h1, h2, h3, h4, h0, x[13], 5);
		h1 = h[0];
		h3 = h[1];
		h = stepOrNotXorA(h0, h1, h2, h3, h4, x[11], 12);
		h0 = h[0];
		h2 = h[1];
		h = stepOrNotXorA(h4, h0, h1, h2, h3, x[5], 7);
		h4 = h[0];
		h1 = h[1];
		h = stepOrNotXorA(h3, h4, h0, h1, h2, x[12], 5);
		h3 = h[0];
		h0 = h[1];

		h = stepSelectB(h2, h3, h4, h0, h1, x[1], 11);
		h2 = h[0];
		h4 = h[1];
		h = stepSelectB(h1, h2, h3, h4, h0, x[9], 12);
		h1 = h[0];
		h3 = h[1];
		h = stepSelectB(h0, h1, h2, h3, h4, x[11], 14);
		h0 = h[0];
		h2 = h[1];
		h = stepSelectB(h4, h0, h1, h2, h3, x[10], 15);
		h4 = h[0];
		h1 = h[1];
		h = stepSelectB(h3, h4, h0, h1, h2, x[0], 14);
		h3 = h[0];
		h0 = h[1];
		h = stepSelectB(h2, h3, h4, h0, h1, x[8], 15);
		h2 = h[0];
		h4 = h[1];
		h = stepSelectB(h1, h2, h3, h4, h0, x[12], 9);
		h1 = h[0];
		h3 = h[1];
		h = stepSelectB(h0, h1, h2, h3, h4, x[4], 8);
		h0 = h[0];
		h2 = h[1];
		h = stepSelectB(h4, h0, h1, h2, h3, x[13], 9);
		h4 = h[0];
		h1 = h[1];
		h = stepSelectB(h3, h4, h0, h1, h2, x[3], 14);
		h3 = h[0];
		h0 = h[1];
		h = stepSelectB(h2, h3, h4, h0, h1, x[7], 5);
		h2 = h[0];
		h4 = h[1];
		h = stepSelectB(h1, h2, h3, h4, h0, x[15], 6);
		h1 = h[0];
		h3 = h[1];
		h = stepSelectB(h0, h1, h2, h3, h4, x[14], 8);
		h0 = h[0];
		h2 = h[1];
		h = stepSelectB(h4, h0, h1, h2, h3, x[5], 6);
		h4 = h[0];
		h1 = h[1];
		h = stepSelectB(h3, h4, h0, h1, h2, x[6], 5);
		h3 = h[0];
		h0 = h[1];
		h = stepSelectB(h2, h3, h4, h0, h1, x[2], 12);
		h2 = h[0];
		h4 = h[1];

		h = stepXorNotOrB(h1, h2, h3, h4, h0, x[4], 9);
		h1 = h[0];
		h3 = h[1];
		h = stepXorNotOrB(h0, h1, h2, h3, h4, x[0], 15);
		h0 = h[0];
		h2 = h[1];
		h = stepXorNotOrB(h4, h0, h1, h2, h3, x[5], 5);
		h4 = h[0];
		h1 = h[1];
		h = stepXorNotOrB(h3, h4, h0, h1, h2, x[9], 11);
		h3 = h[0];
		h0 = h[1];
		h = stepXorNotOrB(h2, h3, h4, h0, h1, x[7], 6);
		h2 = h[0];
		h4 = h[1];
		h = stepXorNotOrB(h1, h2, h3, h4, h0, x[12], 8);
		h1 = h[0];
		h3 = h[1];
		h = stepXorNotOrB(h0, h1, h2, h3, h4, x[2], 13);
		h0 = h[0];
		h2 = h[1];
		h = stepXorNotOrB(h4, h0, h1, h2, h3, x[10], 12);
		h4 = h[0];
		h1 = h[1];
		h = stepXorNotOrB(h3, h4, h0, h1, h2, x[14], 5);
		h3 = h[0];
		h0 = h[1];
		h = stepXorNotOrB(h2, h3, h4, h0, h1, x[1], 12);
		h2 = h[0];
		h4 = h[1];
		h = stepXorNotOrB(h1, h2, h3, h4, h0, x[3], 13);
		h1 = h[0];
		h3 = h[1];
		h = stepXorNotOrB(h0, h1, h2, h3, h4, x[8], 14);
		h0 = h[0];
		h2 = h[1];
		h = stepXorNotOrB(h4, h0, h1, h2, h3, x[11], 11);
		h4 = h[0];
		h1 = h[1];
		h = stepXorNotOrB(h3, h4, h0, h1, h2, x[6], 8);
		h3 = h[0];
		h0 = h[1];
		h = stepXorNotOrB(h2, h3, h4, h0, h1, x[15], 5);
		h2 = h[0];
		h4 = h[1];
		h = stepXorNotOrB(h1, h2, h3, h4, h0, x[13], 6);
		h1 = h[0];
		h3 = h[1];

		// The right chain repeats the same register rotation with its own step functions, word
		// orders and shifts.
		h = stepXorNotOrA(h5, h6, h7, h8, h9, x[5], 8);
		h5 = h[0];
		h7 = h[1];
		h = stepXorNotOrA(h9, h5, h6, h7, h8, x[14], 9);
		h9 = h[0];
		h6 = h[1];
		h = stepXorNotOrA(h8, h9, h5, h6, h7, x[7], 9);
		h8 = h[0];
		h5 = h[1];
		h = stepXorNotOrA(h7, h8, h9, h5, h6, x[0], 11);
		h7 = h[0];
		h9 = h[1];
		h = stepXorNotOrA(h6, h7, h8, h9, h5, x[9], 13);
		h6 = h[0];
		h8 = h[1];
		h = stepXorNotOrA(h5, h6, h7, h8, h9, x[2], 15);
		h5 = h[0];
		h7 = h[1];
		h = stepXorNotOrA(h9, h5, h6, h7, h8, x[11], 15);
		h9 = h[0];
		h6 = h[1];
		h = stepXorNotOrA(h8, h9, h5, h6, h7, x[4], 5);
		h8 = h[0];
		h5 = h[1];
		h = stepXorNotOrA(h7, h8, h9, h5, h6, x[13], 7);
		h7 = h[0];
		h9 = h[1];
		h = stepXorNotOrA(h6, h7, h8, h9, h5, x[6], 7);
		h6 = h[0];
		h8 = h[1];
		h = stepXorNotOrA(h5, h6, h7, h8, h9, x[15], 8);
		h5 = h[0];
		h7 = h[1];
		h = stepXorNotOrA(h9, h5, h6, h7, h8, x[8], 11);
		h9 = h[0];
		h6 = h[1];
		h = stepXorNotOrA(h8, h9, h5, h6, h7, x[1], 14);
		h8 = h[0];
		h5 = h[1];
		h = stepXorNotOrA(h7, h8, h9, h5, h6, x[10], 14);
		h7 = h[0];
		h9 = h[1];
		h = stepXorNotOrA(h6, h7, h8, h9, h5, x[3], 12);
		h6 = h[0];
		h8 = h[1];
		h = stepXorNotOrA(h5, h6, h7, h8, h9, x[12], 6);
		h5 = h[0];
		h7 = h[1];

		h = stepSelectA(h9, h5, h6, h7, h8, x[6], 9);
		h9 = h[0];
		h6 = h[1];
		h = stepSelectA(h8, h9, h5, h6, h7, x[11], 13);
		h8 = h[0];
		h5 = h[1];
		h = stepSelectA(h7, h8, h9, h5, h6, x[3], 15);
		h7 = h[0];
		h9 = h[1];
		h = stepSelectA(h6, h7, h8, h9, h5, x[7], 7);
		h6 = h[0];
		h8 = h[1];
		h = stepSelectA(h5, h6, h7, h8, h9, x[0], 12);
		h5 = h[0];
		h7 = h[1];
		h = stepSelectA(h9, h5, h6, h7, h8, x[13], 8);
		h9 = h[0];
		h6 = h[1];
		h = stepSelectA(h8, h9, h5, h6, h7, x[5], 9);
		h8 = h[0];
		h5 = h[1];
		h = stepSelectA(h7, h8, h9, h5, h6, x[10], 11);
		h7 = h[0];
		h9 = h[1];
		h = stepSelectA(h6, h7, h8, h9, h5, x[14], 7);
		h6 = h[0];
		h8 = h[1];
		h = stepSelectA(h5, h6, h7, h8, h9, x[15], 7);
		h5 = h[0];
		h7 = h[1];
		h = stepSelectA(h9, h5, h6, h7, h8, x[8], 12);
		h9 = h[0];
		h6 = h[1];
		h = stepSelectA(h8, h9, h5, h6, h7, x[12], 7);
		h8 = h[0];
		h5 = h[1];
		h = stepSelectA(h7, h8, h9, h5, h6, x[4], 6);
		h7 = h[0];
		h9 = h[1];
		h = stepSelectA(h6, h7, h8, h9, h5, x[9], 15);
		h6 = h[0];
		h8 = h[1];
		h = stepSelectA(h5, h6, h7, h8, h9, x[1], 13);
		h5 = h[0];
		h7 = h[1];
		h = stepSelectA(h9, h5, h6, h7, h8, x[2], 11);
		h9 = h[0];
		h6 = h[1];

		h = stepOrNotXorB(h8, h9, h5, h6, h7, x[15], 9);
		h8 = h[0];
		h5 = h[1];
		h = stepOrNotXorB(h7, h8, h9, h5, h6, x[5], 7);
		h7 = h[0];
		h9 = h[1];
		h = stepOrNotXorB(h6, h7, h8, h9, h5, x[1], 15);
		h6 = h[0];
		h8 = h[1];
		h = stepOrNotXorB(h5, h6, h7, h8, h9, x[3], 11);
		h5 = h[0];
		h7 = h[1];
		h = stepOrNotXorB(h9, h5, h6, h7, h8, x[7], 8);
		h9 = h[0];
		h6 = h[1];
		h = stepOrNotXorB(h8, h9, h5, h6, h7, x[14], 6);
		h8 = h[0];
		h5 = h[1];
		h = stepOrNotXorB(h7, h8, h9, h5, h6, x[6], 6);
		h7 = h[0];
		h9 = h[1];
		h = stepOrNotXorB(h6, h7, h8, h9, h5, x[9], 14);
		h6 = h[0];
		h8 = h[1];
		h = stepOrNotXorB(h5, h6, h7, h8, h9, x[11], 12);
		h5 = h[0];
		h7 = h[1];
		h = stepOrNotXorB(h9, h5, h6, h7, h8, x[8], 13);
		h9 = h[0];
		h6 = h[1];
		h = stepOrNotXorB(h8, h9, h5, h6, h7, x[12], 5);
		h8 = h[0];
		h5 = h[1];
		h = stepOrNotXorB(h7, h8, h9, h5, h6, x[2], 14);
		h7 = h[0];
		h9 = h[1];
		h = stepOrNotXorB(h6, h7, h8, h9, h5, x[10], 13);
		h6 = h[0];
		h8 = h[1];
		h = stepOrNotXorB(h5, h6, h7, h8, h9, x[0], 13);
		h5 = h[0];
		h7 = h[1];
		h = stepOrNotXorB(h9, h5, h6, h7, h8, x[4], 7);
		h9 = h[0];
		h6 = h[1];
		h = stepOrNotXorB(h8, h9, h5, h6, h7, x[13], 5);
		h8 = h[0];
		h5 = h[1];

		h = stepSelectC(h7, h8, h9, h5, h6, x[8], 15);
		h7 = h[0];
		h9 = h[1];
		h = stepSelectC(h6, h7, h8, h9, h5, x[6], 5);
		h6 = h[0];
		h8 = h[1];
		h = stepSelectC(h5, h6, h7, h8, h9, x[4], 8);
		h5 = h[0];
		h7 = h[1];
		h = stepSelectC(h9, h5, h6, h7, h8, x[1], 11);
		h9 = h[0];
		h6 = h[1];
		h = stepSelectC(h8, h9, h5, h6, h7, x[3], 14);
		h8 = h[0];
		h5 = h[1];
		h = stepSelectC(h7, h8, h9, h5, h6, x[11], 14);
		h7 = h[0];
		h9 = h[1];
		h = stepSelectC(h6, h7, h8, h9, h5, x[15], 6);
		h6 = h[0];
		h8 = h[1];
		h = stepSelectC(h5, h6, h7, h8, h9, x[0], 14);
		h5 = h[0];
		h7 = h[1];
		h = stepSelectC(h9, h5, h6, h7, h8, x[5], 6);
		h9 = h[0];
		h6 = h[1];
		h = stepSelectC(h8, h9, h5, h6, h7, x[12], 9);
		h8 = h[0];
		h5 = h[1];
		h = stepSelectC(h7, h8, h9, h5, h6, x[2], 12);
		h7 = h[0];
		h9 = h[1];
		h = stepSelectC(h6, h7, h8, h9, h5, x[13], 9);
		h6 = h[0];
		h8 = h[1];
		h = stepSelectC(h5, h6, h7, h8, h9, x[9], 12);
		h5 = h[0];
		h7 = h[1];
		h = stepSelectC(h9, h5, h6, h7, h8, x[7], 5);
		h9 = h[0];
		h6 = h[1];
		h = stepSelectC(h8, h9, h5, h6, h7, x[10], 15);
		h8 = h[0];
		h5 = h[1];
		h = stepSelectC(h7, h8, h9, h5, h6, x[14], 8);
		h7 = h[0];
		h9 = h[1];

		h = stepXor3(h6, h7, h8, h9, h5, x[12], 8);
		h6 = h[0];
		h8 = h[1];
		h = stepXor3(h5, h6, h7, h8, h9, x[15], 5);
		h5 = h[0];
		h7 = h[1];
		h = stepXor3(h9, h5, h6, h7, h8, x[10], 12);
		h9 = h[0];
		h6 = h[1];
		h = stepXor3(h8, h9, h5, h6, h7, x[4], 9);
		h8 = h[0];
		h5 = h[1];
		h = stepXor3(h7, h8, h9, h5, h6, x[1], 12);
		h7 = h[0];
		h9 = h[1];
		h = stepXor3(h6, h7, h8, h9, h5, x[5], 5);
		h6 = h[0];
		h8 = h[1];
		h = stepXor3(h5, h6, h7, h8, h9, x[8], 14);
		h5 = h[0];
		h7 = h[1];
		h = stepXor3(h9, h5, h6, h7, h8, x[7], 6);
		h9 = h[0];
		h6 = h[1];
		h = stepXor3(h8, h9, h5, h6, h7, x[6], 8);
		h8 = h[0];
		h5 = h[1];
		h = stepXor3(h7, h8, h9, h5, h6, x[2], 13);
		h7 = h[0];
		h9 = h[1];
		h = stepXor3(h6, h7, h8, h9, h5, x[13], 6);
		h6 = h[0];
		h8 = h[1];
		h = stepXor3(h5, h6, h7, h8, h9, x[14], 5);
		h5 = h[0];
		h7 = h[1];
		h = stepXor3(h9, h5, h6, h7, h8, x[0], 15);
		h9 = h[0];
		h6 = h[1];
		h = stepXor3(h8, h9, h5, h6, h7, x[3], 13);
		h8 = h[0];
		h5 = h[1];
		h = stepXor3(h7, h8, h9, h5, h6, x[9], 11);
		h7 = h[0];
		h9 = h[1];
		h = stepXor3(h6, h7, h8, h9, h5, x[11], 11);
		h6 = h[0];
		h8 = h[1];

		// The two chains merge crosswise: each new state word is the next old state word plus one
		// register from each chain.
		var t = state[1] + h2 + h8;
		state[1] = state[2] + h3 + h9;
		state[2] = state[3] + h4 + h5;
		state[3] = state[4] + h0 + h6;
		state[4] = state[0] + h1 + h7;
		state[0] = t;
	}

	/**
	 * Logic to finish hashing and prepare data
	 * @return data hash
	 */
	@Override
	public byte[] finalDigest() {
		/* pack the buffered bytes into little-endian words */
		var X = new int[16];

		{
			var i = 0;

			// Only the byteCount & 63 buffered bytes are packed little-endian into zeroed words;
			// bytes of block past that count are not read.
			while (i < ((int) this.byteCount & 63)) {
				X[i >> 2] ^= (((int) this.block[i] & 0xff) << ((i & 0x03) * 8));

				++i;
			}
		}

		/* append the '1' bit */
		X[((int) (this.byteCount >>> 2)) & 15] ^= (1 << ((((int) this.byteCount & 0x03)) * 8 + 7));

		// The marker byte 0x80 was just placed at byte byteCount & 63, e.g. 5 gives word 1 shifted
		// by 15. Past byte 55 the 8 length bytes at 56..63 no longer fit, so this block is
		// compressed and a zeroed one starts.
		if ((((int) this.byteCount) & 63) > 55) {
			this.processBlock(X);

			X = new int[16];
		}

		// The bit length is the byte count times 8 split across two words: byteCount 0x20000000
		// gives X[14] = 0 and X[15] = 1, i.e. 2^32 bits.
		X[14] = ((int) this.byteCount) << 3;
		X[15] = (this.byteCountHigh << 3) | (((int) this.byteCount) >>> 29);

		this.processBlock(X);

		// The output buffer holds 20 bytes, room for the five state words.
		this.buffer = new byte[this.count / 8];

		// Words go out in state order, each least significant byte first.
		Hash160Digest.writeIntLE(this.state[0], this.buffer, 0);
		Hash160Digest.writeIntLE(this.state[1], this.buffer, 4);
		Hash160Digest.writeIntLE(this.state[2], this.buffer, 8);
		Hash160Digest.writeIntLE(this.state[3], this.buffer, 12);
		Hash160Digest.writeIntLE(this.state[4], this.buffer, 16);

		return this.buffer;
	}

	/**
	 * Write int into bytes
	 * @param val int to write
	 * @param des destination
	 * @param offset data offset
	 */
	public static void writeIntLE (int val, byte[] des, int offset) {
		// Stores the four bytes of val at offset..offset+3 with the least significant byte first,
		// so 0x01020304 becomes 04 03 02 01; the caller must leave four bytes of room.
		des [offset + 3] = (byte) ((val >>> 24) & 0xff);
		des [offset + 2] = (byte) ((val >>> 16) & 0xff);
		des [offset + 1] = (byte) ((val >>> 8) & 0xff);
		des [offset] = (byte) (val & 0xff);
	}
}
