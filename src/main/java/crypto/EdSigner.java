/*
 * Signs and verifies messages with the KeyContainer held in key, and picks the route by key type.
 * Parameter-based types use ParamSet values, FieldElement arithmetic and the FieldOps ladder calls
 * to produce an (r, s) pair, which is written either as raw bytes or DER-encoded. Types that
 * report isSpecialType go through signRaw and verifyRaw instead; these hash a seed, a domain
 * prefix, the context and the message, then build fixed 64- or 114-byte signatures through
 * PointCodec. Instance fields hold mutable state that every method reads: the key (which exportKey
 * can replace), the output variant, the cofactored flag, the context with hasContext choosing the
 * prehashed route, and the closed flag, which makes signing and verifying throw. decodeKey fills
 * key parts from a length-tagged byte layout, and the static helpers join arrays, reshape DER
 * pairs and derive a value from an input and a key.
 */
package crypto;

public class EdSigner extends Section {
	public static final String PART_A = IntFormatter2.formatIntsC(0, 17, 117);
	public static final String PART_B = IntFormatter2.formatIntsC(17, 4, 25);
	public static final String PART_C = IntFormatter2.formatIntsC(21, 4, 70);
	public static final String PART_D = IntFormatter2.formatIntsC(25, 7, 86);
	public static final String PART_E;
	public static byte[] EMPTY_BYTES;
	public static final String ERR_BAD_KEY_LENGTH;
	public static final String ERR_BAD_PUBLIC_LENGTH;
	public static final String ERR_BAD_SIGNATURE_LENGTH;
	public static final String ERR_BAD_MESSAGE_LENGTH;
	public static final String ERR_CONTEXT_TOO_LONG;
	public static final byte[] DOM_PREFIX_ED25519;
	public static final byte[] DOM_PREFIX_ED25519_PH;
	public static final byte[] DOM_PREFIX_ED448;
	public static final byte[] DOM_PREFIX_ED448_PH;
	/**
	 * Key material and type code used by every instance method. setKey copies into this same
	 * object, while exportKey can swap in a newly generated container.
	 */
	public KeyContainer key = new KeyContainer();
	/**
	 * When 0, sign writes r followed by s as raw bytes; any other value makes it DER-encode the
	 * pair. The value 1, combined with cofactored, also changes how the message value is reduced.
	 */
	public int variant = 0;
	/**
	 * Passed to KeyContainer.verifyKeys by both setKey and checkKeyValid, so it must be set before
	 * either is called.
	 */
	public boolean contextSet = false;
	/**
	 * Read by sign (together with variant == 1) and by verify (together with a DER-parsed
	 * signature) to choose a single conditional subtraction of the order instead of the bit-length
	 * shift.
	 */
	public boolean cofactored = false;
	/**
	 * Context bytes fed to the hash in signRaw and verifyRaw, which reject anything longer than
	 * 255 bytes. On the 32-byte key path an empty context selects hashing with no domain prefix at
	 * all.
	 */
	public byte[] context = EMPTY_BYTES;
	/**
	 * Selects the prehashed route in signRaw and verifyRaw, where the message must be exactly 64
	 * bytes. sign and verify throw for special key types while this is false.
	 */
	public boolean hasContext = false;
	/**
	 * Once set, signRaw and verifyRaw throw, the parameter paths of sign and verify throw a 702
	 * ProtocolException, and exportKey refuses to generate a new key.
	 */
	public boolean closed = false;

	static {
		IntFormatter2.formatIntsC(32, 16, 95);
		PART_E = IntFormatter2.formatIntsC(48, 8, 82);
		IntFormatter2.formatIntsC(56, 10, 43);
		IntFormatter2.formatIntsC(66, 10, 74);
		IntFormatter2.formatIntsC(76, 10, 101);
		IntFormatter2.formatIntsC(86, 5, 91);
		IntFormatter2.formatIntsC(91, 39, 79);
		EMPTY_BYTES = new byte[0];
		ERR_BAD_KEY_LENGTH = IntFormatter2.formatIntsC(1948, 24, 97);
		ERR_BAD_PUBLIC_LENGTH = IntFormatter2.formatIntsC(1972, 31, 11);
		IntFormatter2.formatIntsC(2003, 31, 66);
		ERR_BAD_SIGNATURE_LENGTH = IntFormatter2.formatIntsC(2034, 30, 64);
		ERR_BAD_MESSAGE_LENGTH = IntFormatter2.formatIntsC(2064, 23, 92);
		ERR_CONTEXT_TOO_LONG = IntFormatter2.formatIntsC(2087, 28, 114);
		// The two 25519 prefix arrays differ only in their final byte, 0 here and 1 in the _PH
		// array; the 448 pair follows the same rule. signRaw and verifyRaw pick the _PH form only
		// when hasContext is set.
		DOM_PREFIX_ED25519 = new byte[] { 83, 105, 103, 69, 100, 50, 53, 53, 49, 57, 32, 110, 111, 32, 69, 100, 50, 53, 53, 49, 57, 32, 99, 111, 108, 108, 105, 115, 105, 111, 110, 115, 0 };
		DOM_PREFIX_ED25519_PH = new byte[] { 83, 105, 103, 69, 100, 50, 53, 53, 49, 57, 32, 110, 111, 32, 69, 100, 50, 53, 53, 49, 57, 32, 99, 111, 108, 108, 105, 115, 105, 111, 110, 115, 1 };
		DOM_PREFIX_ED448 = new byte[] { 83, 105, 103, 69, 100, 52, 52, 56, 0 };
		DOM_PREFIX_ED448_PH = new byte[] { 83, 105, 103, 69, 100, 52, 52, 56, 1 };
	}

	/**
	 * Splits the input into two equal halves and DER-encodes them as a pair. For an odd length
	 * such as 65, half is 32: bytes 0 to 31 and 32 to 63 are used, and byte 64 is not copied.
	 */
	public static byte[] combineHalves(byte[] data) {
		int half = data.length / 2;
		byte[] first = new byte[half];
		byte[] second = new byte[half];
		System.arraycopy(data, 0, first, 0, half);
		System.arraycopy(data, half, second, 0, half);
		return CryptoUtils.encodeDerSequence(first, second);
	}

	/**
	 * Changes only the type code; any key parts already present stay as they are.
	 */
	public void setKeyType(int typeCode) {
		key.typeCode = typeCode;
	}

	/**
	 * Rejects a container that fails verifyKeys under the current contextSet before anything is
	 * copied. On failure the existing key stays untouched.
	 */
	public void setKey(KeyContainer kc) throws TlsException {
		if (!kc.verifyKeys(contextSet)) {
			throw new TlsException(IntFormatter2.formatIntsC(200, 37, 71));
		}
		key.copyFrom(kc, true);
	}

