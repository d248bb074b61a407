/*
 * Holds one key in two layouts chosen by typeCode. Codes 0, 1, 2, 7, 8, 9 and 10 keep a thirdPart
 * value plus a keyPartA/keyPartB pair computed from it with the curve values of a ParamSet. Codes
 * 3 to 6 keep a peerKey and a localKey computed from it by fixed-length byte routines. Names map
 * to codes, and codes map to a registry index and a key length; getParams caches the matching
 * ParamSet. generateKeys fills whichever derived side is missing, verifyKeys checks lengths and
 * can recompute and compare, and exportEncoded and decodeKeyPair move the pair to and from an
 * encoded block.
 */
package crypto;

public class KeyContainer
{
	/**
	 * For the base types, the input that deriveParts turns into keyPartA and keyPartB;
	 * checkPairRelation requires it to be below the ParamSet order value.
	 */
	public byte[] thirdPart;
	/**
	 * keyPartA and keyPartB are written at one shared byte width and are padded together by
	 * exportEncoded.
	 */
	public byte[] keyPartA;
	public byte[] keyPartB;
	/**
	 * Cached ParamSet; getParams replaces it when its index no longer matches getParamCode, so
	 * read it through getParams.
	 */
	public ParamSet params;
	/**
	 * For codes 3 to 6, the value computed from peerKey; its length must equal getKeyLength.
	 */
	public byte[] localKey;
	/**
	 * For codes 3 to 6, the source of localKey, in the role thirdPart has for the base types.
	 */
	public byte[] peerKey;
	/**
	 * Selects which fields apply; setTypeName with an unknown name sets -1, which makes verifyKeys
	 * return false.
	 */
	public int typeCode;

	/**
	 * Each name is built once by SocketCodec.formatIntTriple; nameForTypeCode and typeCodeFromName
	 * must stay in step with these constants.
	 */
	public static final String typeNameCode0 = SocketCodec.formatIntTriple(0, 19, 95);
	public static final String typeNameCode1 = SocketCodec.formatIntTriple(19, 12, 48);
	public static final String typeNameCode2 = SocketCodec.formatIntTriple(31, 12, 108);
	public static final String typeNameCode7 = SocketCodec.formatIntTriple(43, 11, 35);
	public static final String typeNameCode8 = SocketCodec.formatIntTriple(54, 12, 46);
	public static final String typeNameCode9 = SocketCodec.formatIntTriple(66, 12, 83);
	public static final String typeNameCode10 = SocketCodec.formatIntTriple(78, 12, 35);
	public static final String typeNameCode5 = SocketCodec.formatIntTriple(90, 11, 52);
	public static final String typeNameCode6 = SocketCodec.formatIntTriple(101, 11, 15);		
	public static final String typeNameCode3 = SocketCodec.formatIntTriple(112, 11, 121);		
	public static final String typeNameCode4 = SocketCodec.formatIntTriple(123, 11, 3);
	
