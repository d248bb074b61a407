/*
 * Derives a tagLength-byte key from a range of plain, the password field and the cost fields by
 * filling a matrix of 1024-byte blocks and hashing its final column. deriveKey hashes every
 * parameter into a seed, then expands that seed into the first two columns of each thread with
 * resizeHash and squeezeHash. It then makes passes over four slices of columns, where each new
 * block is compressBlock of the previous block and a pseudo-randomly chosen reference block.
 * compressBlock is built from blockMix, mixGroup and rotateRight over little-endian words. The
 * public fields must be set before deriveKey, which reuses one looked-up Digest, resetting it for
 * every step.
 */
package crypto;

public class KeyDeriver {
	/**
	 * 0 takes reference indices from the previous block from the start; 2 switches to that at the
	 * third slice of the first pass and keeps it; any other value always uses address blocks.
	 */
	public int variant = 0;
	public int passes = 0;
	/**
	 * Block count, rounded down to a multiple of 4*parallelism: memoryCost 33 with parallelism 2
	 * gives 4 segments, 16 columns and 32 blocks.
	 */
	public int memoryCost = 0;
	public int parallelism = 0;
	public int tagLength = 80;
	/**
	 * Must be non-null before deriveKey, which reads password.length directly.
	 */
	public byte password[] = null;