	/**
	 * For parameter-based keys, computes r and s from the message value, the private scalar
	 * thirdPart and a ladder result, then returns them as raw bytes or as a DER pair depending on
	 * variant.
	 */
	public byte[] sign(byte[] message) throws TlsException {
		// Special key types skip all parameter arithmetic below. They need hasContext to be set
		// and are signed by signRaw.
		if (key.isSpecialType()) {
			if (!hasContext) {
				throw new ProtocolException(IntFormatter2.formatIntsC(237, 39, 61));
			}
			return signRaw(message);
		}
		if (message == null) {
			throw new CodecArgumentException(IntFormatter2.formatIntsC(276, 7, 21));
		}
		if (key.keyPartA == null || key.keyPartB == null) {
			throw new TlsException(IntFormatter2.formatIntsC(283, 37, 19));
		}
		if (key.thirdPart == null) {
			throw new TlsException(IntFormatter2.formatIntsC(320, 34, 94));
		}
		// The closed check comes after the argument checks, so a null message or a missing key
		// part is reported before the closed state.
		if (closed) {
			throw new ProtocolException(702, IntFormatter2.formatIntsC(924, 16, 30));
		}
		ParamSet params = key.getParams();
		byte[] order = params.order;
		byte[] data = params.data;
		byte[] thirdPart = key.thirdPart;
		byte[] modulus = params.modulus;
		byte[] coefA = params.coefficientA;
		byte[] coefB = params.coefficientB;
		byte[] generator = params.generator;
		int state = params.state;
		int format = params.format;
		// All six curve arrays and the private part must be non-empty. A zero-length array would
		// leave a FieldElement with no limbs for the arithmetic below.
		if (order == null || order.length == 0 || data == null || data.length == 0 || thirdPart == null || thirdPart.length == 0 || modulus == null
				|| modulus.length == 0 || coefA == null || coefA.length == 0 || coefB == null || coefB.length == 0 || generator == null || generator.length == 0) {
			throw new TlsException(IntFormatter2.formatIntsC(1071, 17, 16));
		}
		checkKeyValid();
		FieldElement fe0 = new FieldElement();
		FieldElement fe1 = new FieldElement();
		FieldElement fe2 = new FieldElement();
		FieldElement fe3 = new FieldElement();
		FieldElement fe4 = new FieldElement();
		FieldElement fe5 = new FieldElement();
		FieldElement fe6 = new FieldElement();
		FieldElement fe7 = new FieldElement();
		FieldElement fe8 = new FieldElement();
		FieldElement fe9 = new FieldElement();
		FieldElement fe10 = new FieldElement();
		FieldElement fe11 = new FieldElement();
		FieldElement fe12 = new FieldElement();
		FieldElement fe13 = new FieldElement();
		FieldElement fe14 = new FieldElement();
		// fe6 (params.data) is the value every convertInto call reduces against, and fe5 holds the
		// order. Both must be loaded before the four conversions that follow.
		FieldElement.fromBytes(data, 0, data.length, fe6);
		FieldElement.fromBytes(order, 0, order.length, fe5);
		ParamSet.convertInto(coefB, fe6, fe1);
		ParamSet.convertInto(generator, fe6, fe2);
		ParamSet.convertInto(modulus, fe6, fe3);
		ParamSet.convertInto(coefA, fe6, fe4);
		// Byte length of the order, rounded up: a 256-bit order gives (256 + 7) >> 3 = 32, and a
		// 521-bit order gives 66. r and s are padded to this width.
		int byteLen = FieldElement.bitLength(fe5) + 7 >> 3;
		FieldElement.fromBytes(message, 0, message.length, fe0);
		FieldElement.fromBytes(thirdPart, 0, thirdPart.length, fe7);
		// With variant 1 and cofactored set, a message value that is at least the order is brought
		// down by one subtraction of the order. Otherwise its bit excess over the order decides
		// the shift.
		if (variant == 1 && cofactored) {
			if (FieldElement.isGreaterOrEqual(fe0, fe5)) {
				FieldElement.subtract(fe0, fe5, fe14);
				FieldElement.copy(fe0, fe14);
			}
		} else {
			// Extra bits of the message over the order. A 64-byte message (512 bits) against a
			// 256-bit order gives a shift of 256, while a shorter message gives zero or less and
			// nothing is shifted.
			int shift = (message.length << 3) - FieldElement.bitLength(fe5);
			if (shift > 0) {
				FieldElement.shiftLeft(fe0, shift);
			}
		}
		do {
			// Limb count is the byte length rounded up to 32-bit words: 66 bytes give (66 + 3) >>
			// 2 = 17 limbs.
			FieldElement.setLength(fe12, byteLen + 3 >> 2);
			FieldElement.subtract(fe12, fe5, fe14);
			if (FieldElement.isNonZero(fe14)) {
				int len = fe14.length;
				// Limb arrays are capped at 768 entries; a longer difference raises the overflow
				// error rather than writing past that cap.
				if (len > 768) {
					throw new TlsException(FieldElement.ERR_OVERFLOW);
				}
				fe12.length = len;
				if (fe14.length != 0) {
					int[] limbs = fe14.limbs;
					// Adds one to fe14 into fe12. If the low limb is 0xFFFFFFFF it wraps to 0, and
					// the carry clears each following all-ones limb until a limb absorbs it. If
					// every limb was all-ones, a new top limb of 1 is appended: {0xFFFFFFFF,
					// 0xFFFFFFFF} becomes {0, 0, 1} with length 3.
					if ((limbs[0] & 0xffffffffL) > 4294967295L - (1 & 0xffffffffL)) {
						fe12.limbs[0] = limbs[0] + 1;
						int idx;
						for (idx = 1; idx < fe14.length && fe14.limbs[idx] == -1; idx++) {
							fe12.limbs[idx] = 0;
						}
						if (idx < fe14.length) {
							fe12.limbs[idx] = fe14.limbs[idx] + 1;
						} else {
							int newLen = fe12.length;
							if (newLen >= 768) {
								throw new TlsException(FieldElement.ERR_OVERFLOW);
							}
							fe12.limbs[idx] = 1;
							newLen++;
							fe12.length = newLen;
						}
					} else {
						fe12.limbs[0] = limbs[0] + 1;
						for (int idx = 1; idx < fe14.length; idx++) {
							fe12.limbs[idx] = fe14.limbs[idx];
						}
					}
				}
			} else {
				FieldElement.copy(fe12, fe14);
			}
			// format 24577 and 24578 choose between the two ladder routines, and the second one
			// also takes coefficient A. Any other format aborts the signature.
			if (format == 24577) {
				FieldOps.ladderStep(fe1, fe2, fe6, fe3, fe12, state, fe10, fe11);
			} else if (format == 24578) {
				FieldOps.ladderStep2(fe1, fe2, fe3, fe4, fe6, fe12, state, fe10, fe11);
			} else {
				throw new TlsException(IntFormatter2.formatIntsC(1088, 17, 119));
			}
			FieldElement.subtract(fe10, fe5, fe8);
		} while (FieldElement.isNonZero(fe8));
		// s is assembled from the ladder output: thirdPart plus r, times the message value, plus
		// the multiplyAdd term, and then passed through subtract with the order into fe9.
		FieldElement.multiplyAdd(fe12, fe5, fe14, fe13);
		FieldElement.add(fe7, fe8, fe11);
		FieldElement.multiply(fe11, fe0, fe10);
		FieldElement.add(fe10, fe13, fe11);
		FieldElement.subtract(fe11, fe5, fe9);
		// Both halves are written at the order's byte width, so for a 256-bit order each is 32
		// bytes and the raw form is 64.
		byte[] r = FieldOps.toBytes(fe8, byteLen);
		byte[] s = FieldOps.toBytes(fe9, byteLen);
		byte[] sig;
		// The raw layout is r immediately followed by s. Every other variant produces a DER
		// sequence of the two values.
		if (variant == 0) {
			sig = new byte[r.length + s.length];
			System.arraycopy(r, 0, sig, 0, r.length);
			System.arraycopy(s, 0, sig, r.length, s.length);
		} else {
			sig = CryptoUtils.encodeDerSequence(r, s);
		}
		return sig;
	}

	/**
	 * Returns a copy of the key. If the current key is not a full pair, a new one is generated
	 * first and stored in key.
	 */
	public KeyContainer exportKey(boolean secondPart) throws TlsException {
		KeyContainer kc;
		// A full pair is reused unchanged. Otherwise a key is generated, unless the signer is
		// closed.
		if (!key.hasFullKeyPair()) {
			// A closed signer cannot generate a key. Base types get a 702 code, and all other
			// types get the plain protocol error.
			if (closed) {
				if (key.isOneOfBaseTypes()) {
					throw new ProtocolException(702, IntFormatter2.formatIntsC(956, 16, 5));
				}
				throw new ProtocolException(IntFormatter2.formatIntsC(173, 27, 78));
			}
			int type = key.typeCode;
			// Types 0, 1, 2 and 7 to 10 take the parameter branch below. Every other type gets a
			// random seed of the container's key length, from which localKey is derived.
			if (type != 0 && type != 1 && type != 2 && type != 7 && type != 8 && type != 9 && type != 10) {
				kc = new KeyContainer();
				kc.typeCode = type;
				int keyLen = kc.getKeyLength();
				kc.peerKey = new byte[keyLen];
				kc.localKey = new byte[keyLen];
				CryptoUtils.fillRandom(kc.peerKey);
				if (kc.isTypeCode5()) {
					byte[] bs = kc.peerKey;
					// Type-5 seeds are clamped: the low three bits of byte 0 are cleared, bit 6 of
					// byte 31 is set and its top bit is cleared, so 0xFF in both bytes becomes
					// 0xF8 and 0x7F.
					bs[0] &= 0xf8;
					bs[31] |= 0x40;
					bs[31] &= 0x7f;
				} else if (kc.isTypeCode6()) {
					byte[] bs = kc.peerKey;
					// Type-6 seeds clear the two low bits of byte 0 and set the top bit of byte
					// 55.
					bs[0] &= 0xfc;
					bs[55] |= 0x80;
				}
				// Type 5 is tested before 3 and 4 in the clamping step, but here each type code
				// picks its own derivation. A type none of them accepts ends in a protocol error.
				if (kc.isTypeCode3()) {
					KeyContainer.deriveFromScalar32(kc.peerKey, kc.localKey);
				} else if (kc.isTypeCode4()) {
					KeyContainer.deriveFromScalar57(kc.peerKey, kc.localKey);
				} else if (kc.isTypeCode5()) {
					KeyContainer.deriveFromBase32(kc.peerKey, kc.localKey);
				} else {
					if (!kc.isTypeCode6()) {
						throw new ProtocolException(IntFormatter2.formatIntTriple(151, 24, 77));
					}
					KeyContainer.deriveFromScalar56(kc.peerKey, kc.localKey);
				}
			} else {
				// Parameter types load the curve into FieldElements, draw a scalar into fe6 and
				// run the ladder from the base values to get the public coordinates.
				kc = new KeyContainer();
				kc.typeCode = type;
				ParamSet params = kc.getParams();
				FieldElement fe0 = new FieldElement();
				FieldElement fe1 = new FieldElement();
				FieldElement fe2 = new FieldElement();
				FieldElement fe3 = new FieldElement();
				FieldElement fe4 = new FieldElement();
				FieldElement fe5 = new FieldElement();
				FieldElement fe6 = new FieldElement();
				FieldElement fe7 = new FieldElement();
				FieldElement fe8 = new FieldElement();
				FieldElement fe9 = new FieldElement();
				byte[] data = params.data;
				FieldElement.fromBytes(data, 0, data.length, fe5);
				byte[] order = params.order;
				FieldElement.fromBytes(order, 0, order.length, fe4);
				ParamSet.convertInto(params.coefficientB, fe5, fe0);
				ParamSet.convertInto(params.generator, fe5, fe1);
				ParamSet.convertInto(params.modulus, fe5, fe2);
				ParamSet.convertInto(params.coefficientA, fe5, fe3);
				do {
					FieldElement.setLength(fe9, fe4.length);
					FieldElement.subtract(fe9, fe4, fe6);
				} while (FieldElement.isNonZero(fe6));
				// Scalar width is the order's byte length rounded up, such as 32 for a 256-bit
				// order.
				int byteLen = ParamSet.bitLength(params.order) + 7 >>> 3;
				int format = params.format;
				int outLen;
				// Format 24577 rounds the bit length of data up to whole bytes, as in 256 to 32.
				// Format 24578 rounds one bit less: 233 bits give (233 + 6) >>> 3 = 29 bytes
				// instead of 30.
				if (format == 24577) {
					outLen = ParamSet.bitLength(params.data) + 7 >>> 3;
					FieldOps.ladderStep(fe0, fe1, fe5, fe2, fe6, params.state, fe7, fe8);
				} else if (format == 24578) {
					outLen = ParamSet.bitLength(params.data) + 7 - 1 >>> 3;
					FieldOps.ladderStep2(fe0, fe1, fe2, fe3, fe5, fe6, params.state, fe7, fe8);
				} else {
					throw new TlsException(IntFormatter2.formatIntTriple(134, 17, 126));
				}
				// The scalar becomes thirdPart, and the two ladder outputs become keyPartA and
				// keyPartB, each padded to the widths computed above.
				kc.thirdPart = FieldOps.toBytes(fe6, byteLen);
				kc.keyPartA = FieldOps.toBytes(fe7, outLen);
				kc.keyPartB = FieldOps.toBytes(fe8, outLen);
			}
			// The generated pair replaces the signer's key, so later sign and verify calls use it.
			key = kc;
		}
		// The caller receives a fresh container filled by copyFrom, not the key field itself;
		// secondPart is passed straight through.
		KeyContainer copy = new KeyContainer();
		copy.copyFrom(key, secondPart);
		return copy;
	}

