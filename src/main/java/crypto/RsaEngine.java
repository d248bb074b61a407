/*
 * Performs RSA on byte arrays: raw public and private modular exponentiation, plus padding and
 * unpadding around them for encryption and signatures. initKeyParams loads the modulus, exponents
 * and CRT values from a KeyBundle into public fields, and every other operation needs modulus to
 * be set first. encodeBlock and decodeBlock pair a KdfCounter-masked layout and a block-type-2
 * layout with modPowPublic and applyKey. padSignature and verifyPadded build and check a
 * block-type-1 layout around a prefix from getDigestInfo. oaepEncode and verifyOaep build and
 * check a salted hash layout that ends in 0xbc, and the inherited length field sets the output
 * width of modPowPublic.
 */
package crypto;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RsaEngine extends AbstractChannel {

	/**
	 * Fixed byte strings used in place of a label hash when no label bytes are given; encodeBlock
	 * and decodeBlock pick the one whose length equals the digest length, falling back to the
	 * 20-byte one.
	 */
	public static final byte[] DEFAULT_SEED_20 = new byte[] { -38, 57, -93, -18, 94, 107, 75, 13, 50, 85,
			-65, -17, -107, 96, 24, -112, -81, -40, 7, 9 };

	public static final byte[] DEFAULT_SEED_28 = new byte[]{ -47, 74, 2, -116, 42, 58, 43, -55, 71, 97, 2, -69,
			40, -126, 52, -60, 21, -94, -80, 31, -126, -114, -90, 42, -59, -77, -28, 47 };

	public static final byte[] DEFAULT_SEED_32 = new byte[]{ -29, -80, -60, 66, -104, -4, 28, 20, -102, -5, -12,
			-56, -103, 111, -71, 36, 39, -82, 65, -28, 100, -101, -109, 76, -92, -107, -103, 27, 120, 82, -72, 85 };

	public static final byte[] DEFAULT_SEED_48 = new byte[]{ 56, -80, 96, -89, 81, -84, -106, 56, 76, -39, 50, 126,
			-79, -79, -29, 106, 33, -3, -73, 17, 20, -66, 7, 67, 76, 12, -57, -65, 99, -10, -31, -38, 39, 78,
			-34, -65, -25, 111, 101, -5, -43, 26, -46, -15, 72, -104, -71, 91 };

	public static final byte[] DEFAULT_SEED_64 = new byte[]{ -49, -125, -31, 53, 126, -17, -72, -67, -15, 84, 40,
			80, -42, 109, -128, 7, -42, 32, -28, 5, 11, 87, 21, -36, -125, -12, -87, 33, -45, 108, -23, -50, 71,
			-48, -47, 60, 93, -123, -14, -80, -1, -125, 24, -46, -121, 126, -20, 47, 99, -71, 49, -67, 71, 65,
			122, -127, -91, 56, 50, 122, -7, 39, -38, 62 };

	/**
	 * Prefixes placed before a digest in block-type-1 signatures; padSignature and verifyPadded
	 * treat the last byte of each as the required digest length.
	 */
	public static final byte[] DIGEST_INFO_MD2 = new byte[] { 48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9,
			13, 2, 2, 5, 0, 4, 16 };

	public static final byte[] DIGEST_INFO_MD5 = new byte[] { 48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9,
			13, 2, 5, 5, 0, 4, 16 };

	public static final byte[] DIGEST_INFO_SHA1 = new byte[] { 48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0,
			4, 20 };

	public static final byte[] DIGEST_INFO_SHA256 = new byte[] { 48, 49, 48, 13, 6, 9, 96, -122, 72, 1, 101,
			3, 4, 2, 1, 5, 0, 4, 32 };

	public static final byte[] DIGEST_INFO_SHA384 = new byte[] { 48, 65, 48, 13, 6, 9, 96, -122, 72, 1, 101,
			3, 4, 2, 2, 5, 0, 4, 48 };

	public static final byte[] DIGEST_INFO_SHA512 = new byte[] { 48, 81, 48, 13, 6, 9, 96, -122, 72, 1, 101,
			3, 4, 2, 3, 5, 0, 4, 64 };

	public static final byte[] DIGEST_INFO_SHA224 = new byte[] { 48, 45, 48, 13, 6, 9, 96, -122, 72, 1, 101,
			3, 4, 2, 4, 5, 0, 4, 28 };

	public static final byte[] DIGEST_INFO_RIPEMD160 = new byte[] { 48, 33, 48, 9, 6, 5, 43, 36, 3, 2, 1, 5,
			0, 4, 20 };

	/**
	 * Returned by getDigestInfo for one accepted name; padSignature and verifyPadded compare
	 * against it by reference, so only this exact array selects the prefix-free layout, while its
	 * single byte still sets the required digest length.
	 */
	public static final byte[] NO_LABEL = new byte[] { 36 };

	public static final byte[] EMPTY_BYTES = new byte[0];

	public static final String INVALID_PADDING_MESSAGE = IntTextJoiner
			.formatInts(0, 126, 50);

	/**
	 * Key material is set by initKeyParams and stays null until then; each operation checks the
	 * fields it needs and throws TlsException when they are missing.
	 */
	public BigInteger modulus = null;

	public BigInteger publicExponent = null;

	public BigInteger privateExponent = null;

	public BigInteger primeP = null;

	public BigInteger primeQ = null;

	public BigInteger crtCoefficient = null;

	/**
	 * When dP, dQ, primeP, primeQ and crtCoefficient are all set, applyKey takes the CRT path
	 * instead of using privateExponent.
	 */
	public BigInteger dP = null;

	public BigInteger dQ = null;

	/**
	 * When true, initKeyParams rejects a modulus whose bit length matches none of items; it is off
	 * by default.
	 */
	public boolean enforceMinimumStrength = false;

	public RsaEngine() {
		super();
		enforceMinimumStrength = false;
		// This single range is consulted only when enforceMinimumStrength is set; length starts at
		// 1024 bits until a key is loaded.
		items = new KeySizeRange[] { new KeySizeRange(384, 4096, 8) };
		length = 1024;
	}

	/**
	 * Upper-cases the name and maps it to a prefix; null selects the SHA-1 prefix, two different
	 * names select the RIPEMD160 prefix, and an unknown name throws TlsException.
	 */
	public static byte[] getDigestInfo(String name) throws TlsException {
		if (name != null)
			name = name.toUpperCase();
		if (name == null || name.equals(IntTextJoiner.formatInts(143, 4, 4)))
			return DIGEST_INFO_SHA1;
		else if (name.equals(IntTextJoiner.formatInts(147, 3, 10)))
			return DIGEST_INFO_MD5;
		else if (name.equals(IntTextJoiner.formatInts(150, 3, 27)))
			return DIGEST_INFO_MD2;
		else if (name.equals(IntTextJoiner.formatInts(153, 6, 95)))
			return DIGEST_INFO_SHA256;
		else if (name.equals(IntTextJoiner.formatInts(159, 6, 116)))
			return DIGEST_INFO_SHA384;
		else if (name.equals(IntTextJoiner.formatInts(165, 6, 74)))
			return DIGEST_INFO_SHA512;
		else if (name.equals(IntTextJoiner.formatInts(171, 6, 94)))
			return DIGEST_INFO_SHA224;
		else if (name.equals(IntTextJoiner.formatInts(177, 9, 111))
				|| name.equals(IntTextJoiner.formatInts(186, 10, 34)))
			return DIGEST_INFO_RIPEMD160;
		else if (name.equals(IntTextJoiner.formatInts(196, 7, 90)))
			return NO_LABEL;
		else
			throw new TlsException(IntTextJoiner.formatInts(203, 17, 83));
	}

	/**
	 * Treats b as unsigned, computes b^publicExponent mod modulus, then left-pads with zeros to
	 * length/8 bytes so callers get a fixed width; with length 1024, a 127-byte result gains one
	 * leading zero. A longer result is returned unchanged.
	 */
	public final byte[] modPowPublic(byte[] b) throws TlsException {
		if (modulus == null || publicExponent == null)
			throw new TlsException(IntTextJoiner.formatInts(244, 49, 35));
		byte[] result = SslUtil.toUnsignedBytes(new BigInteger(1,
				b).modPow(publicExponent, modulus));
		int t = result.length;
		// The width comes from length, not from modulus; a bit length that is not a multiple of 8
		// truncates here, so 1025 bits gives 128.
		int ks = length / 8;
		if (t < ks) {
			byte[] dst = new byte[ks];
			System.arraycopy(result, 0, dst, ks - result.length,
					result.length);
			result = dst;
		}
		return result;
	}

	/**
	 * Encrypts t with the public key. With encodeAsSigning, db holds a label hash (a digest of p,
	 * or a default seed), a zero run, a 0x01 marker and t. A random seed masks db, the masked db
	 * masks the seed, and em is 0, seed, db. Otherwise the block is 0, 2, non-zero random bytes, a
	 * separator, then t.
	 */
	public byte[] encodeBlock(byte[] t, boolean encodeAsSigning, byte[] p,
			Object e, String alg) throws TlsException {
		if (encodeAsSigning) {
			if (t == null)
				throw new CodecArgumentException(IntTextJoiner
						.formatInts(581, 3, 11));
			if (modulus == null)
				throw new TlsException(IntTextJoiner.formatInts(584, 23, 24));
			// assuming SHA-1 by default
			StreamDigest digest = null;
			// Without e, the digest length defaults to 20 bytes and sha1Digest hashes p.
			int digisz = 20;
			if (e != null) {
				digest = getDigest(e);
				digisz = SslUtil.getDigestBits(digest) / 8;
			}
			// The modulus size in bytes, rounded up, so 1024 bits gives 128.
			int keyBits = (modulus.bitLength() + 7) / 8;
			// Room check: with 128 bytes and a 20-byte digest, t may be at most 128 - 40 - 2 = 86
			// bytes.
			if (t.length > keyBits - 2 * digisz - 2)
				throw new TlsException(IntTextJoiner.formatInts(607, 17, 9));
			// db fills everything after the leading zero and the seed: 128 - 20 - 1 = 107 bytes.
			int dbLen = keyBits - digisz - 1;
			byte[] db = new byte[dbLen];
			byte[] defSeed = p != null && p.length > 0 ? (digest != null ? digest
					.digest(p) : sha1Digest(p))
					: (digisz == 20 ? DEFAULT_SEED_20 : (digisz == 28 ? DEFAULT_SEED_28
							: (digisz == 32 ? DEFAULT_SEED_32
									: (digisz == 48 ? DEFAULT_SEED_48
											: (digisz == 64 ? DEFAULT_SEED_64
													: DEFAULT_SEED_20)))));
			System.arraycopy(defSeed, 0, db, 0, defSeed.length);
			int i = digisz + 0;
			// The marker sits at digisz plus the zero-run length; for an 86-byte t the run is
			// empty, so 0x01 lands at index 20 and t fills indices 21 to 106.
			db[i + (keyBits - t.length - 2 * digisz - 2)] = 0x01;
			System.arraycopy(t, 0, db, i
					+ (keyBits - t.length - 2 * digisz - 2) + 1, t.length);

			KdfCounter kdf = new KdfCounter();
			if (!Base64Utils.isEmpty(alg))
				try {
					kdf.setLabel(alg);
				} catch (Exception ex) {
					throw new TlsException(ex.getMessage());
				}
			// A fresh random seed on each call makes the same t encrypt differently every time.
			byte[] seed = SslUtil.randomBytes(digisz);
			// dbMask: digisz ^ dbLen
			byte[] dbMask = kdf.deriveBytes(seed, dbLen);
			for (int j = 0; j < dbLen; j++)
				db[j] ^= dbMask[j];
			// seedMask: dbLen ^ digisz
			byte[] seedMask = kdf.deriveBytes(db, digisz);
			for (int j = 0; j < digisz; j++)
				seed[j] ^= seedMask[j];
			// em[0] stays zero, so em is below 256^(keyBits-1), which the modulus is at least.
			byte[] em = new byte[keyBits];
			System.arraycopy(seed, 0, em, 1, digisz);
			System.arraycopy(db, 0, em, 1 + digisz, dbLen);
			return modPowPublic(em);
		} else {
			if (t == null)
				throw new CodecArgumentException(IntTextJoiner
						.formatInts(624, 3, 122));
			if (modulus == null)
				throw new TlsException(IntTextJoiner.formatInts(627, 23, 84));
			int keyBits = (modulus.bitLength() + 7) / 8;
			// The block needs at least 8 random bytes plus three fixed ones, so a 128-byte modulus
			// allows at most 117 bytes of t.
			if (t.length > keyBits - 11)
				throw new TlsException(IntTextJoiner.formatInts(650, 17, 126));
			// block type 2
			byte[] e1 = new byte[keyBits];
			e1[1] = 0x02;
			// The random fill starts after the 0x02; the loop below rewrites any zero from index 2
			// through keyBits - t.length - 2 to 0x01, and it leaves the byte just before t alone.
			SslUtil.fillRandomRange(e1, 2, keyBits - t.length - 3);
			// replace zero value with 0x01
			for (int ii = 2; ii < keyBits - t.length - 1; ii++)
				if (e1[ii] == 0)
					e1[ii] = 0x01;
			System.arraycopy(t, 0, e1, keyBits - t.length, t.length);
			return modPowPublic(e1);
		}
	}

	/**
	 * Accepts either a name, resolved through SslUtil.lookupCipher, or a StreamDigest that is
	 * returned as the same instance, so callers passing one instance share its state; null and
	 * other types throw.
	 */
	public static StreamDigest getDigest(Object e) throws TlsException {
		if (e == null)
			throw new CodecArgumentException(IntTextJoiner.formatInts(220, 4,
					119));
		StreamDigest digest;
		if (e instanceof String)
			digest = SslUtil.lookupCipher((String) e);
		else if (e instanceof StreamDigest)
			digest = (StreamDigest) e;
		else
			throw new IllegalArgumentException(IntTextJoiner.formatInts(224,
					20, 28));
		return digest;
	}

	/**
	 * Hashes label bytes when no digest is given; a missing SHA-1 provider becomes a TlsException.
	 */
	private static byte[] sha1Digest(byte[] data) throws TlsException {
		try {
			return MessageDigest.getInstance("SHA-1").digest(data);
		} catch (NoSuchAlgorithmException ex) {
			throw new TlsException(ex.getMessage());
		}
	}

	/**
	 * Applies the private key. It needs either privateExponent with modulus, or the primes with
	 * crtCoefficient. The output is minimal big-endian with no sign byte, so it may be shorter
	 * than the modulus, and callers right-align it themselves.
	 */
	public final byte[] applyKey(byte[] input) throws TlsException {
		if ((privateExponent == null || modulus == null)
				&& (primeP == null || primeQ == null || crtCoefficient == null))
			throw new TlsException(IntTextJoiner.formatInts(293, 50, 18));
		byte[] result = null;
		BigInteger inbi = new BigInteger(1, input);
		BigInteger outbi = null;
		if (dP == null || dQ == null || primeP == null || primeQ == null
				|| crtCoefficient == null) {
			// apply b^d mod n
			if (privateExponent == null || modulus == null)
				throw new TlsException(IntTextJoiner.formatInts(343, 50, 81));
			outbi = inbi.modPow(privateExponent, modulus);
		} else {
			// apply b^dP mod p, b^dQ mod q
			BigInteger p1 = inbi.modPow(dP, primeP);
			BigInteger p2 = inbi.modPow(dQ, primeQ);
			// Recombination: h = (p1 - p2) * crtCoefficient mod p and the result is p2 + q*h;
			// BigInteger.mod keeps h non-negative even when p1 < p2. Example: p=5, q=3,
			// crtCoefficient=2, x=7 gives p1=2, p2=1, h=2 and result 1+3*2=7.
			BigInteger h = (p1.subtract(p2)).multiply(crtCoefficient).mod(
					primeP);
			outbi = p2.add(primeQ.multiply(h));
		}
		result = outbi.toByteArray();
		// toByteArray adds one zero sign byte when the top bit is set, and only that byte is
		// removed; a zero result becomes an empty array.
		if (result[0] == 0) {
			// adjust output, e.g., [ 0, 25, 35, ...] to [ 25, 35, ...]
			byte[] output = new byte[result.length - 1];
			System.arraycopy(result, 1, output, 0, output.length);
			result = output;
		}
		return result;
	}

	/**
	 * Reverses encodeBlock with the private key. The masked branch right-aligns the output,
	 * unmasks the seed and then db, and folds the leading byte, the label hash and the marker into
	 * one flag before it throws. The other branch checks the 0x02 layout and returns the bytes
	 * after the first zero.
	 */
	public byte[] decodeBlock(byte[] m, boolean decodeAsSigning, byte[] x,
			Object u, String v) throws TlsException {
		if (decodeAsSigning) {
			if (m == null)
				throw new CodecArgumentException(IntTextJoiner
						.formatInts(393, 3, 65));
			if (modulus == null)
				throw new TlsException(IntTextJoiner.formatInts(396, 23, 24));
			// assuming SHA-1 by default
			StreamDigest digest = null;
			int hLen = 20;
			if (u != null) {
				digest = getDigest(u);
				hLen = SslUtil.getDigestBits(digest) / 8;
			}
			int mLen = (modulus.bitLength() + 7) / 8;
			// This is the smallest modulus that fits two digests plus two bytes: 42 bytes for a
			// 20-byte digest.
			if (mLen < 2 * hLen + 2)
				throw new TlsException(IntTextJoiner.formatInts(419, 18, 85));
			byte[] b = applyKey(m);
			if (b.length > mLen)
				throw new TlsException(IntTextJoiner.formatInts(437, 27, 97));
			byte[] em = new byte[mLen];
			// The output is right-aligned because applyKey drops leading zeros; a valid block then
			// has its zero byte at em[0].
			System.arraycopy(b, 0, em, mLen - b.length, b.length);

			KdfCounter kdf = new KdfCounter();
			if (!Base64Utils.isEmpty(v))
				try {
					kdf.setLabel(v);
				} catch (Exception ex) {
					throw new TlsException(ex.getMessage());
				}
			// dbMask: digisz ^ dbLen
			int dbLen = mLen - hLen;
			// db leaves out em[0] and the seed, so it has mLen - hLen - 1 bytes, matching
			// encodeBlock's dbLen; the local dbLen is one larger than db.length.
			byte[] db = new byte[dbLen - 1];
			System.arraycopy(em, hLen + 1, db, 0, db.length);
			// seedMask: dbLen ^ digisz
			byte[] seedMask = kdf.deriveBytes(db, hLen);
			byte[] seed = new byte[hLen];
			for (int j = 0; j < seed.length; j++)
				seed[j] = (byte) (em[j + 1] ^ seedMask[j]);
			byte[] dbMask = kdf.deriveBytes(seed, db.length);
			for (int j = 0; j < db.length; j++)
				db[j] ^= dbMask[j];
			// decode
			int invalid = em[0];
			byte[] p = x != null && x.length > 0 ? (digest != null ? digest
					.digest(x) : sha1Digest(x))
					: (hLen == 20 ? DEFAULT_SEED_20 : (hLen == 28 ? DEFAULT_SEED_28
							: (hLen == 32 ? DEFAULT_SEED_32
									: (hLen == 48 ? DEFAULT_SEED_48
											: (hLen == 64 ? DEFAULT_SEED_64
													: DEFAULT_SEED_20)))));
			for (int t = 0; t < hLen; t++)
				invalid |= db[t] ^ p[t];
			// skip the zero padding that follows the label hash
			int j = hLen;
			// The scan stops at dbLen - 2, the last index of db, so j stays in bounds even when
			// the tail is all zero.
			for (; j < dbLen - 2 && db[j] == 0; j++)
				;
			invalid |= db[j] ^ (byte) 0x01;
			if (invalid != 0)
				throw new TlsException(IntTextJoiner.formatInts(464, 27, 59));
			// The message is everything after the marker; a 107-byte db with the marker at index
			// 20 yields 86 bytes.
			byte[] result = new byte[db.length - j - 1];
			System.arraycopy(db, j + 1, result, 0, result.length);
			return result;
		} else {
			if (m == null)
				throw new CodecArgumentException(IntTextJoiner
						.formatInts(491, 3, 32));
			if (modulus == null)
				throw new TlsException(IntTextJoiner.formatInts(494, 23, 21));
			int keyBits = (modulus.bitLength() + 7) / 8;
			// Fewer than 11 bytes cannot hold 0x00, 0x02, eight padding bytes and the separator.
			if (keyBits < 11)
				throw new TlsException(IntTextJoiner.formatInts(517, 37, 103));
			byte[] em = applyKey(m);
			if (em.length > keyBits)
				throw new TlsException(IntTextJoiner.formatInts(554, 27, 47));
			// applyKey strips the leading zero, so a valid block is one byte shorter than the
			// modulus and starts with 0x02.
			if (em.length != keyBits - 1 || em[0] != 0x02)
				throw new TlsException(INVALID_PADDING_MESSAGE);
			// merely decoding block type 2
			int j = 1;
			for (; j < em.length && em[j] != 0; j++)
				;
			// j < 9 means a zero appears within em[1..8]; a valid block needs at least eight
			// non-zero padding bytes there.
			if (j < 9)
				throw new TlsException(INVALID_PADDING_MESSAGE);
			// If no zero was found, there is no separator and no message boundary.
			if (j == em.length)
				throw new TlsException(INVALID_PADDING_MESSAGE);
			byte[] message = new byte[em.length - j - 1];
			System.arraycopy(em, j + 1, message, 0, message.length);
			return message;
		}
	}

	/**
	 * Reads each KeyBundle array as unsigned big-endian. ivData is the modulus, keyData the public
	 * exponent, digestData the private exponent, saltData and nonceData the primes, tagData and
	 * macData the CRT exponents, and coefficient the CRT coefficient. A non-zero modulus plus at
	 * least one non-zero exponent is required. The primes, CRT exponents and coefficient are
	 * assigned only when data or derivation inputs exist; otherwise each keeps its earlier value.
	 */
	public void initKeyParams(KeyBundle params) throws TlsException {
		if (params.ivData == null)
			throw new TlsException(IntTextJoiner.formatInts(667, 31, 101));
		BigInteger m = new BigInteger(1, params.ivData);
		if (m.equals(BigInteger.ZERO))
			throw new TlsException(IntTextJoiner.formatInts(698, 46, 82));
		if (params.keyData == null && params.digestData == null)
			throw new TlsException(IntTextJoiner.formatInts(744, 67, 10));
		BigInteger ep = null;
		if (params.keyData != null) {
			ep = new BigInteger(1, params.keyData);
			if (ep.equals(BigInteger.ZERO)) {
				String invalidValueMessage = IntTextJoiner
						.formatInts(811, 47, 38);
				throw new TlsException(invalidValueMessage);
			}
		}
		BigInteger ek = null;
		if (params.digestData != null) {
			ek = new BigInteger(1, params.digestData);
			if (ek.equals(BigInteger.ZERO)) {
				String invalidValueMessage = IntTextJoiner
						.formatInts(858, 39, 68);
				throw new TlsException(invalidValueMessage);
			}
		}
		// The size check runs before any field is assigned, so a rejected key leaves the engine
		// unchanged.
		if (enforceMinimumStrength
				&& !SslUtil.matchesAnyRange(items, m.bitLength())) {
			SslUtil.throwInvalidRange(items);
			throw null;
		}
		// length sets the output width of modPowPublic.
		this.length = m.bitLength();
		this.modulus = m;
		this.publicExponent = ep;
		this.privateExponent = ek;
		if (params.saltData != null && params.saltData.length > 0)
			this.primeP = new BigInteger(1, params.saltData);
		if (params.nonceData != null && params.nonceData.length > 0)
			this.primeQ = new BigInteger(1, params.nonceData);
		if (params.tagData != null && params.tagData.length > 0)
			this.dP = new BigInteger(1, params.tagData);
		else if (this.privateExponent != null && primeP != null)
			this.dP = privateExponent.mod(primeP.subtract(BigInteger.ONE));
		if (params.macData != null && params.macData.length > 0)
			this.dQ = new BigInteger(1, params.macData);
		else if (this.privateExponent != null && primeQ != null)
			this.dQ = privateExponent.mod(primeQ.subtract(BigInteger.ONE));
		if (params.coefficient != null && params.coefficient.length > 0)
			this.crtCoefficient = new BigInteger(1, params.coefficient);
		else if (primeP != null && primeQ != null)
			this.crtCoefficient = primeQ.modInverse(primeP);
	}

	/**
	 * Signs a digest. It builds 0, 1, a 0xFF fill, a zero separator, then lin and sig
	 * right-aligned, applies the private key and pads the result to the modulus width. sig must be
	 * as long as lin's last byte says.
	 */
	public final byte[] padSignature(byte[] sig, byte[] lin) throws TlsException {
		if (sig == null)
			throw new CodecArgumentException(IntTextJoiner.formatInts(897, 7,
					103));
		if (lin.length > 0 && sig.length != lin[lin.length - 1])
			throw new TlsException(IntTextJoiner.formatInts(904, 18, 83));
		if (modulus == null)
			throw new TlsException(IntTextJoiner.formatInts(922, 23, 48));
		int keyBits = (modulus.bitLength() + 7) / 8;
		// The check needs at least 11 bytes of overhead; a 19-byte prefix with a 32-byte sig needs
		// a 62-byte modulus.
		if (keyBits < lin.length + sig.length + 11)
			throw new TlsException(IntTextJoiner.formatInts(945, 34, 27));
		byte[] e1 = new byte[keyBits];
		// block type 1
		e1[1] = 0x01;
		if (lin != NO_LABEL) {
			// k is where lin starts; the fill stops at k - 2, so e1[k - 1] stays zero as the
			// separator.
			int k = keyBits - lin.length - sig.length;
			for (int i = 2; i < k - 1; i++)
				e1[i] = -1;
			System.arraycopy(lin, 0, e1, k, lin.length);
			System.arraycopy(sig, 0, e1, k + lin.length, sig.length);
		} else {
			// Without a prefix, 0xFF runs through index k + 1 and the zero at k + 2 comes before
			// sig, which ends at the last byte; verifyPadded's NO_LABEL branch checks this same
			// layout.
			int k = keyBits - sig.length - 3;
			for (int i = 2; i < k + 2; i++)
				e1[i] = -1;
			System.arraycopy(sig, 0, e1, k + 3, sig.length);
		}
		// applyKey's output can be short, so it is padded back to keyBits.
		return padToLength(applyKey(e1), keyBits);
	}

	/**
	 * Left-pads with zeros to keyBits bytes into a new array; an input that is already long enough
	 * is returned as the same array.
	 */
	public final byte[] padToLength(byte[] microOrMessage, int keyBits) {
		int t = microOrMessage.length;
		if (t < keyBits) {
			byte[] dst = new byte[keyBits];
			System.arraycopy(microOrMessage, 0, dst, keyBits - t, t);
			microOrMessage = dst;
		}
		return microOrMessage;
	}

	/**
	 * Feeds eight zero bytes, input and a random salt to dig and takes dig.buffer as the hash. It
	 * masks db (zeros, 0x01, salt) with KdfCounter output derived from that hash, clears the top
	 * bits beyond modulus bitLength - 1, and appends the hash and a 0xbc trailer before applyKey.
	 * A negative saltSize means the digest length, and label is required because it configures
	 * KdfCounter.
	 */
	public final byte[] oaepEncode(byte[] input, Object digest, String label,
			int saltSize) throws TlsException {
		if (label == null || label.length() == 0)
			throw new CodecArgumentException(IntTextJoiner
					.formatInts(979, 11, 62));
		if (input == null)
			throw new CodecArgumentException(IntTextJoiner
					.formatInts(990, 7, 9));
		if (modulus == null)
			throw new TlsException(IntTextJoiner.formatInts(997, 23, 0));
		// One bit less than the modulus is used so the block stays below it; 1024 bits gives emLen
		// 128.
		int keyBits = modulus.bitLength() - 1;
		StreamDigest dig = getDigest(digest);
		int emLen = (keyBits + 7) / 8;
		if (saltSize < 0)
			saltSize = SslUtil.getDigestBits(dig) / 8;
		if (emLen < input.length + saltSize + 2)
			throw new TlsException(IntTextJoiner
					.formatInts(1020, 34, 109));
		byte[] salt = new byte[0];
		if (saltSize > 0)
			salt = SslUtil.randomBytes(saltSize);
		byte[] mHash = new byte[input.length];
		byte[] mh = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		dig.update2(mh, 0, mh.length);
		System.arraycopy(mh, 0, mHash, 0, mh.length);
		dig.update2(input, 0, input.length);
		System.arraycopy(input, 0, mHash, 0, input.length);
		dig.finish(salt, 0, salt.length);
		byte[] hash = dig.buffer;
		// em has emLen bytes only when the hash is input.length bytes long, since em is db, the
		// hash and one trailer byte.
		int dbLen = emLen - input.length - 1;
		KdfCounter kdf = new KdfCounter();
		try {
			kdf.setLabel(label);
		} catch (Exception ex) {
			throw new TlsException(ex.getMessage());
		}
		byte[] mask = kdf.deriveBytes(hash, dbLen);
		byte[] db = new byte[dbLen];
		// Everything before the 0x01 marker stays zero before masking; with dbLen 107 and a
		// 20-byte salt, the marker sits at index 86.
		db[dbLen - saltSize - 1] = 1;
		System.arraycopy(salt, 0, db, dbLen - saltSize, saltSize);
		for (int j = 0; j < dbLen; j++)
			db[j] ^= mask[j];
		// Clears the high 8 - j bits of db[0]; a 1024-bit modulus gives j = 7 and mask 0x7F, while
		// a bit length of 8k+1 gives j = 0 and nothing is cleared.
		int j = modulus.bitLength() - 1;
		j &= 7;
		if (j > 0)
			db[0] &= (byte) (0xFF >> (8 - j));
		byte[] em = new byte[db.length + hash.length + 1];
		System.arraycopy(db, 0, em, 0, db.length);
		System.arraycopy(hash, 0, em, db.length, hash.length);
		em[em.length - 1] = (byte) 0xbc;
		return padToLength(applyKey(em),
				(((modulus.bitLength() + 7) / 8)));
	}

	/**
	 * Raises s to the public exponent, then checks the 0xbc trailer and the zero top bits. It
	 * unmasks db with the embedded hash, finds the 0x01 marker, takes the salt and recomputes the
	 * hash over eight zero bytes, mOrP and the salt. Layout mismatches return false, while missing
	 * arguments or a wrong length of s throw.
	 */
	public final boolean verifyOaep(byte[] mOrP, Object u, String v, byte[] s, int sl)
			throws TlsException {
		if (mOrP == null)
			throw new CodecArgumentException(IntTextJoiner
					.formatInts(1084, 7, 125));
		if (s == null)
			throw new CodecArgumentException(IntTextJoiner
					.formatInts(1091, 12, 64));
		if (v == null || v.length() == 0)
			throw new CodecArgumentException(IntTextJoiner
					.formatInts(1103, 11, 77));
		if (modulus == null)
			throw new TlsException(IntTextJoiner.formatInts(1114, 23, 51));
		int keyBits = (modulus.bitLength() + 7) / 8;
		// s must be exactly the modulus width in bytes.
		if (s.length != keyBits)
			throw new TlsException(IntTextJoiner.formatInts(1137, 18, 125));
		byte[] em = modPowPublic(s);
		em = padToLength(em, keyBits);
		int keyBits1 = (modulus.bitLength() - 1);
		StreamDigest dig = getDigest(u);
		int mhLen = mOrP.length;
		int emLen = (keyBits1 + 7) / 8;
		if (sl < 0)
			sl = SslUtil.getDigestBits(dig) / 8;
		if (emLen < mhLen + sl + 2)
			return false;
		if (em[em.length - 1] != (byte) 0xbc)
			return false;
		int j = modulus.bitLength() - 1;
		j &= 7;
		// For j = 7 a set top bit fails this check, and for j = 0 the whole first byte must be
		// zero.
		if ((em[0] & (0xFF << j)) != 0)
			return false;
		int dbLen = emLen - mhLen - 1;
		byte[] db = new byte[dbLen];
		byte[] hash = new byte[mhLen];
		System.arraycopy(em, 0, db, 0, db.length);
		System.arraycopy(em, db.length, hash, 0, hash.length);
		KdfCounter kdf = new KdfCounter();
		try {
			kdf.setLabel(v);
		} catch (Exception ex) {
			throw new TlsException(ex.getMessage());
		}
		byte[] mask = kdf.deriveBytes(hash, dbLen);
		byte[] z = new byte[dbLen];
		for (int k = 0; k < dbLen; k++)
			z[k] = (byte) (db[k] ^ mask[k]);
		if (j > 0)
			z[0] &= (byte) (0xFF >> (8 - j));
		int k = 0;
		// The scan skips the zero fill and stops at index dbLen - 1 at most.
		for (; z[k] == 0 && k < dbLen - 1; k++)
			;
		if (z[k] != 1)
			return false;
		// With a positive salt length, the marker must sit exactly sl bytes before the end of db.
		if (sl > 0 && (db.length - (k + 1) != sl))
			return false;
		byte[] salt = new byte[sl];
		System.arraycopy(z, dbLen - sl, salt, 0, sl);
		byte[] mh = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] mHash = new byte[mhLen];
		// dig may be an instance shared by the caller, so it is reset before hashing.
		dig.reset();
		dig.update2(mh, 0, mh.length);
		System.arraycopy(mh, 0, mHash, 0, mh.length);
		dig.update2(mOrP, 0, mOrP.length);
		System.arraycopy(mOrP, 0, mHash, 0, mOrP.length);
		dig.finish(salt, 0, sl);
		byte[] verification = dig.buffer;
		// Only mhLen bytes of the recomputed hash are compared, the length of mOrP.
		for (int t = 0; t < mhLen; t++)
			if (hash[t] != verification[t])
				return false;
		return true;
	}

	/**
	 * Without absentParams, it checks for a zero at e1[k - 1] followed by lin. With absentParams,
	 * it checks for 0xFF, 0xFF, 0 and then a two-byte-shorter form of lin starting at k + 2, so
	 * both forms end at the same index.
	 */
	private static boolean matchesDigestInfo(byte[] e1, int k, byte[] lin,
			boolean absentParams) {
		int n = lin.length;
		if (!absentParams) {
			if (e1[k - 1] != 0)
				return false;
			for (int i = 0; i < n; i++)
				if (e1[k + i] != lin[i])
					return false;
			return true;
		}
		// DigestInfo encoded without the NULL algorithm parameters
		if (n < 6 || lin[n - 4] != 5 || lin[n - 3] != 0)
			return false;
		byte[] alt = new byte[n - 2];
		System.arraycopy(lin, 0, alt, 0, n - 4);
		System.arraycopy(lin, n - 2, alt, n - 4, 2);
		// The two removed bytes are subtracted from the values at offsets 1 and 3; the 15-byte
		// DIGEST_INFO_SHA1 becomes 13 bytes, with 33 and 9 turned into 31 and 7.
		alt[1] = (byte) (alt[1] - 2);
		alt[3] = (byte) (alt[3] - 2);
		if (e1[k - 1] != -1 || e1[k] != -1 || e1[k + 1] != 0)
			return false;
		for (int i = 0; i < alt.length; i++)
			if (e1[k + 2 + i] != alt[i])
				return false;
		return true;
	}

	/**
	 * With decodeAsSigning, it passes digestInfo as the digest and alg as the label to verifyOaep.
	 * Otherwise it checks 0, 1, a 0xFF fill, the separator, the prefix from getDigestInfo and then
	 * m. Setting ignoreNull turns off the fallback that accepts the shortened prefix.
	 */
	public boolean verifyPadded(byte[] m, String digestInfo, byte[] s,
			boolean decodeAsSigning, String alg, int saltSize,
			boolean ignoreNull) throws TlsException {
		if (decodeAsSigning) {
			return verifyOaep(m, digestInfo, alg, s, saltSize);
		} else {
			byte[] lin = getDigestInfo(digestInfo);
			if (m == null)
				throw new CodecArgumentException(IntTextJoiner
						.formatInts(1155, 7, 102));
			if (s == null)
				throw new CodecArgumentException(IntTextJoiner.formatInts(1162,
						12, 112));
			// m must be as long as lin's last byte says, which also holds for NO_LABEL's single
			// byte.
			if (m.length != lin[lin.length - 1])
				throw new TlsException(IntTextJoiner.formatInts(1174, 18, 75));
			if (modulus == null)
				throw new TlsException(IntTextJoiner.formatInts(1192, 23, 125));
			int keyBits = (modulus.bitLength() + 7) / 8;
			if (keyBits < lin.length + m.length + 11)
				throw new TlsException(IntTextJoiner.formatInts(1215, 37, 97));
			byte[] e1 = modPowPublic(s);
			e1 = padToLength(e1, keyBits);
			// leading zero octet followed by block type 1
			if (e1[0] != 0 || e1[1] != 0x01)
				return false;
			// k is where the prefix starts when it and m are right-aligned; the fill is checked
			// only up to k - 2, leaving k - 1 for the checks below.
			int k = keyBits - lin.length - m.length;
			int i = 2;
			for (; i < k - 1; i++)
				if (e1[i] != -1)
					return false;
			// This is a reference comparison: NO_LABEL has no prefix, so its one slot at k holds
			// the zero separator and e1[k - 1] must be fill.
			if (lin == NO_LABEL) {
				if (e1[k - 1] != -1 || e1[k] != 0)
					return false;
			} else if (!matchesDigestInfo(e1, k, lin, false)
					&& (ignoreNull || !matchesDigestInfo(e1, k, lin, true)))
				return false;
			// m is compared from the end of the prefix to the last byte of the block.
			k += lin.length;
			i = 0;
			for (; i < m.length; k++, i++)
				if (e1[k] != m[i])
					return false;
			return true;
		}
	}
}
