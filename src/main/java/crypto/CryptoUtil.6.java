package crypto;
import java.util.Random;

public class CryptoUtil {
	/** Bits mask. */
	public final static int[] bits = {
			0x80,0x40,0x20,0x10,
			0x08,0x04,0x02,0x01,
		};

	public static final String LABEL = StringLookup.formatTriple(154, 17, 72);

	/** Guards the use of the cipher in {@link #decryptBytes}. */
	public static Object lock = new Object();

	/**
	 * Decrypt bytes.
	 * @param input Input bytes.
	 * @param keys Key and IV bytes, may be null.
	 * @param name Password from which the key is derived when no keys are given.
	 * @param transformName Transformation name, may be null.
	 * @return The decrypted bytes.
	 */
	public static byte[] decryptBytes(final byte[] input, final byte[] keys, 
			final String name, final String transformName) {
		byte[] ret = input;
		if ((transformName != null) && (! transformName.equalsIgnoreCase(StringLookup.formatTriple(1666, 4, 46)))) {
			String oName = transformName.toLowerCase();
			if (oName.equals(StringLookup.formatTriple(1670, 10, 101))) {
				CipherBase cipher = null;
				try {
					cipher = SslUtil.parseSpec(StringLookup.formatTriple(1680, 3, 41));
				} catch (Exception e) {
					throw new ValidationException(271, ValidationException.createFrom(e));
				}
				cipher.mode = 1;
				
				try {
					byte[] skey = new byte[32];
					byte[] siv = new byte[16];
					if (keys != null) {
						System.arraycopy(keys, 0, skey, 0, skey.length);
						System.arraycopy(keys, skey.length, siv, 0, siv.length);
					}
					else {
						// Derive the key from two counter-prefixed digests of the password
						byte[] theNameBytes = Base64Utils.toDefaultBytes(name);
						StreamDigest digest = SslUtil.lookupCipher(StringLookup.formatTriple(1683, 4, 107));
						byte[] theTmpBytes = new byte[]{0,0,0,0};
						digest.update2(theTmpBytes, 0, theTmpBytes.length);
						System.arraycopy(theTmpBytes, 0, skey, 0, theTmpBytes.length);
						digest.digest(theNameBytes, 0, theNameBytes.length);
						System.arraycopy(digest.buffer, 0, skey, 0, 20);
						digest.reset();
						theTmpBytes = new byte[]{0,0,0,1};
						digest.update2(theTmpBytes, 0, theTmpBytes.length);
						System.arraycopy(theTmpBytes, 0, skey, 20, theTmpBytes.length);
						digest.digest(theNameBytes, 0, theNameBytes.length);
						System.arraycopy(digest.buffer, 0, skey, 20, 12);
					}
					synchronized (lock) {
						ret = cipher.createProcessor(skey, siv).process(input, 0, input.length);
					}
				}
				catch (Exception e) {
					throw new ValidationException(e, 271, 
							StringLookup.formatTriple(1687, 55, 83) + ValidationException.createFrom(e) + ").");
				}
			}
			else {
				throw new ValidationException(271,
						StringLookup.formatTriple(1742, 60, 119) + oName + "\".");
			}
		}
		return ret;
	}
	