	/**
	 * For parameter-based keys, accepts signatures in DER form or as two raw halves, recomputes a
	 * point from the message and signature and compares it with r.
	 */
	public boolean verify(byte[] message, byte[] signature) throws TlsException {
		// Special key types require hasContext and are checked by verifyRaw.
		if (key.isSpecialType()) {
			if (!hasContext) {
				throw new ProtocolException(IntFormatter2.formatIntsC(354, 39, 4));
			}
			return verifyRaw(message, signature);
		}
		if (message == null) {
			throw new CodecArgumentException(IntFormatter2.formatIntsC(393, 7, 9));
		}
		if (signature == null) {
			throw new CodecArgumentException(IntFormatter2.formatIntsC(400, 12, 89));
		}
		if (key.keyPartA == null || key.keyPartB == null) {
			throw new TlsException(IntFormatter2.formatIntsC(412, 37, 107));
		}
		if (closed) {
			truncateToBits(signature, key.typeCode);
			throw new ProtocolException(702, IntFormatter2.formatIntsC(940, 16, 34));
		}
		ParamSet params = key.getParams();
		checkKeyValid();
		// A signature that parses as DER fills pair directly, and split records which form was
		// seen. That flag also chooses the message reduction further down.
		BytePair pair = new BytePair();
		boolean split = CryptoUtils.parseDerSequence(signature, pair);
		if (!split) {
			// Non-DER input is cut in the middle with the larger half second: 64 bytes become 32
			// and 32, and 65 become 32 and 33. An empty signature leaves rest at 0 and is
			// rejected.
			int half = signature.length >> 1;
			int rest = signature.length - half;
			if (rest <= 0) {
				return false;
			}
			pair.first = new byte[half];
			pair.second = new byte[rest];
			System.arraycopy(signature, 0, pair.first, 0, half);
			System.arraycopy(signature, half, pair.second, 0, rest);
		}
		byte[] order = params.order;
		byte[] data = params.data;
		byte[] modulus = params.modulus;
		byte[] coefA = params.coefficientA;
		byte[] coefB = params.coefficientB;
		byte[] generator = params.generator;
		byte[] keyPartA = key.keyPartA;
		byte[] keyPartB = key.keyPartB;
		int state = params.state;
		int format = params.format;
		if (order == null || order.length == 0 || data == null || data.length == 0 || modulus == null || modulus.length == 0 || coefA == null || coefA.length == 0
				|| coefB == null || coefB.length == 0 || generator == null || generator.length == 0 || keyPartA == null || keyPartA.length == 0 || keyPartB == null
				|| keyPartB.length == 0) {
			throw new TlsException(IntFormatter2.formatIntsC(1105, 17, 80));
		}
		FieldElement fe0 = new FieldElement();
		FieldElement fe1 = new FieldElement();
		FieldElement fe2 = new FieldElement();
		FieldElement fe3 = new FieldElement();
		FieldElement fe4 = new FieldElement();
		FieldElement fe5 = new FieldElement();
		FieldElement fe6 = new FieldElement();
		FieldElement fe7 = new FieldElement();
		FieldElement fe8 = new FieldElement();
		FieldElement fe9 = new FieldElement();
		FieldElement fe10 = new FieldElement();
		FieldElement fe11 = new FieldElement();
		FieldElement fe12 = new FieldElement();
		FieldElement fe13 = new FieldElement();
		FieldElement fe14 = new FieldElement();
		FieldElement fe15 = new FieldElement();
		FieldElement fe16 = new FieldElement();
		FieldElement fe17 = new FieldElement();
		FieldElement fe18 = new FieldElement();
		FieldElement.fromBytes(data, 0, data.length, fe6);
		FieldElement.fromBytes(order, 0, order.length, fe5);
		ParamSet.convertInto(coefB, fe6, fe1);
		ParamSet.convertInto(generator, fe6, fe2);
		ParamSet.convertInto(modulus, fe6, fe3);
		ParamSet.convertInto(coefA, fe6, fe4);
		// Public coordinates wider than the byte length of data cannot be valid field values and
		// give false. A 256-bit data value allows at most 32 bytes each.
		int byteLen = FieldElement.bitLength(fe6) + 7 >> 3;
		if (keyPartA.length > byteLen || keyPartB.length > byteLen) {
			return false;
		}
		ParamSet.convertInto(keyPartA, fe6, fe7);
		ParamSet.convertInto(keyPartB, fe6, fe8);
		FieldElement.fromBytes(message, 0, message.length, fe0);
		byte[] sigR = pair.first;
		FieldElement.fromBytes(sigR, 0, sigR.length, fe9);
		byte[] sigS = pair.second;
		FieldElement.fromBytes(sigS, 0, sigS.length, fe10);
		// Same reduction rule as in sign, except that a DER-parsed signature plays the part of
		// variant 1.
		if (split && cofactored) {
			if (FieldElement.isGreaterOrEqual(fe0, fe5)) {
				FieldElement.subtract(fe0, fe5, fe18);
				FieldElement.copy(fe0, fe18);
			}
		} else {
			int shift = (message.length << 3) - FieldElement.bitLength(fe5);
			if (shift > 0) {
				FieldElement.shiftLeft(fe0, shift);
			}
		}
		if (FieldElement.isGreaterOrEqual(fe9, fe5) || FieldElement.isGreaterOrEqual(fe10, fe5) || FieldElement.isNonZero(fe9) || FieldElement.isNonZero(fe10)) {
			return false;
		}
		// Two scalars are formed from fe11: fe16 mixes in the message value fe0, and fe17 mixes in
		// r (fe9). Each is then passed through subtract with the order. They drive the two ladder
		// runs below, one from the parameter base (fe1, fe2) and one from the public key (fe7,
		// fe8).
		FieldElement.multiplyAdd(fe10, fe5, fe18, fe11);
		FieldElement.add(fe11, fe0, fe18);
		FieldElement.subtract(fe18, fe5, fe16);
		FieldElement.add(fe11, fe9, fe18);
		FieldElement.subtract(fe18, fe5, fe17);
		// The two ladder results are combined into fe1 and fe2. An empty length stands for a point
		// with no coordinates, so when one result is empty the other is taken as it is.
		if (format == 24577) {
			FieldOps.ladderStep(fe1, fe2, fe6, fe3, fe16, state, fe12, fe13);
			FieldOps.ladderStep(fe7, fe8, fe6, fe3, fe17, state, fe14, fe15);
			if (fe12.length == 0) {
				FieldElement.copy(fe1, fe14);
				FieldElement.copy(fe2, fe15);
			} else if (fe14.length == 0) {
				FieldElement.copy(fe1, fe12);
				FieldElement.copy(fe2, fe13);
			} else {
				FieldElement fe19 = new FieldElement();
				FieldElement fe20 = new FieldElement();
				FieldElement fe21 = new FieldElement();
				FieldElement fe22 = new FieldElement();
				FieldElement fe23 = new FieldElement();
				FieldElement fe24 = new FieldElement();
				// fe20 and fe21 hold the differences of the x and y values. Equal x with equal y
				// calls for the doubling formula, while equal x with different y gives the empty
				// result.
				FieldOps.subMod(fe14, fe12, fe6, fe20);
				FieldOps.subMod(fe15, fe13, fe6, fe21);
				if (FieldOps.isZero(fe20, fe6)) {
					if (FieldOps.isZero(fe21, fe6)) {
						// Doubling is skipped when the x value is empty or the y value is zero,
						// and the result is marked empty instead.
						if (fe12.length == 0 || FieldOps.isZero(fe13, fe6)) {
							fe1.length = 0;
						} else {
							FieldElement fe25 = new FieldElement();
							FieldElement fe26 = new FieldElement();
							FieldElement fe27 = new FieldElement();
							FieldElement fe28 = new FieldElement();
							FieldElement fe29 = new FieldElement();
							FieldOps.mulModScratch(fe12, fe12, fe6, fe28, fe29, state, fe25);
							FieldOps.squareMod(fe25, fe25, fe6, fe26);
							FieldOps.squareMod(fe26, fe25, fe6, fe27);
							FieldOps.squareMod(fe27, fe3, fe6, fe26);
							FieldOps.squareMod(fe13, fe13, fe6, fe25);
							FieldOps.addMod(fe26, fe25, fe6, fe27);
							FieldOps.mulModScratch(fe27, fe27, fe6, fe28, fe29, state, fe25);
							FieldOps.squareMod(fe12, fe12, fe6, fe26);
							FieldOps.subMod(fe25, fe26, fe6, fe1);
							FieldOps.subMod(fe12, fe1, fe6, fe25);
							FieldOps.mulModScratch(fe27, fe25, fe6, fe28, fe29, state, fe26);
							FieldOps.subMod(fe26, fe13, fe6, fe2);
						}
					} else {
						fe1.length = 0;
					}
				} else {
					// General case with distinct x values: the slope is formed from the two
					// differences, and the new x and y are derived from it through FieldOps.
					FieldOps.addMod(fe21, fe20, fe6, fe22);
					FieldOps.mulModScratch(fe22, fe22, fe6, fe23, fe24, state, fe20);
					FieldOps.subMod(fe20, fe12, fe6, fe19);
					FieldOps.subMod(fe19, fe14, fe6, fe1);
					FieldOps.subMod(fe12, fe1, fe6, fe20);
					FieldOps.mulModScratch(fe22, fe20, fe6, fe23, fe24, state, fe19);
					FieldOps.subMod(fe19, fe13, fe6, fe2);
				}
			}
		} else {
			// Any format other than 24577 or 24578 is rejected before either ladder runs.
			if (format != 24578) {
				throw new TlsException(IntFormatter2.formatIntsC(1122, 17, 9));
			}
			FieldOps.ladderStep2(fe1, fe2, fe3, fe4, fe6, fe16, state, fe12, fe13);
			FieldOps.ladderStep2(fe7, fe8, fe3, fe4, fe6, fe17, state, fe14, fe15);
			// The same empty-operand rule as above, checked here with the public-key result first.
			if (fe14.length == 0) {
				FieldElement.copy(fe1, fe12);
				FieldElement.copy(fe2, fe13);
			} else if (fe12.length == 0) {
				FieldElement.copy(fe1, fe14);
				FieldElement.copy(fe2, fe15);
			} else {
				FieldElement fe19 = new FieldElement();
				FieldElement fe20 = new FieldElement();
				FieldElement fe21 = new FieldElement();
				FieldElement fe22 = new FieldElement();
				// compareMod finds equal x and y values for the doubling branch. Equal x with
				// different y, or a zero x, produce the empty result.
				if (FieldOps.compareMod(fe12, fe14, fe6) == 0) {
					if (FieldOps.compareMod(fe13, fe15, fe6) == 0) {
						if (fe12.length == 0 || FieldOps.isZero(fe12, fe6)) {
							fe1.length = 0;
						} else {
							FieldElement fe23 = new FieldElement();
							FieldElement fe24 = new FieldElement();
							FieldElement fe25 = new FieldElement();
							FieldOps.invMod(fe13, fe12, fe6, fe23);
							FieldOps.mulMod(fe12, fe23, fe6, fe23);
							FieldOps.pow(fe23, fe6, state, fe24);
							FieldOps.mulMod(fe23, fe24, fe6, fe1);
							FieldOps.mulMod(fe1, fe3, fe6, fe1);
							FieldOps.pow(fe12, fe6, state, fe2);
							FieldOps.powWithScratch(fe23, fe1, fe6, state, fe25, fe24);
							FieldOps.mulMod(fe2, fe24, fe6, fe2);
							FieldOps.mulMod(fe2, fe1, fe6, fe2);
						}
					} else {
						fe1.length = 0;
					}
				} else {
					// Distinct points are combined through products of their coordinates, an
					// inverse and the pow calls, with coefficient fe3 folded into x.
					FieldOps.mulMod(fe12, fe14, fe6, fe19);
					FieldOps.mulMod(fe13, fe15, fe6, fe20);
					FieldOps.invMod(fe20, fe19, fe6, fe21);
					FieldOps.pow(fe21, fe6, state, fe1);
					FieldOps.mulMod(fe1, fe21, fe6, fe1);
					FieldOps.mulMod(fe1, fe19, fe6, fe1);
					FieldOps.mulMod(fe1, fe3, fe6, fe1);
					FieldOps.mulMod(fe12, fe1, fe6, fe19);
					FieldOps.powWithScratch(fe21, fe19, fe6, state, fe22, fe2);
					FieldOps.mulMod(fe2, fe1, fe6, fe2);
					FieldOps.mulMod(fe2, fe13, fe6, fe2);
				}
			}
		}
		// An empty combined point never matches and gives false before the final comparison.
		if (fe1.length == 0) {
			return false;
		}
		// The x value of the combined point is passed through subtract with the order and must
		// equal r exactly.
		FieldElement.subtract(fe1, fe5, fe18);
		return FieldElement.isEqual(fe18, fe9);
	}

