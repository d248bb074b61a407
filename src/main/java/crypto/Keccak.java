/*
 * Computes a Keccak sponge hash over a 5×5 array of 64-bit lanes. update2 gathers input into
 * rate-sized blocks in buffer4, absorb XORs each full block into the state and runs the 24-round
 * permutation, and finalDigest pads the leftover bytes, absorbs them and squeezes out count bits.
 * The defaults give a 64-byte digest with a 72-byte rate. reset clears the state and buffer but
 * keeps rate, output size and padding type.
 */
package crypto;

public class Keccak extends StreamDigest {

	public final static long[] roundConstants = {0x0000000000000001L, 0x0000000000008082L, 0x800000000000808aL, 0x8000000080008000L, 0x000000000000808bL, 0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L, 0x000000000000008aL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000aL, 0x000000008000808bL, 0x800000000000008bL, 0x8000000000008089L, 0x8000000000008003L, 0x8000000000008002L, 0x8000000000000080L, 0x000000000000800aL, 0x800000008000000aL, 0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L};
	public final static long[][] rotationOffsets = {{0, 36, 3, 41, 18}, {1, 44, 10, 45, 2}, {62, 6, 43, 15, 61}, {28, 55, 25, 21, 56}, {27, 20, 39, 8, 14}};

	/**
	 * Lanes are indexed [x][y]; lane number x + 5y fixes the order for both loading input and
	 * reading output.
	 */
	public long[][] state = null;
	public byte[] buffer4 = null;
	public int bufferLength = 0;
	/**
	 * 72 is the 200-byte state minus twice the 64-byte output; update2 always leaves bufferLength
	 * below this value.
	 */
	public int rateBytes;

	/**
	 * 1 writes 0x01 as the first padding byte, 2 writes 0x06; setPaddingType rejects any other
	 * value.
	 */
	public int paddingType;

	@Override
	public Object clone() throws CloneNotSupportedException 
	{
		Keccak v_clone = new Keccak();
		this.copyInto(v_clone);
		return v_clone;
	}

	public Keccak()
	{
		super();
		this.count = 512;
		this.rateBytes = 72;
		this.paddingType = 1;
		this.reset();
	}

	public void setPaddingType(int paramInt)
	{
		if(paramInt != 1 && paramInt != 2) {
			throw new ValidationException(TextLiteralsB.slice(0, 16, 121));
		}
		this.paddingType = paramInt;
	}

	/**
	 * Writes into obj's existing arrays, so obj must already have been reset, as its constructor
	 * does; the inherited output buffer is not copied.
	 */
	public void copyInto(Keccak obj)
	{
		for(int i = 0; i < 5; i++) {
			for(int j = 0; j < 5; j++) {
				obj.state[i][j] = this.state[i][j];
			}
		}
		System.arraycopy(this.buffer4, 0, obj.buffer4, 0, this.buffer4.length);
		obj.bufferLength = this.bufferLength;
		obj.rateBytes = this.rateBytes;
		obj.count = this.count;
		obj.paddingType = this.paddingType;
	}

	@Override
	public void reset()
	{
		this.bufferLength = 0;
		this.state = new long[5][];
		for (int i = 0; i < this.state.length; i++) 
		{
			this.state[i] =  new long[5];
		}

		this.buffer4 = new byte[144];
	}

	public void absorb(byte[] src, int size)
	{
		long[][] b = null;
		int r;

		// update2 and finalDigest pass only multiples of rateBytes.
		if (size % rateBytes != 0) {
			throw new ValidationException(TextLiteralsB.slice(20, 64, 75));
		}

		int phase = size / rateBytes;
		// With the 72-byte rate this is 9 lanes: all of row y = 0 plus x = 0..3 of row y = 1.
		int msgfill = rateBytes / 8;
		for (int phaseNum = 0; phaseNum < phase; phaseNum++) {
			for (int y = 0; y < 5; y++) {
				for (int x = 0; x < 5; x++) {
					if (x + y * 5 < msgfill) {
						// Each lane is read little-endian from byte phaseNum * rateBytes + lane *
						// 8; lane 1 of the first block takes bytes 8..15, byte 8 being lowest.
						this.state[x][y] = this.state[x][y] ^ ((((long) src[(phaseNum * msgfill + x + y * 5) * 8 + 7] & 0xff) << 56) | (((long) src[(phaseNum * msgfill + x + y * 5) * 8 + 6] & 0xff) << 48) | (((long) src[(phaseNum * msgfill + x + y * 5) * 8 + 5] & 0xff) << 40) | (((long) src[(phaseNum * msgfill + x + y * 5) * 8 + 4] & 0xff) << 32) | (((long) src[(phaseNum * msgfill + x + y * 5) * 8 + 3] & 0xff) << 24) | (((long) src[(phaseNum * msgfill + x + y * 5) * 8 + 2] & 0xff) << 16) | (((long) src[(phaseNum * msgfill + x + y * 5) * 8 + 1] & 0xff) << 8) | (((long) src[(phaseNum * msgfill + x + y * 5) * 8 + 0] & 0xff)));
					}
				}
			}

			// a aliases state, so the rounds change the state in place.
			long[][] a = this.state;

			for (r = 0; r < 24; r++) {
				long roundConstant = roundConstants[r];
				long[] c1 = new long[5];
				long[] d = new long[5];
				// b is rebuilt every round because ρ/π writes it and χ reads it while a is
				// overwritten.
				b = new long[5][];
				for (int i1 = 0; i1 < b.length; i1++) 
				{
					b[i1] =  new long[5];
				}

				// θ
				for (int x = 0; x < 5; x++) {
					c1[x] = a[x][0] ^ a[x][1] ^ a[x][2] ^ a[x][3] ^ a[x][4];
				}

				for (int x = 0; x < 5; x++) {
					d[x] = c1[(x + 5 - 1) % 5] ^ ((c1[(x + 1) % 5] << 1) | (c1[(x + 1) % 5] >>> 63));
				}

				for (int x = 0; x < 5; x++) {
					for (int y = 0; y < 5; y++) {
						a[x][y] = a[x][y] ^ d[x];
					}
				}

				// ρ and π

				for (int x = 0; x < 5; x++) {
					// For offset 0, Java takes the shift distance 64 mod 64, so the lane is left
					// unrotated rather than zeroed.
					for (int y = 0; y < 5; y++)
						b[y][floorMod(x * 2 + y * 3, 5)] = ((a[x][y] << rotationOffsets[x][y]) | (a[x][y] >>> (64 - rotationOffsets[x][y])));
				}

				// χ

				for (int x = 0; x < 5; x++) {
					for (int y = 0; y < 5; y++) {
						// Reading only from b lets each a[x][y] be overwritten without disturbing
						// neighbours read later in the loop.
						a[x][y] = b[x][y] ^ ((~b[(x + 1) % 5][y]) & b[(x + 2) % 5][y]);
					}
				}

				// ι
				a[0][0] = a[0][0] ^ roundConstant;
			}
		}
	}