	/**
	 * Create request.
	 * @param sessionKey Session key element.
	 * @param skey Password for the key derivation.
	 * @param keyPair Key pair.
	 * @param entry Entry with further elements, may be null.
	 * @return The request bytes.
	 */
	public static byte[] encodeRequest(final CachedSequenceCodec sessionKey, final String skey, final KeyManager2 keyPair, final KeyEntry entry) {
		EncodedPayload envelopedKey;
		if (keyPair.isRsaMode()) {//Envelop rsa
			KeyBundle rsaKey = keyPair.buildRsaKey();
			//Build content
			DerChainDecoder rsa = new DerChainDecoder();
			rsa.header.value = 0; 
			rsa.stage1.contents = padLeadingZero(rsaKey.modulus);
			rsa.stage2.contents = padLeadingZero(rsaKey.publicExponent);
			rsa.stage3.contents = padLeadingZero(rsaKey.privateExponent);
			rsa.stage4.contents = padLeadingZero(rsaKey.prime1);
			rsa.stage5.contents = padLeadingZero(rsaKey.prime2);
			rsa.stage6.contents = padLeadingZero(rsaKey.exponent1);
			rsa.stage7.contents = padLeadingZero(rsaKey.exponent2);
			rsa.stage8.contents = padLeadingZero(rsaKey.coefficient);
			rsa.optionalField.flag = false;
			
			envelopedKey = new EncodedPayload();
			envelopedKey.header.value = 0;
			envelopedKey.body.header.value = StringConstants.stringConstant09;
			envelopedKey.content.contents = rsa.toBytes(); 
			envelopedKey.flags.flag = true;
		}
		else if (keyPair.isCrtMode()) {//Envelop crt
			CrtKeyData crtKey = keyPair.buildCrtKey();
			//Build content
			TripleSequenceCodec crt = new TripleSequenceCodec();
			crt.third.contents = padLeadingZero(crtKey.qinvValue);
			crt.first.contents = padLeadingZero(crtKey.dpValue);
			crt.second.contents = padLeadingZero(crtKey.dqValue);
			BerReader dq = new ChannelDefaults();
			dq.contents = padLeadingZero(crtKey.qValue); 
			//Outer enveloped key
			envelopedKey = new EncodedPayload();
			envelopedKey.header.value = 0;
			envelopedKey.body.header.value = StringConstants.stringConstant04;
			envelopedKey.body.content = crt;
			envelopedKey.content.contents = dq.toBytes(); 
			envelopedKey.flags.flag = true;
		}
		else if (!keyPair.isKeyBMode() && !keyPair.isPlainMode()) {
			envelopedKey = null;
		}
		else {//Envelop key b
			KeyContainer keyB;
			if (keyPair.isKeyBMode()) {
				keyB = keyPair.getKeyB();
			}
			else {
				keyB = keyPair.getKeyA();
			}
			//Build content
			envelopedKey = new EncodedPayload();
			envelopedKey.header.value = 0;
			if (keyB.isSpecialType()) {//Encoded bytes
				BerNode bom = new BerNode();
				bom.setValue(keyB.peerKey);
				envelopedKey.content.contents = bom.toByteArray(); 
				envelopedKey.body.header.value = keyB.getTypeName();
				envelopedKey.body.content.flag = false;
				envelopedKey.flags.flag = false;
				// Full key pair
				if (keyB.hasFullKeyPair()) {
					envelopedKey.header.value = 1;
					bom = new BerNode();
					bom.setTag(keyB.localKey, 129);
					envelopedKey.extra = bom.toByteArray();
				}
			}
			else {//Need further process
				BerNode peer = new BerNode();
				peer.reset();
				peer.setLength(1);
				peer.setTag(KeyContainer.padKey(keyB.thirdPart, 
						KeyContainer.keyLengthForCode(keyB.getParamCode())), 4);
				byte[] keyBytes = keyB.exportEncoded(false);
				peer.writeByte(161);
				peer.writeBytes(keyBytes, 3);
				peer.closeFirst();
				peer.closeSecond();
				envelopedKey.content.contents = peer.toByteArray();
				OidValue oid = new OidValue();
				oid.value = keyB.getTypeName();
				envelopedKey.body.header.value = StringConstants.stringConstant15;
				envelopedKey.body.content = oid;
				envelopedKey.flags.flag = true;
			}
		}
		// Encrypted key.
		SequenceWithPair salt = new SequenceWithPair();
		byte[] theSalt = SslUtil.randomBytes(8);
		// Fill the salt with random data.
		SslUtil.fillRandom(theSalt, 0, theSalt.length);
		salt.header.contents = theSalt;
		salt.body.value = 2000;
		//Prepare info
		PairCodec info = new PairCodec();
		info.firstStage.header.value = StringConstants.stringConstant36;
		info.firstStage.content = salt;
		byte[] data = encodeRequestPart(envelopedKey.toBytes(), StringConstants.stringConstant36, salt.header.contents, 
				salt.body.value, skey);
		info.secondStage.contents = data;
		//The attributes
		StubWrapper attrs = new StubWrapper();
		attrs.header.value = StringConstants.stringConstant32;
		BerReader ela = new OctetString();
		ela.contents = Base64Utils.intToBytes4(0x01000000);
		attrs.body.elements.add(ela);
		//The second one
		WrapperBase secondAttrs = new StubWrapper();
		secondAttrs.header.value = StringConstants.stringConstant25;
		// Random string of 18 digits
		String theEla = "";
		Random random = new Random();
		for(int i = 0; i < 18; i++) {
			theEla = TextUtil.newBuilder(theEla).append(random.nextInt(9)).toString();
		}
		BerReader theStation = new BerReader();
		theStation.tag = 30;
		theStation.contents = Base64Utils.getBytesCharset(theEla, StringLookup.formatTriple(1845, 8, 50));
		secondAttrs.body.elements.add(theStation);
		//Outer key
		DecryptingNode outerKey = new DecryptingNode();
		outerKey.header.value = StringConstants.stringConstant40;
		outerKey.filter.value = info;
		outerKey.codec.elements.add(attrs);
		outerKey.codec.elements.add(secondAttrs);
		SequenceBuilder outerSeq = new SequenceBuilder();
		outerSeq.elements.add(outerKey);
		BerReader outer = new ChunkedDecoder();
		outer.contents = outerSeq.toBytes();
		//Packet
		Asn1Element packet = new Asn1Element();
		packet.header.value = StringConstants.stringConstant29;
		packet.content.value = outer;
		//Session key
		ValueHolder secKey = new ValueHolder();
		secKey.contents = sessionKey.toBytes();
		SequenceBuilder innerSeq = new SequenceBuilder();
		addElement(innerSeq, attrs, secKey); 
		//Other infos.
		if (entry != null) {
			KeyEntry[] subEntries = entry.getSubEntries();
			for(int i = 0; i < subEntries.length; i++) {
				ValueHolder hold = new ValueHolder();
				hold.contents = subEntries[i].getRawData();
				addElement(innerSeq, null, hold); 
			}
		}
		// Refill the same salt with new random data for the inner part.
		SslUtil.fillRandom(theSalt, 0, theSalt.length);
		salt.header.contents = theSalt;
		//Build up the data
		CompositeCodec innerData = new CompositeCodec();
		innerData.header.value = 0;
		MixedCascadeCipher part = innerData.secondStage;
		part.header.value = StringConstants.stringConstant29;
		part.content.header.value = StringConstants.stringConstant22;
		part.content.content = salt;
		//encrypted part
		part.firstStage.contents = encodeRequestPart(innerSeq.toBytes(), StringConstants.stringConstant22, 
				salt.header.contents, salt.body.value, skey);
		//Save the data
		Asn1Element enc = new Asn1Element();
		enc.header.value = StringConstants.stringConstant26;
		enc.content.value = innerData;
		SequenceNode dataSeq = new SequenceNode();
		dataSeq.elements.add(packet);
		dataSeq.elements.add(enc);
		//Seal data
		FramedCodec hmacKey = new FramedCodec();
		hmacKey.prefixDecoder.algorithm.header.value = StringConstants.stringConstant38;
		hmacKey.prefixDecoder.algorithm.content.flag = false;
		//Generate random salt
		byte[] macSalt = new byte[20];
		SslUtil.fillRandom(macSalt, 0, 20);
		hmacKey.bodyDecoder.contents = macSalt;
		byte[] sealData = dataSeq.toBytes();
		SeedExpander expander = new SeedExpander();
		expander.salt = macSalt;
		expander.algorithm = StringLookup.formatTriple(2490, 4, 5);
		expander.password = skey;
		//Now build up the key
		byte[] result;
		try {
			byte[] source = new byte[64];
			for(int i = 0; i < 64; i++) {
				source[i] = 3;
			}
			byte[] newKey = expander.expand(1, source, 20);
			DataHolder func = SslUtil.lookupMac(StringLookup.formatTriple(2494, 8, 28));
			func.setData(newKey);
			result = func.digest(sealData);
		} catch (Exception e) {
			throw new ValidationException(222, StringLookup.formatTriple(2502, 38, 76));
		}
		hmacKey.prefixDecoder.digest.contents = result;
		hmacKey.flagCodec.flag = false;
		ChainedDecoder theContentData = new ChainedDecoder();
		theContentData.lengthReader.value = 3;
		theContentData.innerReader.header.value = StringConstants.stringConstant29;
		theContentData.innerReader.content.value = new OctetString(dataSeq.toBytes());
		theContentData.outerReader = hmacKey;
		return theContentData.toBytes();
	}
	