	/**
	 * Throws unless the signer's key has a third part and kc is a non-null full pair of the same
	 * type code. Each failure has its own message.
	 */
	public final void checkKeyCompatible(KeyContainer kc) throws TlsException {
		if (!key.hasThirdPart()) {
			throw new TlsException(IntFormatter2.formatIntsC(559, 47, 111));
		}
		if (kc == null || !kc.hasFullKeyPair()) {
			throw new TlsException(IntFormatter2.formatIntsC(606, 24, 95));
		}
		if (key.typeCode != kc.typeCode) {
			throw new TlsException(IntFormatter2.formatIntsC(630, 53, 70));
		}
	}

	/**
	 * Parameters pass only when index is 0 to 80, format is 24577 or 24578, state is 24832 to
	 * 24842 inclusive and all six curve arrays are non-empty. After that the key itself must pass
	 * verifyKeys.
	 */
	public final void checkKeyValid() throws TlsException {
		boolean valid;
		if (key.getParams() == null) {
			valid = false;
		} else {
			ParamSet params = key.getParams();
			valid = (params.index < 0 || params.index > 80) ? false
					: (params.format == 24577 || params.format == 24578) && params.state >= 24832 && params.state <= 24842 && params.modulus.length != 0
							&& params.coefficientA.length != 0 && params.data.length != 0 && params.order.length != 0 && params.coefficientB.length != 0
							&& params.generator.length != 0;
		}
		if (!valid) {
			throw new TlsException(IntFormatter2.formatIntsC(1029, 24, 33));
		}
		// This check runs after the parameter check, so a bad ParamSet is reported before a bad
		// key.
		if (!key.verifyKeys(contextSet)) {
			throw new TlsException(IntFormatter2.formatIntsC(1053, 18, 46));
		}
	}

	/**
	 * Joins up to five arrays in order. prefix, a and b are required, while extra and suffix are
	 * skipped when null. With lengths 2, 3, 4, null and 1 the result has 10 bytes, with a starting
	 * at offset 2, b at 5 and the suffix at 9.
	 */
	public static byte[] concatenate(byte[] prefix, byte[] a, byte[] b, byte[] extra, byte[] suffix) throws TlsException {
		byte[] out = new byte[prefix.length + a.length + b.length + (extra != null ? extra.length : 0) + (suffix != null ? suffix.length : 0)];
		System.arraycopy(prefix, 0, out, 0, prefix.length);
		int pos = 0 + prefix.length;
		System.arraycopy(a, 0, out, pos, a.length);
		pos += a.length;
		System.arraycopy(b, 0, out, pos, b.length);
		pos += b.length;
		if (extra != null) {
			System.arraycopy(extra, 0, out, pos, extra.length);
			pos += extra.length;
		}
		if (suffix != null) {
			System.arraycopy(suffix, 0, out, pos, suffix.length);
		}
		return out;
	}

	/**
	 * Combines input with the key: type 5 and 6 keys use PointCodec with localKey and give 32 or
	 * 56 bytes, and the others run the ladder from the public point (keyPartA, keyPartB) using
	 * input as the scalar.
	 */
	public static byte[] deriveSignatureKey(byte[] input, KeyContainer kc, boolean reverse) throws TlsException {
		if (kc.isTypeCode5()) {
			byte[] out = new byte[32];
			PointCodec.clampAndMult(input, kc.localKey, out);
			return out;
		}
		if (kc.isTypeCode6()) {
			byte[] out = new byte[56];
			PointCodec.clampAndMult448(input, kc.localKey, out);
			return out;
		}
		ParamSet params = kc.getParams();
		byte[] partA = kc.keyPartA;
		byte[] partB = kc.keyPartB;
		byte[] order = params.order;
		byte[] data = params.data;
		byte[] modulus = params.modulus;
		byte[] coefA = params.coefficientA;
		int state = params.state;
		int format = params.format;
		FieldElement fe0 = new FieldElement();
		FieldElement fe1 = new FieldElement();
		FieldElement fe2 = new FieldElement();
		FieldElement fe3 = new FieldElement();
		FieldElement fe4 = new FieldElement();
		FieldElement fe5 = new FieldElement();
		FieldElement fe6 = new FieldElement();
		FieldElement fe7 = new FieldElement();
		FieldElement fe8 = new FieldElement();
		FieldElement.fromBytes(partA, 0, partA.length, fe0);
		FieldElement.fromBytes(partB, 0, partB.length, fe1);
		FieldElement.fromBytes(order, 0, order.length, fe4);
		FieldElement.fromBytes(input, 0, input.length, fe6);
		FieldElement.fromBytes(data, 0, data.length, fe5);
		FieldElement.fromBytes(modulus, 0, modulus.length, fe2);
		FieldElement.fromBytes(coefA, 0, coefA.length, fe3);
		// For cofactor n the input becomes input^(n-1); e.g. with n = 4 it is multiplied by the
		// original value twice. This happens only when reverse is set.
		if (reverse && new java.math.BigInteger(1, params.cofactor).intValue() > 1) {
			// fold the original input back in once for every further round
			FieldElement fe9 = new FieldElement();
			FieldElement.copy(fe9, fe6);
			for (int i = 2; i < new java.math.BigInteger(1, params.cofactor).intValue(); i++) {
				FieldElement.multiply(fe6, fe9, fe6);
			}
		}
		// Only formats 24577 and 24578 are accepted. Any other format throws after the input has
		// been loaded.
		if (format == 24577) {
			FieldOps.ladderStep(fe0, fe1, fe5, fe2, fe6, state, fe7, fe8);
		} else {
			if (format != 24578) {
				throw new TlsException(IntFormatter2.formatIntsC(1318, 17, 115));
			}
			FieldOps.ladderStep2(fe0, fe1, fe2, fe3, fe5, fe6, state, fe7, fe8);
		}
		// The ladder's first output is written at four bytes per limb, so 9 limbs give 36 bytes
		// before trimming.
		byte[] shared = FieldOps.toBytes(fe7, fe7.length * 4);
		int bits;
		// Width comes from params.m for format 24578 and from the bit length of data otherwise,
		// rounded up to whole bytes.
		if (params.format == 24578) {
			bits = params.m;
		} else {
			bits = ParamSet.bitLength(params.data);
		}
		bits += 7;
		int byteLen = bits >>> 3;
		// Extra leading bytes are dropped and the low-order end is kept: 36 bytes against a
		// 256-bit width keep the last 32.
		if (shared.length > byteLen) {
			byte[] trimmed = new byte[byteLen];
			System.arraycopy(shared, shared.length - byteLen, trimmed, 0, byteLen);
			return trimmed;
		}
		return shared;
	}