	/**
	 * Fixed second arguments to scalarMul32 and scalarMul56; their lengths, 32 and 56, match the
	 * output lengths those derivations check.
	 */
	public static final byte[] encodedBase32 = new byte[]{9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static final byte[] encodedBase56 = new byte[]{5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	public KeyContainer()
	{
		thirdPart = null;
		keyPartA = null;
		keyPartB = null;
		params = null;
		localKey = null;
		peerKey = null;

		typeCode = 0;
	}
	
	public boolean isTypeCode3()
	{
		return (typeCode == 3);
	}

	public boolean isTypeCode4()
	{
		return (typeCode == 4);
	}
	
	public boolean isTypeCode3Or5()
	{
		return (typeCode == 3 || typeCode == 5);
	}
	
	public boolean isTypeCode5()
	{
		return (typeCode == 5);
	}

	public boolean isTypeCode4Or6()
	{
		return (typeCode == 4) || (typeCode == 6);
	}

	public boolean isTypeCode6()
	{
		return (typeCode == 6);
	}
	
	/**
	 * Any code without a constant, including -1, gives the empty string.
	 */
	public static String nameForTypeCode(int typeCode)
	{
		if(typeCode == 0)
			return typeNameCode0;
		if(typeCode == 1)
			return typeNameCode1;
		if(typeCode == 2)
			return typeNameCode2;
		if(typeCode == 3)
			return typeNameCode3;
		if(typeCode == 4)
			return typeNameCode4;
		if(typeCode == 9)
			return typeNameCode9;
		if(typeCode == 8)
			return typeNameCode8;
		if(typeCode == 7)
			return typeNameCode7;
		if(typeCode == 10)
			return typeNameCode10;
		if(typeCode == 5)
			return typeNameCode5;
		if(typeCode == 6)
			return typeNameCode6;		
		
		return "";
	}
	
	public boolean isSpecialType()
	{
		return (isTypeCode3() || isTypeCode4());
	}
	
	/**
	 * Registry index used by getParams; for example 10 gives 14, 9 gives 12, 5 and 3 both give 3,
	 * and an unknown code gives -1.
	 */
	public int getParamCode()
	{
		switch(typeCode)
		{
			case 0:
				return 0;

			case 1:
				return 1;

			case 2:
				return 2;

			case 10:
				return 14;
				
			case 9:
				return 12;

			case 8:
				return 10;

			case 7:
				return 7;

			case 5:
			case 3:
				return 3;

			case 6:
			case 4:
				return 4;
				
			default:
				return -1;
		}
	}

	public int getKeyLength()
	{
		return keyLengthForCode(typeCode);
	}

	/**
	 * Codes 3 to 6 go to checkPeerKey and all others to checkPairRelation; fullCheck adds
	 * recomputation. An exception, such as one from loading parameters, becomes false.
	 */
	public boolean verifyKeys(boolean fullCheck)
	{
		if(typeCode != -1)
		{
			try
			{
				if(isTypeCode3Or5() || isTypeCode4Or6())
					return checkPeerKey(this, fullCheck);
				else
					return checkPairRelation(this, fullCheck);
			}
			catch(Exception exc)
			{
			}
		}
		
		return false;
	}
	
	/**
	 * For codes 3 to 6 the source is peerKey rather than thirdPart; an empty array counts as
	 * absent.
	 */
	public boolean hasThirdPart()
	{
		if(isTypeCode3Or5() || isTypeCode4Or6())
			return (peerKey != null && peerKey.length > 0);
		
		return (thirdPart != null && thirdPart.length > 0);		
	}
	
	/**
	 * For codes 3 to 6 the derived side is localKey; otherwise both halves of the pair must be
	 * non-empty.
	 */
	public boolean hasFullKeyPair()
	{
		if(isTypeCode3Or5() || isTypeCode4Or6())
			return (localKey != null && localKey.length > 0);
		
		return (keyPartA != null && keyPartB != null && keyPartA.length > 0 && keyPartB.length > 0);		
	}
	
	public boolean isOneOfBaseTypes()
	{
		return(typeCode == 0 || typeCode == 1 || typeCode == 2 || typeCode == 10 || typeCode == 9 || typeCode == 8 || typeCode == 7);
	}

	public ParamSet getParams()
	{
		int paramCode = getParamCode();
		
		// Refetches when nothing is cached or the cached index differs, for example after typeCode
		// changes from 3 to 4.
		if(params == null || params.findIndex() != paramCode)
		{
			params = (ParamSet)ParamSet.registry.get(paramCode);
		}
		
		return params;
	}
	
	/**
	 * params is shared with the source object, and each array goes through copyBytes. With bFull
	 * false, thirdPart and peerKey become null even when the source has them, so only the derived
	 * values carry over.
	 */
	public void copyFrom(KeyContainer keys, boolean bFull)
	{
		typeCode = keys.typeCode;
		params = keys.params;

		if(keys.localKey != null)
			localKey = ByteArrays.copyBytes(keys.localKey);
		else
			localKey = null;
		
		if(keys.keyPartA != null)
			keyPartA = ByteArrays.copyBytes(keys.keyPartA);
		else
			keyPartA = null;
		
		if(keys.keyPartB != null)
			keyPartB = ByteArrays.copyBytes(keys.keyPartB);
		else
			keyPartB = null;
		
		if(bFull && keys.thirdPart != null)
			thirdPart = ByteArrays.copyBytes(keys.thirdPart);
		else
			thirdPart = null;
		
		if(bFull && keys.peerKey != null)
			peerKey = ByteArrays.copyBytes(keys.peerKey);
		else
			peerKey = null;
	}

	public String getTypeName()
	{
		return nameForTypeCode(typeCode);		
	}
	
	public void setTypeName(String sName)
	{
		typeCode = typeCodeFromName(sName);
	}
	
	/**
	 * Compares with equals, so a null name throws NullPointerException; an unmatched name gives
	 * -1.
	 */
	public static int typeCodeFromName(String s)
	{
		if(s.equals(typeNameCode0))
			return 0;
		else if(s.equals(typeNameCode1))
			return 1;
		else if(s.equals(typeNameCode2))
			return 2;
		else if(s.equals(typeNameCode3))
			return 3;
		else if(s.equals(typeNameCode4))
			return 4;
		else if(s.equals(typeNameCode10))
			return 10;
		else if(s.equals(typeNameCode9))
			return 9;
		else if(s.equals(typeNameCode8))
			return 8;
		else if(s.equals(typeNameCode7))
			return 7;
		else if(s.equals(typeNameCode5))
			return 5;
		else if(s.equals(typeNameCode6))
			return 6;
		
		return -1;
	}

	/**
	 * Byte length per code, matching the checks in the derive methods: 3, 5 and 10 give 32, 4
	 * gives 57, 6 gives 56, 7 gives 20, and unknown codes give -1.
	 */
	public static int keyLengthForCode(int code)
	{
		if(code == 0)
			return 32;
		if(code == 1)
			return 48;
		if(code == 2)
			return 66;
		if(code == 3)
			return 32;
		if(code == 4)
			return 57;
		if (code == 5)
			return 32;
		if (code == 6)
			return 56;
		if(code == 10)
			return 32;
		if(code == 9)
			return 28;
		if(code == 8)
			return 24;
		if(code == 7)
			return 20;
		
		return -1;
	}
	
	/**
	 * Hashes the 32-byte source with the digest named by the constant, adjusts bits of the result,
	 * decodes it into a point and writes that point's encoding into dst.
	 */
	public static void deriveFromScalar32(byte[] src, byte[] dst) throws TlsException
	{
		if(src.length != 32 || dst.length != 32)
			throw new TlsException(SocketCodec.formatIntTriple(214, 24, 99));
				
		Point3 p = new Point3();
		byte[] digested = CryptoUtils.getDigest(SocketCodec.formatIntTriple(238, 6, 26)).digest(src, 0, src.length);
		// Clears the three lowest bits of byte 0, clears the top two bits of byte 31 and then sets
		// bit 6 of byte 31, before the bytes are read as a scalar.
		digested[0] &= 0xF8;
		digested[31] &= 0x3F;
		digested[31] |= 0x40;
		PointCodec.decodeScalarBytes(p, digested);
		PointCodec.encodePointBytes(dst, p);		
	}

	/**
	 * The 57-byte counterpart of deriveFromScalar32: it digests the source, adjusts bits, unpacks
	 * the result into 14 ints, expands them to a point and encodes the point into dst.
	 */
	public static void deriveFromScalar57(byte[] src, byte[] dst) throws TlsException
	{
		if(src.length != 57 || dst.length != 57)
			throw new TlsException(SocketCodec.formatIntTriple(190, 24, 17));

		RoundStateB p = new RoundStateB();

		int[] s = new int[14];
		Sha3_512Digest digest = new DefaultSettings();
		digest.count = 912;
		byte[] digested = digest.digest(src, 0, 57);
		// Clears the two lowest bits of byte 0 and sets the top bit of byte 55; later bytes stay
		// as the digest left them.
		digested[0] &= 0xFC;
		digested[55] |= 0x80;

		PointCodec.decodeScalarInts(s, digested);
		PointCodec.expandPoint(p, s);
		
		PointCodec.encodePoint(dst, p);
	}

	/**
	 * Only dst is length-checked here; the length of src is left to scalarMul56, and
	 * deriveFromBase32 below follows the same pattern.
	 */
	public static void deriveFromScalar56(byte[] src, byte[] dst) throws TlsException
	{
		if(dst.length != 56)
			throw new TlsException(SocketCodec.formatIntTriple(268, 24, 123));

		PointCodec.scalarMul56(src, encodedBase56, dst);
	}
	
	public static void deriveFromBase32(byte[] src, byte[] dst) throws TlsException
	{
		if(dst.length != 32)
			throw new TlsException(SocketCodec.formatIntTriple(244, 24, 109));

		PointCodec.scalarMul32(src, encodedBase32, dst);
	}
	
	/**
	 * Fills keyPartA and keyPartB from thirdPart for the base types. It throws TlsException when
	 * thirdPart is absent.
	 */
	public static void deriveParts(KeyContainer keys) throws TlsException
	{
		if(!keys.hasThirdPart()) { 
			throw new TlsException(SocketCodec.formatIntTriple(175, 15, 104));
		}

		ParamSet paramSet = keys.getParams();
		FieldElement modulus = new FieldElement(); 
		FieldElement curvePerA = new FieldElement(); 
		FieldElement base_x = new FieldElement(); 
		FieldElement base_y = new FieldElement();
		FieldElement coordX = new FieldElement();
		FieldElement xCand = new FieldElement();
		FieldElement yCand = new FieldElement();
		FieldElement field = new FieldElement();
		int nByteCount;

		// base_x holds the ParamSet data value, which each convertInto uses as its reduction
		// argument; coefficientB goes into base_y and the generator into xCand.
		FieldElement.load(paramSet.data, 0, paramSet.data.length, base_x);
		ParamSet.convertInto(paramSet.modulus, base_x, modulus);
		ParamSet.convertInto(paramSet.coefficientA, base_x, curvePerA);
		ParamSet.convertInto(paramSet.coefficientB, base_x, base_y);
		ParamSet.convertInto(paramSet.generator, base_x, xCand);
		FieldElement.load(keys.thirdPart, 0, keys.thirdPart.length, coordX);

		// Format 24577 selects ladderStep; any other format selects ladderStep2, which also takes
		// curvePerA. Both write the result pair into field and yCand.
		if(paramSet.format == 24577)
		{
			nByteCount = ((ParamSet.bitLength(paramSet.data) + 7) >>> 3);
			FieldOps.ladderStep(base_y, xCand, base_x, modulus, coordX, paramSet.state, field, yCand);
		}
		else
		{
			// Every other curve also rounds the bit length up to whole bytes. For example, 256
			// bits gives (256 + 7) >>> 3 = 32 and 521 bits gives 66.
			nByteCount = ((ParamSet.bitLength(paramSet.data) + 7) >>> 3);
			FieldOps.ladderStep2(base_y, xCand, modulus, curvePerA, base_x, coordX, paramSet.state, field, yCand);
		}
		
		// Both halves are written at nByteCount bytes, so a 521-bit data value gives two 66-byte
		// arrays.
		keys.keyPartA = FieldOps.toBytes(field, nByteCount);
		keys.keyPartB = FieldOps.toBytes(yCand, nByteCount);
	}

	/**
	 * Passes when at least one of localKey and peerKey is present and each present key has
	 * getKeyLength bytes. Only with fullCheck and both keys present is localKey recomputed from
	 * peerKey and compared.
	 */
	public static boolean checkPeerKey(KeyContainer keys, boolean fullCheck)
	{
		Boolean bLocalKey, bPeerKey;
		
		bLocalKey = (keys.localKey != null) && (keys.localKey.length > 0);
		bPeerKey = (keys.peerKey != null) && (keys.peerKey.length > 0);

		if (!bLocalKey && !bPeerKey) {
			return false;
		}

		int nKeyLen = keys.getKeyLength();
		boolean fResult = true;

		// For example, under code 4 a 56-byte localKey fails here because 57 bytes are required.
		if(bLocalKey && (keys.localKey.length != nKeyLen))
			fResult = false;

		if(bPeerKey && (keys.peerKey.length != nKeyLen))
			fResult = false;

		try
		{
			if(fResult)
			{
				if (fullCheck && bLocalKey && bPeerKey) {
					byte[] temp = new byte[keys.getKeyLength()];

					if(keys.isTypeCode3())
						deriveFromScalar32(keys.peerKey, temp);
					else if(keys.isTypeCode4())
						deriveFromScalar57(keys.peerKey, temp);
					else if(keys.isTypeCode5())
						deriveFromBase32(keys.peerKey, temp);
					else if(keys.isTypeCode6())
						deriveFromScalar56(keys.peerKey, temp);
					else
						return false;

					// A derive method throws when lengths disagree, and the catch turns that into
					// false.
					fResult = ByteArrays.arraysEqual(keys.localKey, temp);
				}
			}
		}
		catch(Exception exc)
		{
			fResult = false;
		}
		
		return fResult;
	}

	/**
	 * Accepts a thirdPart, a keyPartA/keyPartB pair, or both. With fullCheck each present part is
	 * range-checked, and when both are present the pair must equal the one recomputed from
	 * thirdPart.
	 */
	public static boolean checkPairRelation(KeyContainer keys, boolean fullCheck)
	{
		boolean fVarA = false;
		int partALen = (keys.keyPartA == null) ? 0 : keys.keyPartA.length;
		int partBLen = (keys.keyPartB == null) ? 0 : keys.keyPartB.length;
		int thirdPartLen = (keys.thirdPart == null) ? 0 : keys.thirdPart.length;
		
		// A lone half of the pair with no thirdPart is rejected.
		if(thirdPartLen == 0 && (partALen == 0 || partBLen == 0)) {
			return false;
		}

		if(!fullCheck)
			return true;

		if(fullCheck)
		{
			ParamSet paramSet = keys.getParams();
			FieldElement modulus = new FieldElement(); 
			FieldElement curvePerA = new FieldElement(); 
			FieldElement modulo = new FieldElement(); 
			FieldElement base_x = new FieldElement(); 
			FieldElement base_y = new FieldElement();
			FieldElement coordA = new FieldElement();
			FieldElement coordB = new FieldElement();
			FieldElement coordX = new FieldElement();
			FieldElement xCand = new FieldElement();
			FieldElement verification2 = new FieldElement();
			FieldElement verification3 = new FieldElement();

			try
			{
				// modulo holds the data value and base_x the order; the other parameters are
				// converted against modulo.
				FieldElement.load(paramSet.data, 0, paramSet.data.length, modulo);
				FieldElement.load(paramSet.order, 0, paramSet.order.length, base_x);
				ParamSet.convertInto(paramSet.modulus, modulo, modulus);
				ParamSet.convertInto(paramSet.coefficientA, modulo, curvePerA);
				ParamSet.convertInto(paramSet.coefficientB, modulo, base_y);
				ParamSet.convertInto(paramSet.generator, modulo, xCand);
				
				if(partALen > 0)
					ParamSet.convertInto(keys.keyPartA, modulo, coordA);
				if(partBLen > 0)
					ParamSet.convertInto(keys.keyPartB, modulo, coordB);
				if(thirdPartLen > 0)
					FieldElement.load(keys.thirdPart, 0, keys.thirdPart.length, coordX);
				
				// Both coordinates must be below the data value before the pair is tested, by
				// checkEdwards for format 24577 or by checkWeierstrass otherwise.
				if(partALen > 0 && partBLen > 0)
				{
					if(paramSet.format == 24577)
					{
						if(FieldOps.compareFields(coordA, modulo, modulo) == -1 && FieldOps.compareFields(coordB, modulo, modulo) == -1)
							fVarA = true;
					}
					else
					{
						if(FieldOps.compareFields(coordA, modulo, modulo) == -1 && FieldOps.compareFields(coordB, modulo, modulo) == -1)
							fVarA = true;
					}
					
					if(!fVarA)
						return false;
					
					if(paramSet.format == 24577)
						fVarA = FieldOps.checkEdwards(coordA, coordB, modulus, curvePerA, modulo, paramSet.state);
					else
						fVarA = FieldOps.checkWeierstrass(coordA, coordB, modulus, curvePerA, modulo, paramSet.state);
					
					if(!fVarA)
						return false;
				}
				
				if(thirdPartLen > 0)
				{
					// thirdPart must be strictly below the loaded order value; any other value
					// fails here, before the pair is recomputed.
					fVarA = (FieldOps.compareFields(coordX, base_x, modulo) == -1);
				
					if(!fVarA)
						return false;
				
					// Recomputes the pair from thirdPart with the same ladder step that
					// deriveParts uses, and requires both coordinates to match exactly.
					if(partALen > 0 && partBLen > 0)
					{	
						if(paramSet.format == 24577)
						{
							FieldOps.ladderStep(base_y, xCand, modulo, modulus, coordX, paramSet.state, verification2, verification3);
							if(FieldOps.compareFields(coordA, verification2, modulo) != 0)
								return false;
							if(FieldOps.compareFields(coordB, verification3, modulo) != 0)
								return false;
						}
						else
						{
							FieldOps.ladderStep2(base_y, xCand, modulus, curvePerA, modulo, coordX, paramSet.state, verification2, verification3);
							if(FieldOps.compareFields(coordA, verification2, modulo) != 0)
								return false;
							if(FieldOps.compareFields(coordB, verification3, modulo) != 0)
								return false;
						}
					
						return true;
					}
				}
			}
			catch (Exception exc) {
				return false;
			}
		}
		
		// Reached with fVarA true when only the pair or only thirdPart was present and passed its
		// checks.
		return fVarA;
	}
	
	/**
	 * Replaces keyPartA and keyPartB with copies padded or trimmed to the parameter length before
	 * encoding, so the fields change as a side effect. Any failure is rethrown as
	 * ProtocolException.
	 */
	public byte[] exportEncoded(boolean bFull)
	{
		try
		{
			ParamSet paramSet = getParams();
			int expectedLen = paramSet.getLength();
			this.keyPartA = KeyContainer.padKey(keyPartA, expectedLen);
			this.keyPartB = KeyContainer.padKey(keyPartB, expectedLen);

			return ParamSet.encodeBlock(keyPartA, keyPartB, paramSet, bFull, false);
		}
		catch (Exception exc) {
			throw new ProtocolException(exc);
		}
	}

	/**
	 * Preallocates parameter-length arrays in one-element holders for decodeBlock; the fields are
	 * assigned only after decoding succeeds. getParams runs outside the try, so its failures are
	 * not wrapped.
	 */
	public void decodeKeyPair(byte[] encoded)
	{
		int length = encoded.length;
		byte[][] a = new byte[1][];
		byte[][] b = new byte[1][];
		ParamSet paramSet = getParams();
		int nLen = paramSet.getLength();

		a[0] = new byte[nLen];
		b[0] = new byte[nLen];
		
		try
		{
			ParamSet.decodeBlock(encoded, 0, length, paramSet, a, b);

			keyPartA = a[0];
			keyPartB = b[0];
		}
		catch (Exception exc) {
			throw new ProtocolException(exc);
		}
	}

	/**
	 * Shorter input gets zero bytes prepended, and longer input loses leading zero bytes while it
	 * is still too long. Null or exact-length input is returned as is.
	 */
	public static byte[] padKey(byte[] pcBytes, int expectedLen)
	{
		if (pcBytes == null || pcBytes.length == expectedLen)
		{
			return pcBytes;
		}
		
		if(pcBytes.length < expectedLen)
		{
			ByteArrayBuilder buf = new ByteArrayBuilder();
			
			// For example, a 30-byte input with expectedLen 32 gets two zero bytes in front of it.
			while(buf.count + pcBytes.length < expectedLen)
				buf.appendByte((byte)0);

			buf.append(pcBytes);

			return buf.toByteArray();
		}
		
		// Stops at the first nonzero byte, so a longer array that starts with a nonzero byte comes
		// back longer than expectedLen.
		while(pcBytes.length > 0 && pcBytes[0] == 0)
		{
			if(pcBytes.length > expectedLen)
				pcBytes = CryptoUtils.stripLeadingZero(pcBytes);
			else
				break;
		}
		
		return pcBytes;
	}

	/**
	 * Returns to the constructor's state and drops the cached params, so the next getParams
	 * refetches.
	 */
	public void reset()
	{
		typeCode = 0;
		thirdPart = null;
		keyPartA = null;
		keyPartB = null;
		localKey = null;
		peerKey = null;
		params = null;
	}
	
	/**
	 * Derives only when the source is present and the derived side is missing, so existing derived
	 * values are kept. A TlsException from derivation becomes ProtocolException.
	 */
	public void generateKeys()
	{
		if(this.hasThirdPart() && !this.hasFullKeyPair())
		{
			try
			{
				if(this.isOneOfBaseTypes())
					KeyContainer.deriveParts(this);
				else
				{
					// localKey is sized from the type first; for codes 3 and 4 the derivation then
					// requires peerKey to have that same length.
					this.localKey = new byte[this.getKeyLength()];
				
					if(this.isTypeCode3())
						KeyContainer.deriveFromScalar32(this.peerKey, this.localKey);
					else if(this.isTypeCode4())
						KeyContainer.deriveFromScalar57(this.peerKey, this.localKey);
					else if(this.isTypeCode5())
						KeyContainer.deriveFromBase32(this.peerKey, this.localKey);
					else if(this.isTypeCode6())
						KeyContainer.deriveFromScalar56(this.peerKey, this.localKey);
				}
			}
			catch(TlsException exc) 
			{
				throw new ProtocolException(exc);
			}
		}
	}
}