	public byte[] deriveKey(byte[] plain, int offset, int length) throws TlsException {
		Digest hasher = (Digest) SslUtil.lookupCipher(TripleFormatter.formatTripleNinth(22, 7, 126));
		// Each integer goes in as 4 little-endian bytes in a fixed order; reordering or adding a
		// field changes every derived key.
		hasher.update2(toLittleEndian(parallelism),0,4);
		hasher.update2(toLittleEndian(tagLength),0,4);
		hasher.update2(toLittleEndian(memoryCost),0,4);
		hasher.update2(toLittleEndian(passes),0,4);
		hasher.update2(toLittleEndian(19),0,4);
		hasher.update2(toLittleEndian(variant),0,4);
		hasher.update2(toLittleEndian(length),0,4);
		// Only plain[offset..offset+length) is absorbed, preceded by its length.
		hasher.update2(plain,offset,length);
		hasher.update2(toLittleEndian(password.length),0,4);
		hasher.process(password,0,password.length,null,0); 
		hasher.update2(toLittleEndian(0),0,4);
		hasher.finish(toLittleEndian(0),0,4);
		// Only the first 64 bytes of this buffer are fed into the block hashes below.
		byte[] seed = hasher.buffer;
		// parallelism 0 throws ArithmeticException here.
		int segments = memoryCost / (parallelism * 4);
		int threads = parallelism;
		int columns = segments * 4;
		int blocks = (threads * columns);
		// Block for column c and thread t starts at (c*threads+t)*1024; pass 0 relies on the fresh
		// zeros because compressBlock XORs into its target.
		byte[] buf = new byte[1024*blocks];
		for(int i=0;i<parallelism;i++) {
			// Column 0 of thread i is the seed, word 0 and i hashed and stretched to 1024 bytes.
			hasher=resizeHash(hasher,1024);
			hasher.process(seed,0,64,null,0); // process input hash
			hasher.update2(toLittleEndian(0),0,4);
			hasher.finish(toLittleEndian(i),0,4);
			squeezeHash(hasher, 1024, buf, i*1024);		
		}
		for(int i=0;i<parallelism;i++) {
			// Column 1 uses word 1 and is stored after all threads' column-0 blocks.
			hasher=resizeHash(hasher,1024);
			hasher.process(seed,0,64,null,0);
			hasher.update2(toLittleEndian(1),0,4);
			hasher.finish(toLittleEndian(i),0,4);
			squeezeHash(hasher, 1024, buf, (threads + i)*1024);	
		}
		byte zero1024[] = new byte[1024];
		byte zero1024tmp[];
		boolean data_independent = (variant == 0);
		// trailing starts at 2 so the first slice of the first pass skips the two seeded columns;
		// it drops to 0 after that slice.
		for(int pass = 0,trailing = 2;pass<passes;pass++) {
			for(int stride = 0;stride<4;stride++) {
				if(pass == 0 && stride == 2 && variant == 2) {
					data_independent = true;
				}
				for(int thread = 0;thread<threads;thread++ ) {
					for(int trailing_seed = trailing;trailing_seed<segments;trailing_seed++) {
						int absolute = stride * segments + trailing_seed;
						int offset_prev = 0;
						// Column 0 wraps to the last column; this only occurs after pass 0, since
						// pass 0 starts at column 2.
						if(absolute == 0) {
							offset_prev = columns - 1;
						}else {
							offset_prev = absolute-1;
						}
						int a = 0;
						int b = 0;
						if(data_independent) {
							// pseudo-random values taken from the previous block
							a = readInt(buf, (offset_prev*threads + thread)*1024); 
							b = readInt(buf, (offset_prev*threads + thread)*1024 + 4); 	
						}else {
							// One address block holds 128 pairs of 32-bit values, so it is rebuilt
							// at the slice's first processed column and every 128 columns;
							// trailing_seed 130 uses counter 2 and index 2.
							if(trailing_seed == trailing || trailing_seed  % 128 == 0) {
								zero1024 = new byte[1024];
								// input block for the next address block
								writeLong(zero1024,0,pass);
								writeLong(zero1024,8,thread);
								writeLong(zero1024,16,stride);
								writeLong(zero1024,24,blocks);
								writeLong(zero1024,32,passes);
								writeLong(zero1024,40,variant);
								writeLong(zero1024,48,1+(trailing_seed/128));
								zero1024tmp = new byte[1024];
								// Each compression writes into a freshly zeroed array, so the
								// XOR-into output holds only the compression result.
								compressBlock(zero1024tmp,0,zero1024tmp,0,zero1024,0);
								zero1024 = new byte[1024];
								compressBlock(zero1024,0,zero1024,0,zero1024tmp,0);
							}
							int index = (trailing_seed % 128);
							// pseudo-random values taken from the address block
							a = readInt(zero1024,index*8); 
							b = readInt(zero1024,index*8+4); 	
						}
						int target_threat = 0;
						// The first slice of the first pass references only its own thread;
						// masking b to unsigned keeps the remainder non-negative, e.g. b = -1
						// gives 4294967295 % 4 = 3.
						if(pass != 0 || stride != 0) {
							target_threat = (int)((b & 0xffffffffL) % threads);
						}else {
							target_threat = thread;
						}
						int target_offset = 0;
						// After pass 0 the reference window starts at the next slice and wraps
						// round.
						if(pass != 0) {
							target_offset = ((stride+1) % 4) * segments;
						}
						// Window size: the same thread may use every block before the previous
						// one; another thread only its completed slices, minus one at a slice's
						// first column.
						int j_seed = stride * segments;
						if(target_threat == thread) {
							j_seed = offset_prev;
						}else if(trailing_seed == 0) {
							j_seed = (j_seed + columns - 1) % columns;
						}
						int current_position = j_seed + columns - target_offset;
						current_position = current_position % columns;
						// The square is taken as unsigned; if it overflows the long, the cast and
						// mask at 293-294 strip the sign extension, so a = 0xffffffff gives y =
						// 0xfffffffe.
						long j1 = (long)a & 0xffffffffL;
						long x = j1 * j1;
						x = x >> 32;
						long y = (int)x;
						y = y & 0xffffffffL;
						y = y * (current_position & 0xffffffffL);
						int z = (int)(y >> 32);
						// The squared mapping favours recent blocks: a = 0 picks target_offset +
						// window - 1, a = 0xffffffff gives z = window - 1 and picks target_offset
						// itself.
						int target_seed = (current_position - 1 - z + target_offset) % columns;
						int v = ((absolute * threads + thread) * 1024);
						int u = ((offset_prev * threads + thread) * 1024);
						int w = ((target_seed * threads + target_threat) * 1024);
						// v is the new block, u the previous and w the reference; the output is
						// XORed into v, so later passes fold in the old block at v.
						compressBlock(buf,v,buf,u,buf,w);
					}
				}
				trailing = 0;
			}
		}
		byte output[] = new byte[1024];
		// Starts from thread 0's block in the last column.
		System.arraycopy(buf, (threads*(columns-1)*1024), output,0,1024);
		for(int thread=1;thread<parallelism;thread++) {
			int shift = (threads * (columns - 1) + thread)*1024;
			// XORs each other thread's last-column block in, 16 bytes per inner run, across all
			// 1024 bytes.
			for(int i=0,r=1024,j=0;r>=16;r-=16) {
				for(int k=0;k<16;k++,j++,i++) {
					output[j] = (byte)((int)output[j] ^ (int)buf[i + shift]);
				}
			}
		}
		byte out[] = new byte[tagLength];
		// With tagLength 80 the squeeze yields 32 bytes and then a 48-byte digest.
		Digest finalHasher = resizeHash(hasher, tagLength);
		finalHasher.finish(output,0,1024);
		squeezeHash(finalHasher,tagLength,out,0);
		return out;
	}
	