	/**
	 * Picks a digest by key type, feeds a, then ctx, then msg, and returns the digest output.
	 * Types 0 to 6 and any unknown type use lookupCipher, while 7 to 11 use getHashFunction.
	 */
	public static byte[] hashWithDigest(int keyType, byte[] a, byte[] ctx, byte[] msg, byte[] empty) throws TlsException {
		StreamDigest digest;
		switch (keyType) {
		case 0: {
			digest = CryptoUtils.lookupCipher(IntFormatter2.formatIntsC(1335, 4, 67));
			break;
		}
		case 1: {
			digest = CryptoUtils.lookupCipher(IntFormatter2.formatIntsC(1347, 6, 59));
			break;
		}
		case 2: {
			digest = CryptoUtils.lookupCipher(IntFormatter2.formatIntsC(1363, 6, 105));
			break;
		}
		case 3: {
			digest = CryptoUtils.lookupCipher(IntFormatter2.formatIntsC(1379, 6, 89));
			break;
		}
		case 4: {
			digest = CryptoUtils.lookupCipher(IntFormatter2.formatIntsC(1395, 3, 113));
			break;
		}
		case 5: {
			digest = CryptoUtils.lookupCipher(IntFormatter2.formatIntsC(1398, 3, 85));
			break;
		}
		case 6: {
			digest = CryptoUtils.lookupCipher(IntFormatter2.formatIntsC(1401, 3, 17));
			break;
		}
		case 7: {
			digest = CryptoUtils.getHashFunction(IntFormatter2.formatIntsC(1339, 8, 120));
			break;
		}
		case 8: {
			digest = CryptoUtils.getHashFunction(IntFormatter2.formatIntsC(1353, 10, 41));
			break;
		}
		case 9: {
			digest = CryptoUtils.getHashFunction(IntFormatter2.formatIntsC(1369, 10, 8));
			break;
		}
		case 10: {
			digest = CryptoUtils.getHashFunction(IntFormatter2.formatIntsC(1385, 10, 118));
			break;
		}
		case 11: {
			digest = CryptoUtils.getHashFunction(IntFormatter2.formatIntsC(1404, 7, 28));
			break;
		}
		default: {
			digest = CryptoUtils.lookupCipher(IntFormatter2.formatIntsC(1411, 4, 21));
			break;
		}
		}
		// Only the getHashFunction digests (types 7 to 11) are cast to DataHolder and given empty,
		// and this is done before any input is fed to them.
		if (keyType >= 7 && keyType <= 11) {
			((DataHolder) digest).setData(empty);
		}
		int length = a.length;
		digest.update2(a, 0, length);
		System.arraycopy(a, 0, a, 0, length);
		length = ctx.length;
		digest.update2(ctx, 0, length);
		System.arraycopy(ctx, 0, ctx, 0, length);
		digest.finish(msg, 0, msg.length);
		return CryptoUtils.getDigestBytes(digest);
	}