	@Override
	public void update2(byte[] data, int start, int length)
	{
		if (data == null) throw new CodecArgumentException(TextLiteralsB.slice(16, 4, 39));
		// Strict comparison: input that exactly fills the buffer goes to the else branch and is
		// absorbed at once.
		if (length < rateBytes - bufferLength) {
			System.arraycopy(data, start, buffer4, bufferLength, length);
			bufferLength += length;
			return;
		}
		else {
			int offset = 0;
			if (bufferLength > 0) {
				offset = rateBytes - bufferLength;
				System.arraycopy(data, start, buffer4, bufferLength, offset);
				absorb(buffer4, rateBytes);
			}
			// Example with rate 72, bufferLength 50, length 100: 22 bytes complete and absorb the
			// buffer, 78 remain, one 72-byte block is absorbed from data[start + 22], and
			// data[start + 94..99] become the new 6 buffered bytes.
			length = length - offset;
			if (length >= rateBytes) {
				int newLength = length - (length % rateBytes);
				// Whole blocks are copied out so absorb can index from 0.
				byte[] newData = new byte[newLength];
				System.arraycopy(data, start + offset, newData, 0, newLength);
				absorb(newData, newLength);
			}
			bufferLength = length % rateBytes;
			if (bufferLength > 0) {
				System.arraycopy(data, start + offset + length - bufferLength, buffer4, 0, bufferLength);
			}
		}
	}

	/**
	 * Returns a value in [0, |y|); floorMod(-7, 5) gives -7 % 5 = -2, plus 5 = 3. y = 0 throws
	 * ArithmeticException from %.
	 */
	public static int floorMod(int x, int y) {
		if(y < 0) return floorMod(-x, -y);
		int r = x % y;
		if (r < 0) {
			r += y;
		}
		return r;
	}

	// Pads and absorbs the last block, then reads count bits out of the state.
	@Override
	public byte[] finalDigest()
	{
		// Add padding
		int padSize = this.bufferLength + this.rateBytes - (this.bufferLength % this.rateBytes);
		// Since bufferLength is always below rateBytes, padSize equals rateBytes (30 + 72 - 30 =
		// 72), and exactly one block is absorbed.
		byte[] padded = new byte[padSize];
		System.arraycopy(this.buffer4, 0, padded, 0, bufferLength);
		// When only one byte is free, both padding bits share it (0x81, or 0x86 for type 2).
		if (bufferLength % rateBytes > rateBytes - 2) {
			padded[bufferLength] = (byte) (this.paddingType == 2 ? 0x86 : 0x81);
		}
		else {
			if(this.paddingType == 2)
				padded[bufferLength] = (byte) 0x06;
			else
				padded[bufferLength] = (byte) 0x01;
			// The bytes between the first padding byte and this final 0x80 stay zero.
			padded[padded.length - 1] = (byte) 0x80;
		}
		absorb(padded, rateBytes);

		// Save hash to buffer
		this.buffer = new byte[this.count / 8];
		// count / 8 bytes are taken in lane order x + 5y, low byte first; 512 bits gives 64 bytes,
		// the first 8 lanes.
		int bufferPos = 0;
		for (int y = 0; y < 5; y++) {
			for (int x = 0; x < 5; x++) {
				if (y * 5 + x < rateBytes / 8) {
					long cur = this.state[x][y];
					for (int i = 0; i < 8; i++) {
						if (bufferPos >= count / 8)
							break;
						this.buffer[bufferPos] = (byte) cur; // truncating higher orders
						bufferPos++;
						// The arithmetic shift fills with sign bits, but only 8 bytes are taken
						// per lane, so none reach the output.
						cur = cur >> 8;
					}
				}
			}
		}
		// The state is not reset here, so call reset before hashing another message; the returned
		// array is replaced on each call.
		return this.buffer;

	}
}