	/**
	 * Little-endian: bytes[offset] is the lowest byte.
	 */
	public final long readLong(byte[] bytes, int offset) {
    	return ((long)(bytes[offset	] & 0xff)) |
    	       ((long)(bytes[offset+1] & 0xff) << 8) |
    	       ((long)(bytes[offset+2] & 0xff) << 16) |
    	       ((long)(bytes[offset+3] & 0xff) << 24) |
    	       ((long)(bytes[offset+4] & 0xff) << 32) |
    	       ((long)(bytes[offset+5] & 0xff) << 40) |
    	       ((long)(bytes[offset+6] & 0xff) << 48) |
    	       ((long)(bytes[offset+7] & 0xff) << 56);
	}
	
	/**
	 * Little-endian 32-bit read; the result may be negative, so callers mask with 0xffffffffL when
	 * they need it unsigned.
	 */
	public final int readInt(byte[] bytes, int offset) {
    	return ((int)(bytes[offset	] & 0xff)) |
    	       ((int)(bytes[offset+1] & 0xff) << 8) |
    	       ((int)(bytes[offset+2] & 0xff) << 16) |
    	       ((int)(bytes[offset+3] & 0xff) << 24);
	}
	
	/**
	 * Little-endian write of all 8 bytes, lowest first.
	 */
	public final void writeLong(byte[] bytes, int offset, long longValue) {
		bytes[offset+0] = (byte) (longValue >>  0);
		bytes[offset+1] = (byte) (longValue >>  8);
		bytes[offset+2] = (byte) (longValue >> 16);
		bytes[offset+3] = (byte) (longValue >> 24);
		bytes[offset+4] = (byte) (longValue >> 32);
		bytes[offset+5] = (byte) (longValue >> 40);
		bytes[offset+6] = (byte) (longValue >> 48);
		bytes[offset+7] = (byte) (longValue >> 56);
	}
	
	// resets the hash to an output length of at most 64 bytes and absorbs the requested length
	public final Digest resizeHash(Digest hasher, int outputSize) throws TlsException {
		hasher.reset();
		int size_truncated = outputSize;
		// The digest length is capped at 64, but the full value is still absorbed: 1024 sets
		// length 64 and absorbs 00 04 00 00.
		if(size_truncated > 64) {
			size_truncated = 64;
		}
		if(hasher.outputLength != size_truncated) {
			hasher.outputLength = size_truncated;
			hasher.reset();
		}
		hasher.update2(toLittleEndian(outputSize), 0, 4);
		return hasher;
	}
	
	// writes outputSize bytes, chaining 32-byte pieces while more than 64 bytes remain
	public final Digest squeezeHash(Digest hasher, int outputSize, byte[] out, int offset) throws TlsException {
		// outputSize 1024 runs 30 rounds of 32 bytes (960) and then copies a final 64; 80 runs one
		// round and then copies 48.
		int size = outputSize;
		while(size > 64) {
			byte b[] = SslUtil.getDigestBytes(hasher);
			System.arraycopy(b, 0, out, offset, 32);
			offset+=32;
			size -= 32;
			hasher.reset();
			int block_size = 64;
			if(size <= 64) {
				block_size = size;
			}
			if(hasher.outputLength != block_size) {
				hasher.outputLength = block_size;
				hasher.reset();
			}
			// Each round hashes the full 64-byte previous digest, not just the 32 bytes kept.
			hasher.finish(b,0,64);
		}
		System.arraycopy(SslUtil.getDigestBytes(hasher), 0, out, offset, size);
		return hasher;
	}

    public final void mixGroup(long[] v, int a, int b, int c, int d) {
        // Adds twice the product of the low 32-bit halves; all sums wrap modulo 2^64, so a = b = 1
        // gives 1 + 1 + 2 = 4.
        v[a] = v[a] + v[b] + (2 * (v[a] & 0xffffffffL) * (v[b] & 0xffffffffL));
        v[d] = rotateRight(v[d] ^ v[a], 32);
        v[c] = v[c] + v[d] + (2 * (v[c] & 0xffffffffL) * (v[d] & 0xffffffffL));
        v[b] = rotateRight(v[b] ^ v[c], 24);
        v[a] = v[a] + v[b] + (2 * (v[a] & 0xffffffffL) * (v[b] & 0xffffffffL));
        v[d] = rotateRight(v[d] ^ v[a], 16);
        v[c] = v[c] + v[d] + (2 * (v[c] & 0xffffffffL) * (v[d] & 0xffffffffL));
        v[b] = rotateRight(v[b] ^ v[c], 63);
    }
	