	/**
	 * Builds a 64-byte signature for type-3 keys or a 114-byte one for type-4 keys. The nonce and
	 * response hashes include the domain prefix and context, in the form chosen by hasContext and
	 * context.
	 */
	public byte[] signRaw(byte[] message) throws TlsException {
		if (closed) {
			throw new TlsException(IntFormatter2.formatIntsC(1854, 30, 113));
		}
		// Both key arrays must be present and of equal length. The per-type branches then demand
		// 32 or 57 bytes.
		if (key.localKey == null || key.peerKey == null || key.localKey.length != key.peerKey.length) {
			throw new TlsException(IntFormatter2.formatIntsC(1884, 17, 106));
		}
		byte[] sig;
		// Type 3 has three routes: prehashed with the _PH prefix, plain with no prefix when the
		// context is empty, and the non-_PH prefix when a context is given without hasContext.
		if (key.isTypeCode3()) {
			sig = new byte[64];
			if (hasContext) {
				int length = message.length;
				Boolean prehashed = true;
				byte[] ctx = context;
				KeyContainer kc = key;
				byte[] secretB = kc.localKey;
				byte[] secretA = kc.peerKey;
				// peerKey is the seed that is hashed into the secret scalar, and localKey is the
				// value hashed next to the first half of the signature. Both must be exactly 32
				// bytes here.
				if (secretA.length != 32 || secretB.length != 32) {
					throw new TlsException(ERR_BAD_KEY_LENGTH);
				}
				if (ctx.length > 255) {
					throw new TlsException(ERR_CONTEXT_TOO_LONG);
				}
				Point3 point = new Point3();
				StreamDigest digest = CryptoUtils.lookupCipher(IntFormatter2.formatIntsC(2127, 6, 110));
				byte[] hashed;
				// On the prehashed route the 64-byte message stands in for the message hash and is
				// copied so that later steps do not touch the caller's array.
				if (prehashed) {
					if (length != 64) {
						throw new TlsException(ERR_BAD_MESSAGE_LENGTH);
					}
					hashed = new byte[length];
					System.arraycopy(message, 0, hashed, 0, length);
				} else {
					hashed = digest.digest(message, 0, length);
					digest.reset();
				}
				// Hashing the seed gives at least 64 bytes here. Bytes 0 to 31 become the scalar
				// after clamping, and bytes 32 to 63 feed the nonce hash.
				byte[] expanded = digest.digest(secretA, 0, secretA.length);
				expanded[0] &= 0xf8;
				// Clamping clears the low three bits of byte 0 and the top two bits of byte 31,
				// then sets bit 6. A byte 31 of 0xFF becomes 0x7F.
				expanded[31] = (byte) (expanded[31] & 0x3f | 0x40);
				digest.reset();
				// Prefix, context length and context go in before the key half and the message,
				// and the response hash below repeats the same order. verifyRaw must match this
				// order byte for byte.
				byte[] domPrefix = DOM_PREFIX_ED25519_PH;
				int domLen = domPrefix.length;
				byte[] domRef = domPrefix;
				digest.process(domPrefix, 0, domLen, domRef, 0);
				byte[] ctxLen = LengthCodec.encodeLenPrefix(ctx.length);
				int ctxLenLen = ctxLen.length;
				digest.update2(ctxLen, 0, ctxLenLen);
				System.arraycopy(ctxLen, 0, ctxLen, 0, ctxLenLen);
				int ctxLen2 = ctx.length;
				digest.update2(ctx, 0, ctxLen2);
				System.arraycopy(ctx, 0, ctx, 0, ctxLen2);
				digest.update2(expanded, 32, 32);
				System.arraycopy(expanded, 32, expanded, 32, 32);
				// The hash output is read from digest.buffer right after finish and before the
				// next reset, then reduced in place to form the nonce.
				digest.finish(hashed, 0, hashed.length);
				byte[] digestOut = digest.buffer;
				PointCodec.reduceScalar(digestOut);
				// The nonce times the base point is encoded into the first 32 bytes of sig, and
				// those bytes are then hashed as part of the response.
				PointCodec.scalarBaseMult(point, digestOut);
				PointCodec.encodePoint(sig, point);
				digest.reset();
				digest.process(domPrefix, 0, domPrefix.length, domRef, 0);
				int ctxLen3 = ctxLen.length;
				digest.update2(ctxLen, 0, ctxLen3);
				System.arraycopy(ctxLen, 0, ctxLen, 0, ctxLen3);
				int ctxLen4 = ctx.length;
				digest.update2(ctx, 0, ctxLen4);
				System.arraycopy(ctx, 0, ctx, 0, ctxLen4);
				// The response hash covers the encoded point, the 32-byte localKey and the
				// message, after the same prefix and context as the nonce hash.
				digest.update2(sig, 0, 32);
				System.arraycopy(sig, 0, sig, 0, 32);
				digest.update2(secretB, 0, 32);
				System.arraycopy(secretB, 0, secretB, 0, 32);
				digest.finish(hashed, 0, hashed.length);
				byte[] digestOut2 = digest.buffer;
				PointCodec.reduceScalar(digestOut2);
				// Writes the second half of sig starting at offset 32, from the reduced response
				// hash, the clamped scalar and the nonce.
				PointCodec.computeResponse(sig, 32, digestOut2, expanded, digestOut);
			} else {
				byte[] ctx = context;
				// With no context and no hasContext, neither the prefix nor the length byte is
				// hashed, so the two hashes cover only key material, the encoded point and the
				// message.
				if (ctx == null || ctx.length == 0) {
					int length = message.length;
					KeyContainer kc = key;
					byte[] secretB = kc.localKey;
					byte[] secretA = kc.peerKey;
					if (secretA.length != 32 || secretB.length != 32) {
						throw new TlsException(ERR_BAD_KEY_LENGTH);
					}
					Point3 point = new Point3();
					StreamDigest digest = CryptoUtils.lookupCipher(IntFormatter2.formatIntsC(2115, 6, 87));
					byte[] expanded = digest.digest(secretA, 0, secretA.length);
					expanded[0] &= 0xf8;
					expanded[31] = (byte) (0x40 | expanded[31] & 0x3f);
					digest.reset();
					digest.update2(expanded, 32, 32);
					System.arraycopy(expanded, 32, expanded, 32, 32);
					digest.finish(message, 0, length);
					byte[] digestOut = digest.buffer;
					PointCodec.reduceScalar(digestOut);
					PointCodec.scalarBaseMult(point, digestOut);
					PointCodec.encodePoint(sig, point);
					digest.reset();
					digest.update2(sig, 0, 32);
					System.arraycopy(sig, 0, sig, 0, 32);
					digest.update2(secretB, 0, 32);
					System.arraycopy(secretB, 0, secretB, 0, 32);
					digest.finish(message, 0, length);
					byte[] digestOut2 = digest.buffer;
					PointCodec.reduceScalar(digestOut2);
					PointCodec.computeResponse(sig, 32, digestOut2, expanded, digestOut);
				} else {
					int length = message.length;
					KeyContainer kc = key;
					byte[] secretB = kc.localKey;
					byte[] secretA = kc.peerKey;
					if (secretA.length != 32 || secretB.length != 32) {
						throw new TlsException(ERR_BAD_KEY_LENGTH);
					}
					// An explicit context must be 1 to 255 bytes long. The empty case never
					// reaches here because the branch above handles it.
					if (ctx.length == 0 || ctx.length > 255) {
						throw new TlsException(ERR_CONTEXT_TOO_LONG);
					}
					Point3 point = new Point3();
					StreamDigest digest = CryptoUtils.lookupCipher(IntFormatter2.formatIntsC(2121, 6, 114));
					byte[] expanded = digest.digest(secretA);
					expanded[0] &= 0xf8;
					expanded[31] = (byte) (0x40 | expanded[31] & 0x3f);
					digest.reset();
					byte[] domPrefix = DOM_PREFIX_ED25519;
					int domLen = domPrefix.length;
					byte[] domRef = domPrefix;
					digest.process(domPrefix, 0, domLen, domRef, 0);
					byte[] ctxLen = LengthCodec.encodeLenPrefix(ctx.length);
					int ctxLenLen = ctxLen.length;
					digest.update2(ctxLen, 0, ctxLenLen);
					System.arraycopy(ctxLen, 0, ctxLen, 0, ctxLenLen);
					int ctxLen2 = ctx.length;
					digest.update2(ctx, 0, ctxLen2);
					System.arraycopy(ctx, 0, ctx, 0, ctxLen2);
					digest.update2(expanded, 32, 32);
					System.arraycopy(expanded, 32, expanded, 32, 32);
					digest.finish(message, 0, length);
					byte[] digestOut = digest.buffer;
					PointCodec.reduceScalar(digestOut);
					PointCodec.scalarBaseMult(point, digestOut);
					PointCodec.encodePoint(sig, point);
					digest.reset();
					digest.process(domPrefix, 0, domPrefix.length, domRef, 0);
					int ctxLen3 = ctxLen.length;
					digest.update2(ctxLen, 0, ctxLen3);
					System.arraycopy(ctxLen, 0, ctxLen, 0, ctxLen3);
					int ctxLen4 = ctx.length;
					digest.update2(ctx, 0, ctxLen4);
					System.arraycopy(ctx, 0, ctx, 0, ctxLen4);
					digest.update2(sig, 0, 32);
					System.arraycopy(sig, 0, sig, 0, 32);
					digest.update2(secretB, 0, 32);
					System.arraycopy(secretB, 0, secretB, 0, 32);
					digest.finish(message, 0, length);
					byte[] digestOut2 = digest.buffer;
					PointCodec.reduceScalar(digestOut2);
					PointCodec.computeResponse(sig, 32, digestOut2, expanded, digestOut);
				}
			}
		} else {
			if (!key.isTypeCode4()) {
				throw new TlsException(IntFormatter2.formatIntsC(1901, 17, 38));
			}
			// Type-4 signatures are 114 bytes: the encoded point in bytes 0 to 56, a 56-byte
			// response from offset 57, and byte 113 set to zero.
			sig = new byte[114];
			if (hasContext) {
				int length = message.length;
				Boolean prehashed = true;
				byte[] ctx = context;
				KeyContainer kc = key;
				byte[] secretB = kc.localKey;
				byte[] secretA = kc.peerKey;
				// Both key arrays must be 57 bytes for this type.
				if (secretA.length != 57 || secretB.length != 57) {
					throw new TlsException(ERR_BAD_KEY_LENGTH);
				}
				if (ctx.length > 255) {
					throw new TlsException(ERR_CONTEXT_TOO_LONG);
				}
				RoundStateB pointA = new RoundStateB();
				DefaultSettings settings = new DefaultSettings();
				byte[] hashed;
				if (prehashed) {
					if (length != 64) {
						throw new TlsException(ERR_BAD_MESSAGE_LENGTH);
					}
					hashed = new byte[length];
					System.arraycopy(message, 0, hashed, 0, length);
				} else {
					// count appears to set the output size in bits: 512 gives 64 bytes, matching
					// the required prehash length, and 912 gives the 114 bytes indexed by the seed
					// split below.
					settings.count = 512;
					hashed = settings.digest(message, 0, length);
				}
				settings.reset();
				settings.count = 912;
				byte[] expanded = settings.digest(secretA, 0, 57);
				// Clamping clears the two low bits of byte 0 and sets the top bit of byte 55,
				// before the first 57 bytes are decoded as the scalar.
				expanded[0] &= 0xfc;
				expanded[55] |= 0x80;
				// Fourteen 32-bit limbs hold 448 bits, the width used for every scalar on this
				// path.
				int[] limbs = new int[14];
				PointCodec.decodeLimbs(limbs, expanded);
				settings.reset();
				settings.count = 912;
				byte[] domPrefix = DOM_PREFIX_ED448_PH;
				int domLen = domPrefix.length;
				StreamDigest digest = settings;
				byte[] domRef = domPrefix;
				digest.process(domPrefix, 0, domLen, domRef, 0);
				byte[] ctxLen = LengthCodec.encodeLenPrefix(ctx.length);
				int ctxLenLen = ctxLen.length;
				settings.update2(ctxLen, 0, ctxLenLen);
				System.arraycopy(ctxLen, 0, ctxLen, 0, ctxLenLen);
				int ctxLen2 = ctx.length;
				settings.update2(ctx, 0, ctxLen2);
				System.arraycopy(ctx, 0, ctx, 0, ctxLen2);
				// Bytes 57 to 113 of the expanded seed feed the nonce hash, after the prefix and
				// the context.
				settings.update2(expanded, 57, 57);
				System.arraycopy(expanded, 57, expanded, 57, 57);
				settings.finish(hashed, 0, hashed.length);
				byte[] digestOut = CryptoUtils.getDigestBytes(settings);
				int[] limbs1 = new int[14];
				// The nonce hash is converted to limbs and turned into a point, which is encoded
				// into the first 57 bytes of sig.
				PointCodec.bytesToLimbs(limbs1, digestOut, digestOut.length);
				PointCodec.limbsToRound(pointA, limbs1);
				PointCodec.encodeRound(sig, pointA);
				settings.reset();
				settings.count = 912;
				digest.process(domPrefix, 0, domPrefix.length, domRef, 0);
				int ctxLen3 = ctxLen.length;
				settings.update2(ctxLen, 0, ctxLen3);
				System.arraycopy(ctxLen, 0, ctxLen, 0, ctxLen3);
				int ctxLen4 = ctx.length;
				settings.update2(ctx, 0, ctxLen4);
				System.arraycopy(ctx, 0, ctx, 0, ctxLen4);
				settings.update2(sig, 0, 57);
				System.arraycopy(sig, 0, sig, 0, 57);
				settings.update2(secretB, 0, 57);
				System.arraycopy(secretB, 0, secretB, 0, 57);
				settings.finish(hashed, 0, hashed.length);
				byte[] digestOut2 = settings.buffer;
				int[] limbs2 = new int[14];
				PointCodec.bytesToLimbs(limbs2, digestOut2, digestOut2.length);
				// Combines the nonce limbs, the response-hash limbs and the scalar limbs. The
				// result is read back from limbs1 and written as 56 bytes at offset 57.
				PointCodec.combineLimbs(limbs1, 14, limbs2, 14, limbs, 14, -1);
				byte[] resp = new byte[56];
				PointCodec.limbsToBytes(resp, limbs1, 56);
				System.arraycopy(resp, 0, sig, 57, 56);
				// The final byte is always zero, and verifyRaw rejects any signature whose byte
				// 113 is not.
				sig[113] = 0;
			} else {
				byte[] ctx = context;
				int length = message.length;
				KeyContainer kc = key;
				byte[] secretB = kc.localKey;
				byte[] secretA = kc.peerKey;
				if (secretA.length != 57 || secretB.length != 57) {
					throw new TlsException(ERR_BAD_KEY_LENGTH);
				}
				if (ctx.length > 255) {
					throw new TlsException(ERR_CONTEXT_TOO_LONG);
				}
				RoundStateB pointA = new RoundStateB();
				DefaultSettings settings = new DefaultSettings();
				// Without hasContext the message itself is hashed. The _PH-free prefix and the
				// context length are still included, even when the context is empty.
				settings.count = 912;
				byte[] expanded = settings.digest(secretA, 0, 57);
				expanded[0] &= 0xfc;
				expanded[55] |= 0x80;
				int[] limbs = new int[14];
				PointCodec.decodeLimbs(limbs, expanded);
				settings.reset();
				settings.count = 912;
				byte[] domPrefix = DOM_PREFIX_ED448;
				int domLen = domPrefix.length;
				StreamDigest digest = settings;
				byte[] domRef = domPrefix;
				digest.process(domPrefix, 0, domLen, domRef, 0);
				byte[] ctxLen = LengthCodec.encodeLenPrefix(ctx.length);
				int ctxLenLen = ctxLen.length;
				settings.update2(ctxLen, 0, ctxLenLen);
				System.arraycopy(ctxLen, 0, ctxLen, 0, ctxLenLen);
				int ctxLen2 = ctx.length;
				settings.update2(ctx, 0, ctxLen2);
				System.arraycopy(ctx, 0, ctx, 0, ctxLen2);
				settings.update2(expanded, 57, 57);
				System.arraycopy(expanded, 57, expanded, 57, 57);
				settings.finish(message, 0, length);
				byte[] digestOut = CryptoUtils.getDigestBytes(settings);
				int[] limbs1 = new int[14];
				PointCodec.bytesToLimbs(limbs1, digestOut, digestOut.length);
				PointCodec.limbsToRound(pointA, limbs1);
				PointCodec.encodeRound(sig, pointA);
				settings.reset();
				settings.count = 912;
				digest.process(domPrefix, 0, domPrefix.length, domRef, 0);
				int ctxLen3 = ctxLen.length;
				settings.update2(ctxLen, 0, ctxLen3);
				System.arraycopy(ctxLen, 0, ctxLen, 0, ctxLen3);
				int ctxLen4 = ctx.length;
				settings.update2(ctx, 0, ctxLen4);
				System.arraycopy(ctx, 0, ctx, 0, ctxLen4);
				settings.update2(sig, 0, 57);
				System.arraycopy(sig, 0, sig, 0, 57);
				settings.update2(secretB, 0, 57);
				System.arraycopy(secretB, 0, secretB, 0, 57);
				settings.finish(message, 0, length);
				byte[] digestOut2 = settings.buffer;
				int[] limbs2 = new int[14];
				PointCodec.bytesToLimbs(limbs2, digestOut2, digestOut2.length);
				PointCodec.combineLimbs(limbs1, 14, limbs2, 14, limbs, 14, -1);
				byte[] resp = new byte[56];
				PointCodec.limbsToBytes(resp, limbs1, 56);
				System.arraycopy(resp, 0, sig, 57, 56);
				sig[113] = 0;
			}
		}
		return sig;
	}