	/**
	 * Parse key.
	 * @param keys Target for the parsed key.
	 * @param data Encoded data.
	 * @param password Password.
	 */
	public static void parseResponse(KeyManager2 keys, byte[] data, String password) {
		try {
			byte[] nkey = new byte[0];
			byte[] skey = new byte[32];
			byte[] siv = new byte[16];
			ByteBufferStream buffer = new ByteBufferStream(data);

			String block = buffer.readString();
			if (! block.equalsIgnoreCase(ChainKeyStore.TYPE_NAME)) {
				throw new ValidationException(StringLookup.formatTriple(11635, 21, 104));
			}
			String firstType = buffer.readLengthPrefixedString().toLowerCase();
			// Key derivation algorithm name.
			String algName  = buffer.readLengthPrefixedString();
			int iterationCount;
			if (algName.equalsIgnoreCase(StringLookup.formatTriple(11656, 4, 60))) {
				buffer.readLengthPrefixedString();
				iterationCount = 0;
			}
			else {
				buffer.readInt();
				nkey = buffer.readLengthPrefixedBytes();
				iterationCount = buffer.readInt();
			}
			buffer.readInt();
			buffer.readInt();
			//Derive the key
			ChainKeyStore.deriveKey(password, algName, nkey, 
					iterationCount, skey, siv);
			//Algorithm name
			String stage = buffer.readLengthPrefixedString();
			if (stage.equalsIgnoreCase(StringLookup.formatTriple(11660, 7, 2))) {
				buffer.readLengthPrefixedBytes();
				buffer.readLengthPrefixedBytes();
			}
			else if (stage.equalsIgnoreCase(StringLookup.formatTriple(11667, 7, 86))) {
				buffer.readLengthPrefixedBytes();
				buffer.readLengthPrefixedBytes();
				buffer.readLengthPrefixedBytes();
				buffer.readLengthPrefixedBytes();
			}
			else if (stage.startsWith(StringLookup.formatTriple(11674, 11, 48))) {
				buffer.readLengthPrefixedString();
				buffer.readLengthPrefixedBytes();
			}
			else if (stage.equalsIgnoreCase(StringLookup.formatTriple(11685, 11, 2))|| stage.equalsIgnoreCase(StringLookup.formatTriple(11696, 9, 60))) {
				buffer.readLengthPrefixedBytes();
			}
			//Length of the encrypted block
			int count = buffer.readInt();
			if (algName.equalsIgnoreCase(StringLookup.formatTriple(11705, 6, 75))) {
				CipherBase cipher = null;
				if (firstType.startsWith(StringLookup.formatTriple(11711, 3, 71))) {
					try {
						cipher = SslUtil.parseSpec(StringLookup.formatTriple(11739, 3, 55));
					} catch (Exception e) {
						throw new ValidationException(271, ValidationException.createFrom(e));
					}
					//Parse the cipher mode padding
					if (firstType.indexOf(StringLookup.formatTriple(11742, 4, 109)) > 0) {
						cipher.mode = 1;
					}
					else if (firstType.indexOf(StringLookup.formatTriple(11746, 4, 26)) > 0) {
						cipher.mode = 6;
					}
					else {
						throw new ValidationException(StringLookup.formatTriple(11750, 25, 55) + firstType);
					}
					cipher.version = 1;
					//Decrypt data
					byte[] raw = cipher.createProcessor(skey, siv).process(buffer.readBytes(count), 0, count);
					//Replace the buffer content with the decrypted data
					buffer.reset();
					buffer.writeBytes(raw, 0, raw.length);
				}
				else {
					throw new ValidationException(StringLookup.formatTriple(11714, 25, 6) + firstType);
				}
			}
			buffer.readInt();
			buffer.readInt();
			String string3 = buffer.readLengthPrefixedString();
			if (string3.equalsIgnoreCase(StringLookup.formatTriple(11775, 7, 45))) {
				keys.state = 1;
				keys.rsaKey.modulus = (buffer.readLengthPrefixedBytes());
				keys.rsaKey.publicExponent = (buffer.readLengthPrefixedBytes());
				keys.rsaKey.privateExponent = (buffer.readLengthPrefixedBytes());
				keys.rsaKey.coefficient = (buffer.readLengthPrefixedBytes());
				keys.rsaKey.prime1 = (buffer.readLengthPrefixedBytes());
				keys.rsaKey.prime2 = (buffer.readLengthPrefixedBytes());
			}
			else if (string3.equalsIgnoreCase(StringLookup.formatTriple(11782, 7, 13))) {
				keys.state = 2;
				//CRT
				keys.crtKey.dpValue = (buffer.readLengthPrefixedBytes());
				keys.crtKey.dqValue = (buffer.readLengthPrefixedBytes());
				keys.crtKey.qinvValue = (buffer.readLengthPrefixedBytes());
				keys.crtKey.pValue = (buffer.readLengthPrefixedBytes());
				keys.crtKey.qValue = (buffer.readLengthPrefixedBytes());
			}
			else if (string3.startsWith(StringLookup.formatTriple(11789, 11, 81))) {
				keys.state = 3;
				//Key A
				keys.keyA.typeCode = ECCurveParams.curveIdFromName(buffer.readLengthPrefixedString());
				keys.keyA.setParameters(buffer.readLengthPrefixedBytes());
				keys.keyA.thirdPart = 
					KeyContainer.padKey(buffer.readLengthPrefixedBytes(), keys.keyA.getKeyLength());
			}
			else if (string3.equalsIgnoreCase(StringLookup.formatTriple(11800, 11, 8))) {
				byte[] newPriv = buffer.readLengthPrefixedBytes();
				byte[] pubKey = buffer.readLengthPrefixedBytes();
				String name = buffer.readLengthPrefixedString();
				// Only the first half of the second value is kept
				byte[] cleaned = new byte[pubKey.length / 2];
				System.arraycopy(pubKey, 0, cleaned, 0, cleaned.length);
				keys.state = 4;
				//Key B
				keys.keyB.typeCode = 3;
				keys.keyB.peerKey = cleaned;
				keys.keyB.localKey = newPriv;
				keys.attributes.put(StringLookup.formatTriple(11811, 7, 79), name);
			}
			else if (string3.equalsIgnoreCase(StringLookup.formatTriple(11818, 9, 124))) {
				byte[] newPriv = buffer.readLengthPrefixedBytes();
				byte[] pubKey = buffer.readLengthPrefixedBytes();
				String name = buffer.readLengthPrefixedString();
				// Only the first half of the second value is kept
				byte[] cleaned = new byte[pubKey.length / 2];
				System.arraycopy(pubKey, 0, cleaned, 0, cleaned.length);
				keys.state = 4;
				//Key B
				keys.keyB.typeCode = 4;
				keys.keyB.peerKey = cleaned;
				keys.keyB.localKey = newPriv;
				keys.attributes.put(StringLookup.formatTriple(11827, 7, 89), name);
			}
		} catch (ValidationException e) {
			throw e;
		} catch (TlsException e) {
			throw new ValidationException(271, StringLookup.formatTriple(11834, 38, 32) + ValidationException.createFrom(e));
		} catch (Exception e) {
			throw new ValidationException(271, StringLookup.formatTriple(11872, 38, 43) + ValidationException.createFrom(e));
		}
	}

}