    /**
     * Copies 8 pairs of longs from c into b at the given strides, then mixes those 16 words in
     * place.
     */
    public final void blockMix(long[] b, int bi, int bi_stride, long[] c, int ci, int ci_stride) { 
        int targetIndex = 0;  
        for (int i = 0; i <8; i++) {
            targetIndex = i * bi_stride + bi;
            int sourceIndex = i * ci_stride + ci;
            b[targetIndex] = c[sourceIndex];
            b[targetIndex + 1] = c[sourceIndex + 1];
        }
        // The 16 words form a 4x4 grid; the first four groups take its columns and the last four
        // its diagonals.
        mixGroup(b, bi + (bi_stride * 0) + 0, bi + (bi_stride * 2) + 0, bi + (bi_stride * 4) + 0, bi + (bi_stride * 6) + 0);
        mixGroup(b, bi + (bi_stride * 0) + 1, bi + (bi_stride * 2) + 1, bi + (bi_stride * 4) + 1, bi + (bi_stride * 6) + 1);
        mixGroup(b, bi + (bi_stride * 1) + 0, bi + (bi_stride * 3) + 0, bi + (bi_stride * 5) + 0, bi + (bi_stride * 7) + 0);
        mixGroup(b, bi + (bi_stride * 1) + 1, bi + (bi_stride * 3) + 1, bi + (bi_stride * 5) + 1, bi + (bi_stride * 7) + 1);
        mixGroup(b, bi + (bi_stride * 0) + 0, bi + (bi_stride * 2) + 1, bi + (bi_stride * 5) + 0, bi + (bi_stride * 7) + 1);
        mixGroup(b, bi + (bi_stride * 0) + 1, bi + (bi_stride * 3) + 0, bi + (bi_stride * 5) + 1, bi + (bi_stride * 6) + 0);
        mixGroup(b, bi + (bi_stride * 1) + 0, bi + (bi_stride * 3) + 1, bi + (bi_stride * 4) + 0, bi + (bi_stride * 6) + 1);
        mixGroup(b, bi + (bi_stride * 1) + 1, bi + (bi_stride * 2) + 0, bi + (bi_stride * 4) + 1, bi + (bi_stride * 7) + 0);
    }
	
    public final void compressBlock(byte[] out, int offset, byte[] x, int x_offset, byte[] y, int y_offset) {
        long[] R = new long[128];
        long[] Z = new long[128];
        long[] Q = new long[128];
        // R is filled before anything is written, so out may share an array with x or y, as
        // deriveKey does.
        for (int i = 0; i < 128; i++) {
            int ii = i * 8;
            long A = readLong(x, x_offset + ii);
            long B = readLong(y, y_offset + ii);
            R[i] = A ^ B;
        }
        // Row step: 8 runs of 16 consecutive longs.
        for (int i = 0; i < 8; i++) {
            int base = i * 16;
            blockMix(Z, base, 2, R, base, 2);
        }
        // Column step: pairs at 2i, with a stride of 16 longs.
        for (int i = 0; i < 8; i++) {
            int base = i * 2;
            blockMix(Q, base, 16, Z, base, 16);
        }
        // XORs into the existing contents of out rather than overwriting them.
        for (int i = 0; i < 128; i++) {
            int ii = i * 8 + offset; 
            long D = readLong(out, ii);
            D = D ^ R[i] ^ Q[i];
            writeLong(out, ii, D);
        }
    }	
	
    /**
     * Only shifts 32, 24, 16 and 63 are handled; any other returns 0. Each case masks off the sign
     * bits that the arithmetic shift drags in; 63 moves the top bit to the bottom, so
     * 0x8000000000000001 becomes 0x3.
     */
    public final long rotateRight(long longValue, int shift) {
    	long r = 0;
    	if(shift == 32) {
	   		long a = (longValue >> 32); 
	   		a = (a & 0xffffffffL);
	   		long b = longValue << 32;
	   		return a | b;
   		}else if(shift == 24) {
	   		long a = (longValue >> 24); 
	   		a = (a & 0xffffffffffL);
	   		long b = longValue << 40;
	   		return a | b;
    	}else if(shift == 16) {
	   		long a = (longValue >> 16); 
	   		a = (a & 0xffffffffffffL);
	   		long b = longValue << 48;
	   		return a | b;
    	}else if(shift == 63) {
	   		long a = (longValue >> 56); 
	   		a = (a & 0xffL);
	   		a = a >> 7;
	   		long b = longValue << 1;
	   		return a | b;
    	}
    	return r;
    }
    
    /**
     * 1024 becomes 00 04 00 00.
     */
    public final byte[] toLittleEndian(int randomSe) {
        byte[] data = {(byte)((randomSe >> 0) & 0xFF),
                (byte)((randomSe >> 8) & 0xFF),
                (byte)((randomSe >> 16) & 0xFF),
                (byte)((randomSe >> 24) & 0xFF)};
        return data;
    }	
}