	/**
	 * Reads key parts from a header of at least 4 bytes followed by fixed-size fields starting at
	 * offset 8. The length left after the header sets the type code.
	 */
	public void decodeKey(byte[] data) {
		if (data == null || data.length < 4) {
			throw new ProtocolException(IntFormatter2.formatIntsC(894, 14, 6));
		}
		byte first = data[0];
		int headerLen = 2;
		boolean hasPh = true;
		Boolean hasExtraByte = true;
		int stride1 = 3;
		// Unless bytes 0 to 2 are 69, 67, 68 and byte 3 is 80 or 86, the data is read as the
		// generic layout. There an even byte 3 means three parts and an odd byte 3 means two.
		if (first != 69 || data[1] != 67 || data[2] != 68 || data[3] != 80 && data[3] != 86) {
			int odd;
			if (data[3] % 2 == 0) {
				odd = 1;
			} else {
				odd = 0;
			}
			int stride2 = odd == 0 ? 2 : stride1;
			// The part size is the remaining length divided by the part count. For example, 104
			// bytes with an even byte 3 give (104 - 8) / 3 = 32 and type 0, with parts at offsets
			// 8, 40 and 72.
			int len2 = (data.length - 8) / stride2;
			if (len2 == 32) {
				key.typeCode = 0;
			} else if (len2 == 48) {
				key.typeCode = 1;
			} else {
				if (len2 != 66) {
					// Any size other than 32, 48 or 66 fails with the same message as the
					// short-input check.
					throw new ProtocolException(IntFormatter2.formatIntsC(894, 14, 6));
				}
				key.typeCode = 2;
			}
			KeyContainer kc = key;
			kc.keyPartA = new byte[len2];
			kc.keyPartB = new byte[len2];
			byte[] partA = kc.keyPartA;
			System.arraycopy(data, 8, partA, 0, partA.length);
			int offset = len2 + 8;
			byte[] partB = key.keyPartB;
			System.arraycopy(data, offset, partB, 0, partB.length);
			if (odd != 0) {
				KeyContainer kc2 = key;
				kc2.thirdPart = new byte[len2];
				byte[] thirdBytes = kc2.thirdPart;
				System.arraycopy(data, offset + len2, thirdBytes, 0, thirdBytes.length);
			}
		} else {
			byte flag = data[3];
			int keyLen = 20;
			if (flag != 86 && data[3] != 80) {
				throw new ProtocolException(IntFormatter2.formatIntsC(986, 20, 0));
			}
			// Byte 3 equal to 86 means a third part follows, while 80 means only two parts.
			Boolean hasThird = data[3] != 86 ? false : hasPh;
			Boolean falseVal = false;
			int stride = hasThird.booleanValue() ? 3 : headerLen;
			int len = (data.length - 8) / stride;
			// The part size chooses the type and the stored key length: 32 gives type 10, 24 gives
			// type 8 and neither has a spare byte, 29 gives type 9 with 28-byte parts, and 21
			// gives type 7 with 20-byte parts. Only types 9 and 7 skip a spare byte.
			if (len == 32) {
				key.typeCode = 10;
				hasExtraByte = falseVal;
				keyLen = len;
			} else if (len == 29) {
				key.typeCode = 9;
				keyLen = 28;
			} else if (len != 24) {
				if (len != 21) {
					throw new ProtocolException(IntFormatter2.formatIntsC(972, 14, 16));
				}
				key.typeCode = 7;
			} else {
				key.typeCode = 8;
				hasExtraByte = falseVal;
				keyLen = len;
			}
			KeyContainer kc = key;
			kc.keyPartA = new byte[keyLen];
			kc.keyPartB = new byte[keyLen];
			byte[] partA = kc.keyPartA;
			System.arraycopy(data, 8, partA, 0, partA.length);
			// Part B follows part A, one byte later when the spare byte is present. For size 29
			// with byte 3 equal to 86 (95 bytes in all), A covers 8 to 35, B starts at 37 and the
			// third part at 66.
			int offset = keyLen + 8;
			if (hasExtraByte) {
				offset++;
			}
			byte[] partB = key.keyPartB;
			System.arraycopy(data, offset, partB, 0, partB.length);
			if (hasThird) {
				key.thirdPart = new byte[keyLen];
				int offset2 = offset + keyLen;
				// When the extra byte is present it precedes each later part, so the third part
				// starts one byte after the end of part B.
				int offset3 = hasExtraByte.booleanValue() ? offset2 + 1 : offset2;
				byte[] thirdBytes = key.thirdPart;
				System.arraycopy(data, offset3, thirdBytes, 0, thirdBytes.length);
			}
		}
	}

