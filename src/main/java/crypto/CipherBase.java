/*
 * Abstract cipher description that holds key, IV and size settings and hands out encryption and
 * decryption engines. Subclasses fill keySizeRanges and blockSizeRanges and supply key and IV
 * generation and the two-argument engine factories; setKey, setIv and the size setters here check
 * lengths against those ranges. The no-argument createDecryptor generates any missing IV or key
 * before delegating to the two-argument factory, so a caller may set either, both or neither
 * first.
 */
package crypto;

public abstract class CipherBase {
	public byte[] iv;
	public byte[] key;
	public int keySize;
	public KeySizeRange[] keySizeRanges;
	public int keyBits;
	public int blockSize;
	public KeySizeRange[] blockSizeRanges;
	public int mode;
	public int version;

	public CipherBase()
  {
		key = null;
		iv = null;
	}

	public abstract void generateIv() throws TlsException;

	public abstract void generateKey() throws TlsException;

	public abstract CipherEngine createEncryptor(byte[] key, byte[] iv) throws TlsException;

	public abstract CipherEngine createDecryptor(byte[] key, byte[] iv) throws TlsException;

	public void setKey(byte[] key) {
		// keyBits follows the array length, e.g. a 16-byte key gives 128; the array is cloned, so
		// later changes by the caller do not reach the stored key.
		keyBits = key.length * 8;
		this.key = (byte[])key.clone();
	}

	public void setKeyBits(int bits) {
		keyBits = bits;
	}

	public void setKeySize(int size) throws TlsException {
		boolean validSize = false;
		int i = 0;

		// A size is accepted if some range reaches it from min in whole steps; for a range (64,
		// 256, 64), size 192 matches after two steps, while 100 walks on to 256 and the loop moves
		// to the next range.
		for(; i < keySizeRanges.length; ++i) {
			KeySizeRange range = keySizeRanges[i];
			int s = range.min;
			
			// Step from min towards size; reaching max first means no match in this range
			while(s != size) {
				if(s == range.max) {
					break;
				}

				s += range.step;
			}

			if(s != size) {
				continue;
			}

			validSize = true;
			break;
		}

		if(!validSize) {
			throw new TlsException(IntTextJoiner.encodeInts(0, 41, 98));
		} else {
			blockSize = size;
		}
	}

	public void setIv(byte[] iv) throws TlsException {
		// The IV length in bits must pass setKeySize, so an IV of a size no range allows throws
		// before the IV is stored.
		setKeySize(iv.length * 8);
		this.iv = (byte[])iv.clone();
	}

	public CipherEngine createEncryptor() throws TlsException {
		return createEncryptor(iv, key);
	}

	public CipherEngine createDecryptor() throws TlsException {
		if(iv == null) {
			generateIv();
		}

		if(key == null) {
			generateKey();
		}

		return createDecryptor(iv, key);
	}

	public void setBlockSize(int size) throws TlsException {
		boolean validSize = false;

		for(int i = 0; i < keySizeRanges.length; ++i) {
			KeySizeRange range = blockSizeRanges[i];
			int s;

			// A positive step lists every size from min to max; a step of zero or less accepts
			// only the two end points.
			if(range.step > 0) {
				s = range.min;

				while(true) {
					if(s > range.max) {
						break;
					}

					if(s == size) {
						validSize = true;
						break;
					}

					s += range.step;
				}
			} else if(size == range.min || size == range.max) {
				validSize = true;
			}

			if(validSize) {
				break;
			}
		}

		if(!validSize) {
			throw new TlsException(IntTextJoiner.encodeInts(41, 43, 6));
		} else {
			keySize = size;
		}
	}
}