	/**
	 * Checks a type-3 or type-4 signature against localKey. Malformed sizes or encodings give
	 * false, and wrong key, signature or context lengths that slip past those checks throw.
	 */
	public boolean verifyRaw(byte[] message, byte[] signature) throws TlsException {
		if (closed) {
			throw new TlsException(IntFormatter2.formatIntsC(1918, 30, 25));
		}
		Boolean ok;
		byte[] localKey = key.localKey;
		// A missing public key, or one whose length differs from the type's key length, gives
		// false rather than an error.
		if (localKey == null || localKey.length != key.getKeyLength()) {
			return false;
		}
		if (key.isTypeCode3()) {
			if (signature.length != 64) {
				return false;
			}
			if (hasContext) {
				int length = message.length;
				Boolean prehashed = true;
				byte[] ctx = context;
				byte[] pub = key.localKey;
				if (pub.length != 32) {
					throw new TlsException(ERR_BAD_PUBLIC_LENGTH);
				}
				if (signature.length != 64) {
					throw new TlsException(ERR_BAD_SIGNATURE_LENGTH);
				}
				if (ctx.length > 255) {
					throw new TlsException(ERR_CONTEXT_TOO_LONG);
				}
				Point3 point = new Point3();
				Point2 pt = new Point2();
				// The top three bits of the last signature byte must be clear and the public key
				// must decode to a point. Otherwise the result is false without any hashing.
				if ((signature[63] & 0xe0) == 0 && PointCodec.decodePoint(point, pub)) {
					StreamDigest digest = CryptoUtils.lookupCipher(IntFormatter2.formatIntsC(2145, 6, 98));
					byte[] hashed;
					if (prehashed) {
						if (length != 64) {
							throw new TlsException(ERR_BAD_MESSAGE_LENGTH);
						}
						hashed = new byte[length];
						System.arraycopy(message, 0, hashed, 0, length);
					} else {
						hashed = digest.digest(message, 0, length);
						digest.reset();
					}
					// rPart receives the last 32 bytes of the signature, while the first 32 are
					// hashed and compared at the end.
					byte[] rPart = new byte[32];
					System.arraycopy(signature, 32, rPart, 0, 32);
					byte[] ctxLen = LengthCodec.encodeLenPrefix(ctx.length);
					byte[] domPrefix = DOM_PREFIX_ED25519_PH;
					digest.process(domPrefix, 0, domPrefix.length, domPrefix, 0);
					int ctxLen1 = ctxLen.length;
					digest.update2(ctxLen, 0, ctxLen1);
					System.arraycopy(ctxLen, 0, ctxLen, 0, ctxLen1);
					int ctxLen2 = ctx.length;
					digest.update2(ctx, 0, ctxLen2);
					System.arraycopy(ctx, 0, ctx, 0, ctxLen2);
					// The hash input order mirrors signRaw: prefix, context length, context, the
					// first half of the signature, the public key, then the message or its
					// prehash.
					digest.update2(signature, 0, 32);
					System.arraycopy(signature, 0, signature, 0, 32);
					digest.update2(pub, 0, 32);
					System.arraycopy(pub, 0, pub, 0, 32);
					digest.finish(hashed, 0, hashed.length);
					byte[] digestOut = digest.buffer;
					PointCodec.reduceScalar(digestOut);
					// The reduced hash, the decoded public point and rPart are combined into a
					// point, which is encoded and must equal the first 32 signature bytes.
					PointCodec.combinePoints(pt, digestOut, point, rPart);
					byte[] check = new byte[32];
					PointCodec.encodePoint2(check, pt);
					// Compares all 32 bytes in order and stops at the first difference, which
					// gives false.
					int i = 0;
					while (true) {
						if (i >= 32) {
							ok = true;
							break;
						}
						if (check[i] != signature[i]) {
							ok = false;
							break;
						}
						i++;
					}
				} else {
					ok = false;
				}
			} else {
				byte[] ctx = context;
				// An empty context with no hasContext hashes no prefix, which matches the plain
				// route in signRaw.
				if (ctx == null || ctx.length == 0) {
					int length = message.length;
					byte[] pub = key.localKey;
					if (pub.length != 32) {
						throw new TlsException(ERR_BAD_PUBLIC_LENGTH);
					}
					if (signature.length != 64) {
						throw new TlsException(ERR_BAD_SIGNATURE_LENGTH);
					}
					Point3 point = new Point3();
					Point2 pt = new Point2();
					StreamDigest digest = CryptoUtils.lookupCipher(IntFormatter2.formatIntsC(2133, 6, 88));
					if ((signature[63] & 0xe0) == 0 && PointCodec.decodePoint(point, pub)) {
						byte[] rPart = new byte[32];
						System.arraycopy(signature, 32, rPart, 0, 32);
						digest.update2(signature, 0, 32);
						System.arraycopy(signature, 0, signature, 0, 32);
						digest.update2(pub, 0, 32);
						System.arraycopy(pub, 0, pub, 0, 32);
						digest.finish(message, 0, length);
						byte[] digestOut = digest.buffer;
						PointCodec.reduceScalar(digestOut);
						PointCodec.combinePoints(pt, digestOut, point, rPart);
						byte[] check = new byte[32];
						PointCodec.encodePoint2(check, pt);
						int i = 0;
						while (true) {
							if (i >= 32) {
								ok = true;
								break;
							}
							if (check[i] != signature[i]) {
								ok = false;
								break;
							}
							i++;
						}
					} else {
						ok = false;
					}
				} else {
					int length = message.length;
					byte[] pub = key.localKey;
					if (pub.length != 32) {
						throw new TlsException(ERR_BAD_PUBLIC_LENGTH);
					}
					if (signature.length != 64) {
						throw new TlsException(ERR_BAD_SIGNATURE_LENGTH);
					}
					if (ctx.length == 0 || ctx.length > 255) {
						throw new TlsException(ERR_CONTEXT_TOO_LONG);
					}
					Point3 point = new Point3();
					Point2 pt = new Point2();
					StreamDigest digest = CryptoUtils.lookupCipher(IntFormatter2.formatIntsC(2139, 6, 31));
					if ((signature[63] & 0xe0) == 0 && PointCodec.decodePoint(point, pub)) {
						byte[] rPart = new byte[32];
						System.arraycopy(signature, 32, rPart, 0, 32);
						byte[] ctxLen = LengthCodec.encodeLenPrefix(ctx.length);
						byte[] domPrefix = DOM_PREFIX_ED25519;
						digest.process(domPrefix, 0, domPrefix.length, domPrefix, 0);
						int ctxLen1 = ctxLen.length;
						digest.update2(ctxLen, 0, ctxLen1);
						System.arraycopy(ctxLen, 0, ctxLen, 0, ctxLen1);
						int ctxLen2 = ctx.length;
						digest.update2(ctx, 0, ctxLen2);
						System.arraycopy(ctx, 0, ctx, 0, ctxLen2);
						digest.update2(signature, 0, 32);
						System.arraycopy(signature, 0, signature, 0, 32);
						digest.update2(pub, 0, 32);
						System.arraycopy(pub, 0, pub, 0, 32);
						digest.finish(message, 0, length);
						byte[] digestOut = digest.buffer;
						PointCodec.reduceScalar(digestOut);
						PointCodec.combinePoints(pt, digestOut, point, rPart);
						byte[] check = new byte[32];
						PointCodec.encodePoint2(check, pt);
						int i = 0;
						while (true) {
							if (i >= 32) {
								ok = true;
								break;
							}
							if (check[i] != signature[i]) {
								ok = false;
								break;
							}
							i++;
						}
					} else {
						ok = false;
					}
				}
			}
		} else {
			// Keys that are neither type 3 nor type 4 give false, and so does a type-4 signature
			// of any length but 114.
			if (!key.isTypeCode4()) {
				return false;
			}
			if (signature.length != 114) {
				return false;
			}
			if (hasContext) {
				int length = message.length;
				Boolean prehashed = true;
				byte[] ctx = context;
				byte[] pub = key.localKey;
				if (pub.length != 57) {
					throw new TlsException(ERR_BAD_PUBLIC_LENGTH);
				}
				if (signature.length != 114) {
					throw new TlsException(ERR_BAD_SIGNATURE_LENGTH);
				}
				if (ctx.length > 255) {
					throw new TlsException(ERR_CONTEXT_TOO_LONG);
				}
				WordState wordsA = new WordState();
				WordState wordsB = new WordState();
				WordState wordsC = new WordState();
				BlockState block = new BlockState();
				RoundStateB round1 = new RoundStateB();
				RoundStateB round2 = new RoundStateB();
				// Rejects a nonzero final byte, a public key that fails to decode, or a first half
				// that fails to decode. Each of these gives false.
				if (signature[113] != 0 || !PointCodec.decodeRound(round1, pub) || !PointCodec.decodeRound(round2, signature)) {
					ok = false;
				} else {
					byte[] sPart = new byte[57];
					int[] limbs = new int[14];
					System.arraycopy(signature, 57, sPart, 0, 57);
					// The 57 bytes from offset 57 must decode into scalar limbs; a zero return
					// marks them as invalid.
					if (PointCodec.decodeLimbs(limbs, sPart) == 0) {
						ok = false;
					} else {
						DefaultSettings settings = new DefaultSettings();
						byte[] hashed;
						if (prehashed) {
							if (length != 64) {
								throw new TlsException(ERR_BAD_MESSAGE_LENGTH);
							}
							hashed = new byte[length];
							System.arraycopy(message, 0, hashed, 0, length);
						} else {
							settings.count = 512;
							hashed = settings.digest(message, 0, length);
						}
						settings.reset();
						// The hash uses the same 912 setting, prefix, context and field order as
						// signRaw, so both sides produce identical digests.
						settings.count = 912;
						byte[] domPrefix = DOM_PREFIX_ED448_PH;
						settings.process(domPrefix, 0, domPrefix.length, domPrefix, 0);
						byte[] ctxLen = LengthCodec.encodeLenPrefix(ctx.length);
						int ctxLen1 = ctxLen.length;
						settings.update2(ctxLen, 0, ctxLen1);
						System.arraycopy(ctxLen, 0, ctxLen, 0, ctxLen1);
						int ctxLen2 = ctx.length;
						settings.update2(ctx, 0, ctxLen2);
						System.arraycopy(ctx, 0, ctx, 0, ctxLen2);
						settings.update2(signature, 0, 57);
						System.arraycopy(signature, 0, signature, 0, 57);
						settings.update2(pub, 0, 57);
						System.arraycopy(pub, 0, pub, 0, 57);
						settings.finish(hashed, 0, hashed.length);
						byte[] digestOut = CryptoUtils.getDigestBytes(settings);
						int[] limbs1 = new int[14];
						int[] limbs2 = new int[14];
						PointCodec.bytesToLimbs(limbs1, digestOut, digestOut.length);
						PointCodec.decodeLimbs(limbs2, signature);
						// wordsC is built from the response scalar. wordsA starts from the
						// public-key point, takes in the hash limbs, and then the block made from
						// the first-half point. Both are reduced and then compared.
						PointCodec.loadWords(wordsC, limbs, 448);
						PointCodec.copyWords(wordsA, round1);
						PointCodec.loadLimbsInto(wordsA, limbs1);
						PointCodec.copyWords(wordsB, round2);
						PointCodec.storeWords(block, wordsB);
						PointCodec.loadBlock(wordsA, block);
						PointCodec.reduceWords(wordsC);
						PointCodec.reduceWords(wordsA);
						ok = PointCodec.wordsEqual(wordsA, wordsC);
					}
				}
			} else {
				byte[] ctx = context;
				int length = message.length;
				byte[] pub = key.localKey;
				if (pub.length != 57) {
					throw new TlsException(ERR_BAD_PUBLIC_LENGTH);
				}
				if (signature.length != 114) {
					throw new TlsException(ERR_BAD_SIGNATURE_LENGTH);
				}
				if (ctx.length > 255) {
					throw new TlsException(ERR_CONTEXT_TOO_LONG);
				}
				WordState wordsA = new WordState();
				WordState wordsB = new WordState();
				WordState wordsC = new WordState();
				BlockState block = new BlockState();
				RoundStateB round1 = new RoundStateB();
				RoundStateB round2 = new RoundStateB();
				if (signature[113] != 0 || !PointCodec.decodeRound(round1, pub) || !PointCodec.decodeRound(round2, signature)) {
					ok = false;
				} else {
					byte[] sPart = new byte[57];
					int[] limbs = new int[14];
					System.arraycopy(signature, 57, sPart, 0, 57);
					if (PointCodec.decodeLimbs(limbs, sPart) == 0) {
						ok = false;
					} else {
						StreamDigest digest = new DefaultSettings();
						digest.count = 912;
						// Without hasContext the non-_PH prefix and the context length are hashed
						// even for an empty context, which matches the signing side.
						byte[] domPrefix = DOM_PREFIX_ED448;
						digest.process(domPrefix, 0, domPrefix.length, domPrefix, 0);
						byte[] ctxLen = LengthCodec.encodeLenPrefix(ctx.length);
						int ctxLen1 = ctxLen.length;
						digest.update2(ctxLen, 0, ctxLen1);
						System.arraycopy(ctxLen, 0, ctxLen, 0, ctxLen1);
						int ctxLen2 = ctx.length;
						digest.update2(ctx, 0, ctxLen2);
						System.arraycopy(ctx, 0, ctx, 0, ctxLen2);
						digest.update2(signature, 0, 57);
						System.arraycopy(signature, 0, signature, 0, 57);
						digest.update2(pub, 0, 57);
						System.arraycopy(pub, 0, pub, 0, 57);
						digest.finish(message, 0, length);
						byte[] digestOut = CryptoUtils.getDigestBytes(digest);
						int[] limbs1 = new int[14];
						PointCodec.bytesToLimbs(limbs1, digestOut, digestOut.length);
						PointCodec.decodeLimbs(new int[14], signature);
						PointCodec.loadWords(wordsC, limbs, 448);
						PointCodec.copyWords(wordsA, round1);
						PointCodec.loadLimbsInto(wordsA, limbs1);
						PointCodec.copyWords(wordsB, round2);
						PointCodec.storeWords(block, wordsB);
						PointCodec.loadBlock(wordsA, block);
						PointCodec.reduceWords(wordsC);
						PointCodec.reduceWords(wordsA);
						ok = PointCodec.wordsEqual(wordsA, wordsC);
					}
				}
			}
		}
		return ok;
	}

	/**
	 * Turns a DER pair into fixed-width raw form: r and s are each passed through padKey with the
	 * type's key length and joined with r first. Input that does not parse as DER is returned
	 * unchanged.
	 */
	public static byte[] truncateToBits(byte[] derData, int keyType) {
		BytePair pair = new BytePair();
		if (!CryptoUtils.parseDerSequence(derData, pair)) {
			return derData;
		}
		int bytes = KeyContainer.keyLengthForCode(keyType);
		pair.first = KeyContainer.padKey(pair.first, bytes);
		pair.second = KeyContainer.padKey(pair.second, bytes);
		byte[] joined = new byte[pair.first.length + pair.second.length];
		System.arraycopy(pair.first, 0, joined, 0, pair.first.length);
		System.arraycopy(pair.second, 0, joined, pair.first.length, pair.second.length);
		return joined;
	}
}
