package crypto;
import java.util.Hashtable;
import java.util.Map;

public class CryptoUtil {
	public static final int[] BIT_MASKS = {128, 64, 32, 16, 8, 4, 2, 1};

	public static final String LABEL_TEXT = IntFormatter3.formatTriple(123, 14, 42);

	public static final String SUFFIX_TEXT = IntFormatter3.formatTriple(137, 17, 23);

	public static final String KEY_TYPE_TEXT = IntFormatter3.formatTriple(176, 20, 42);

	public static final String KEY_DATA_ERROR = IntFormatter3.formatTriple(389, 58, 56);

	public static final String EC_KEY_TYPE_FIRST = IntFormatter3.formatTriple(447, 19, 75);

	public static final String EC_KEY_TYPE_SECOND = IntFormatter3.formatTriple(466, 19, 69);

	public static final String EC_KEY_TYPE_THIRD = IntFormatter3.formatTriple(485, 19, 80);

	public static final String RSA_KEY_TYPE = IntFormatter3.formatTriple(504, 7, 12);

	public static final String CRT_KEY_TYPE = IntFormatter3.formatTriple(511, 7, 86);

	public static final String KEY_B_TYPE = IntFormatter3.formatTriple(518, 11, 72);

	public static final String KEY_B_ALT_TYPE = IntFormatter3.formatTriple(529, 9, 17);

	/**
	 * Copies the fields of keyData into km by key type; km is reset first, so fields that are null
	 * in keyData stay at their reset values. An unknown keyType leaves km reset with no state set.
	 */
	public static void applyMessage(KeyManager2 km, KeyData keyData) {
		km.reset();
		if (keyData.keyType == 1) {
			RsaPrivateKey k = (RsaPrivateKey) keyData;
			km.state = 1;
			if (k.publicExponent != null) {
				km.rsaKey.publicExponent = k.publicExponent.toByteArray();
			}
			if (k.modulus != null) {
				km.rsaKey.modulus = k.modulus.toByteArray();
			}
			if (k.prime1 != null) {
				km.rsaKey.prime1 = k.prime1.toByteArray();
			}
			if (k.prime2 != null) {
				km.rsaKey.prime2 = k.prime2.toByteArray();
			}
			if (k.exponent1 != null) {
				km.rsaKey.exponent1 = k.exponent1.toByteArray();
			}
			if (k.exponent2 != null) {
				km.rsaKey.exponent2 = k.exponent2.toByteArray();
			}
			if (k.coefficient != null) {
				km.rsaKey.coefficient = k.coefficient.toByteArray();
			}
			if (k.privateExponent != null) {
				km.rsaKey.privateExponent = k.privateExponent.toByteArray();
			}
		} else if (keyData.keyType == 2) {
			BigIntegerParams k = (BigIntegerParams) keyData;
			km.state = 2;
			if (k.modulus != null) {
				km.crtKey.modulus = k.modulus.toByteArray();
			}
			if (k.exponent != null) {
				km.crtKey.exponent = k.exponent.toByteArray();
			}
			if (k.publicKey != null) {
				km.crtKey.publicKey = k.publicKey.toByteArray();
			}
			if (k.privateKey != null) {
				km.crtKey.privateKey = k.privateKey.toByteArray();
			}
			if (k.prime != null) {
				km.crtKey.prime = k.prime.toByteArray();
			}
		} else if (keyData.keyType == 3) {
			ECCurveParams k = (ECCurveParams) keyData;
			// For types 3 and 4 the state is taken from keyType, which is 3 or 4 on these
			// branches.
			km.state = k.keyType;
			km.keyA.typeCode = k.curveId;
			if (k.modulus != null) {
				// Curve values are padded to the key length of keyA, which depends on the typeCode
				// set just above, so that assignment must come first.
				km.keyA.keyPartA = KeyContainer.padKey(k.modulus.toByteArray(), km.keyA.getKeyLength());
			}
			if (k.coefficient != null) {
				km.keyA.keyPartB = KeyContainer.padKey(k.coefficient.toByteArray(), km.keyA.getKeyLength());
			}
			if (k.order != null) {
				km.keyA.thirdPart = KeyContainer.padKey(k.order.toByteArray(), km.keyA.getKeyLength());
			}
		} else if (keyData.keyType == 4) {
			KeyMaterial2 k = (KeyMaterial2) keyData;
			km.state = k.keyType;
			km.keyB.typeCode = k.keySize;
			if (k.publicKey != null) {
				// The presence check is on the BigInteger field but the stored value is the
				// separate byte array field.
				km.keyB.localKey = k.publicKeyBytes;
			}
			if (k.privateKey != null) {
				km.keyB.peerKey = k.privateKeyBytes;
			}
		}
	}

	/**
	 * Parses a text key file of header lines and base64 sections into km; throws ProtocolException
	 * 271 for an unknown layout or key type and 280 for bad key data.
	 */
	public static void parseKeyValueBlock(KeyManager2 km, String text, String password) {
		Hashtable properties = new Hashtable<String, String>();
		Map chunks = new Hashtable();
		int ends = text.length();
		String[] line = { "" };
		int lineStart = 0;
		while (lineStart < ends) {
			lineStart = readLine(text, lineStart, line);
			line[0] = line[0].trim();
			// Only the first colon splits the line, so the value may itself contain colons; lines
			// without a colon are skipped.
			if (line[0].contains(":")) {
				int sep = line[0].indexOf(":");
				String key = line[0].substring(0, sep).trim();
				String value = line[0].substring(sep + 1).trim();
				// A repeated key replaces the earlier value, so the last occurrence wins.
				properties.put(key, value);
				// the value gives how many following lines belong to this section
				if (key.equals(IntFormatter3.formatTriple(14256, 12, 8))) {
					int lines = Integer.parseInt(value);
					String chunk = "";
					for (int i = 0; i < lines; i++) {
						lineStart = readLine(text, lineStart, line);
						line[0] = line[0].trim();
						chunk = TextUtil.newBuilder(chunk).append(line[0]).toString();
					}
					chunks.put(IntFormatter3.formatTriple(14268, 6, 108), chunk);
				}
				if (key.equals(IntFormatter3.formatTriple(14274, 13, 118))) {
					int lines = Integer.parseInt(value);
					String chunk = "";
					for (int i = 0; i < lines; i++) {
						lineStart = readLine(text, lineStart, line);
						line[0] = line[0].trim();
						chunk = TextUtil.newBuilder(chunk).append(line[0]).toString();
					}
					chunks.put(IntFormatter3.formatTriple(14287, 7, 73), chunk);
				}
			}
		}
		// checks the header fields and values required by either supported layout
		boolean valid = false;
		String keyType;
		if (properties.containsKey(IntFormatter3.formatTriple(14294, 21, 99))) {
			if (properties.containsKey(IntFormatter3.formatTriple(14315, 10, 94)) && properties.containsKey(IntFormatter3.formatTriple(14325, 7, 108))
					&& properties.containsKey(IntFormatter3.formatTriple(14332, 12, 40)) && properties.containsKey(IntFormatter3.formatTriple(14344, 13, 26))
					&& properties.containsKey(IntFormatter3.formatTriple(14357, 11, 109))) {
				String desc = (String) properties.get(IntFormatter3.formatTriple(14368, 21, 58));
				if (desc.equals(IntFormatter3.formatTriple(14389, 7, 41)) || desc.equals(IntFormatter3.formatTriple(14396, 7, 15))
						|| desc.equals(IntFormatter3.formatTriple(14403, 7, 51)) || desc.equals(IntFormatter3.formatTriple(14410, 11, 30))
						|| desc.equals(IntFormatter3.formatTriple(14421, 9, 65)) || desc.equals(IntFormatter3.formatTriple(14430, 19, 101))
						|| desc.equals(IntFormatter3.formatTriple(14449, 19, 51)) || desc.equals(IntFormatter3.formatTriple(14468, 19, 52))) {
					String format = (String) properties.get(IntFormatter3.formatTriple(14487, 10, 78));
					if (format.equals(IntFormatter3.formatTriple(14497, 10, 14))) {
						valid = properties.containsKey(IntFormatter3.formatTriple(14507, 14, 47))
								&& properties.containsKey(IntFormatter3.formatTriple(14521, 13, 67))
								&& properties.containsKey(IntFormatter3.formatTriple(14534, 13, 61))
								&& properties.containsKey(IntFormatter3.formatTriple(14547, 18, 97))
								&& properties.containsKey(IntFormatter3.formatTriple(14565, 11, 63));
					} else valid = format.equals(IntFormatter3.formatTriple(14576, 4, 17));
				}
			}
		} else if ((properties.containsKey(IntFormatter3.formatTriple(14580, 21, 117)) || properties.containsKey(IntFormatter3.formatTriple(14601, 21, 29)))
				&& properties.containsKey(IntFormatter3.formatTriple(14622, 10, 96)) && properties.containsKey(IntFormatter3.formatTriple(14632, 7, 62))
				&& properties.containsKey(IntFormatter3.formatTriple(14639, 12, 17)) && properties.containsKey(IntFormatter3.formatTriple(14651, 13, 14))
				&& properties.containsKey(IntFormatter3.formatTriple(14664, 11, 123))) {
			// The value is looked up under a separate name here, so the key type can be read from
			// a field other than the one just tested.
			if (properties.containsKey(IntFormatter3.formatTriple(14675, 21, 29))) {
				keyType = (String) properties.get(IntFormatter3.formatTriple(14696, 21, 117));
			} else keyType = (String) properties.get(IntFormatter3.formatTriple(14717, 21, 97));
			if (keyType.equals(IntFormatter3.formatTriple(14738, 7, 47)) || keyType.equals(IntFormatter3.formatTriple(14745, 7, 0))
					|| keyType.equals(IntFormatter3.formatTriple(14752, 7, 27)) || keyType.equals(IntFormatter3.formatTriple(14759, 11, 72))
					|| keyType.equals(IntFormatter3.formatTriple(14770, 9, 10)) || keyType.equals(IntFormatter3.formatTriple(14779, 19, 0))
					|| keyType.equals(IntFormatter3.formatTriple(14798, 19, 81)) || keyType.equals(IntFormatter3.formatTriple(14817, 19, 33))) {
				String format = (String) properties.get(IntFormatter3.formatTriple(14836, 10, 91));
				valid = format.equals(IntFormatter3.formatTriple(14846, 10, 2)) || format.equals(IntFormatter3.formatTriple(14856, 4, 92));
			}
		}
		if (valid) {
			keyType = (String) properties.get(IntFormatter3.formatTriple(9674, 10, 58));
			String blobData = (String) chunks.get(IntFormatter3.formatTriple(9684, 6, 111));
			String ivData = (String) chunks.get(IntFormatter3.formatTriple(9690, 7, 23));
			byte[] derivedKey = null;
			if (properties.containsKey(IntFormatter3.formatTriple(9697, 21, 21))) {
				if (keyType.equalsIgnoreCase(IntFormatter3.formatTriple(9718, 10, 112))) {
					// derives the key from the password with the parameters given in the header
					try {
						KeyDeriver derivation = new KeyDeriver();
						String algorithm = (String) properties.get(IntFormatter3.formatTriple(9728, 14, 19));
						if (Base64Utils.equalsIgnoreCaseStr(algorithm, TripleFormatter.formatTripleNinth(0, 7, 96))) {
							// If the algorithm matches none of the three names, variant keeps
							// whatever default KeyDeriver gives it.
							derivation.variant = 0;
						} else if (algorithm.equalsIgnoreCase(TripleFormatter.formatTripleNinth(7, 7, 102))) {
							derivation.variant = 1;
						} else if (algorithm.equalsIgnoreCase(TripleFormatter.formatTripleNinth(14, 8, 92))) {
							derivation.variant = 2;
						}
						derivation.memoryCost = Integer.parseInt((String) properties.get(IntFormatter3.formatTriple(9742, 13, 0)));
						derivation.passes = Integer.parseInt((String) properties.get(IntFormatter3.formatTriple(9755, 13, 92)));
						derivation.parallelism = Integer.parseInt((String) properties.get(IntFormatter3.formatTriple(9768, 18, 78)));
						derivation.password = Base64Utils.decodeText((String) properties.get(IntFormatter3.formatTriple(9786, 11, 78)));
						// This uses the platform default charset, so the derived key depends on
						// that charset for passwords with non-ASCII characters.
						byte[] passwordBytes = password.getBytes();
						derivedKey = derivation.deriveKey(passwordBytes, 0, passwordBytes.length);
					} catch (Exception e) {
						// Any failure while parsing the derivation parameters or deriving the key
						// is reported as the same key data error, so the cause is not carried
						// along.
						throw new ProtocolException(280, KEY_DATA_ERROR);
					}
				}
			}
			// The second blob is decoded from base64 and then passed with the derived key, the
			// password and the key type; derivedKey stays null when the header carries no
			// derivation parameters or the key type does not match.
			ByteBufferStream bufIV = new ByteBufferStream(encodeAesKey(encodeBase64(Base64Utils.toDefaultBytes(ivData)), derivedKey, password, keyType));
			ByteBufferStream bufKey = new ByteBufferStream(encodeBase64(blobData.getBytes()));
			String typeIdentifier;
			try {
				typeIdentifier = bufKey.readLengthPrefixedString();
			} catch (ProtocolException e) {
				String HELP = IntFormatter3.formatTriple(9797, 107, 80);
				throw new ProtocolException(e, 271, HELP);
			}
			if (typeIdentifier.equalsIgnoreCase(RSA_KEY_TYPE)) {
				km.state = 1;
				try {
					km.rsaKey.publicExponent = bufKey.readLengthPrefixedBytes();
					km.rsaKey.modulus = bufKey.readLengthPrefixedBytes();
					// Public fields come from the key blob and private fields from the decoded
					// second blob; the read order within each buffer must match the order in which
					// the fields were written.
					km.rsaKey.privateExponent = bufIV.readLengthPrefixedBytes();
					km.rsaKey.prime1 = bufIV.readLengthPrefixedBytes();
					km.rsaKey.prime2 = bufIV.readLengthPrefixedBytes();
					km.rsaKey.coefficient = bufIV.readLengthPrefixedBytes();
				} catch (Exception e) {
					throw new ProtocolException(280, KEY_DATA_ERROR);
				}
			} else if (typeIdentifier.equalsIgnoreCase(CRT_KEY_TYPE)) {
				km.state = 2;
				try {
					km.crtKey.modulus = bufKey.readLengthPrefixedBytes();
					km.crtKey.exponent = bufKey.readLengthPrefixedBytes();
					km.crtKey.publicKey = bufKey.readLengthPrefixedBytes();
					km.crtKey.privateKey = bufKey.readLengthPrefixedBytes();
					km.crtKey.prime = bufIV.readLengthPrefixedBytes();
				} catch (Exception e) {
					throw new ProtocolException(280, KEY_DATA_ERROR);
				}
			} else if (typeIdentifier.equalsIgnoreCase(KEY_B_TYPE) || typeIdentifier.equalsIgnoreCase(KEY_B_ALT_TYPE)) {
				km.state = 4;
				byte[] publicKey;
				byte[] privateKey;
				try {
					// Both buffers must be read before any field of km.keyB is set, so a read
					// failure leaves keyB untouched apart from the state already set to 4.
					privateKey = bufIV.readLengthPrefixedBytes();
					publicKey = bufKey.readLengthPrefixedBytes();
				} catch (Exception e) {
					throw new ProtocolException(280, KEY_DATA_ERROR);
				}
				// The typeCode follows the matched identifier: 3 for KEY_B_TYPE and 4 for
				// KEY_B_ALT_TYPE, compared without regard to case.
				km.keyB.typeCode = typeIdentifier.equalsIgnoreCase(KEY_B_TYPE) ? 3 : 4;
				km.keyB.localKey = publicKey;
				km.keyB.peerKey = privateKey;
			} else if (typeIdentifier.equalsIgnoreCase(EC_KEY_TYPE_FIRST) || typeIdentifier.equalsIgnoreCase(EC_KEY_TYPE_SECOND)
					|| typeIdentifier.equalsIgnoreCase(EC_KEY_TYPE_THIRD)) {
				km.state = 3;
				try {
					String curveName = bufKey.readLengthPrefixedString();
					km.keyA.typeCode = ECCurveParams.curveIdFromName(curveName);
					byte[] setPublic = bufKey.readLengthPrefixedBytes();
					km.keyA.decodeKeyPair(setPublic);
					km.keyA.thirdPart = bufIV.readLengthPrefixedBytes();
				} catch (Exception e) {
					throw new ProtocolException(280, KEY_DATA_ERROR);
				}
			} else {
				throw new ProtocolException(271, IntFormatter3.formatTriple(9904, 69, 22));
			}
		} else {
			String hintFormat = IntFormatter3.formatTriple(9612, 62, 65);
			throw new ProtocolException(271, hintFormat);
		}
	}

	/**
	 * Reads a DER key block, decrypts it first when valueSign is set, and parses it by its
	 * algorithm OID; any failure, including ProtocolExceptions thrown inside, is wrapped as error
	 * 271 with the cause's description.
	 */
	public static void decodeSignedBlock(KeyManager2 km, byte[] data, boolean autoDetect, boolean valueSign, String password) {
		try {
			// With autoDetect the input is treated as base64 text and decoded; otherwise it is
			// taken as raw DER.
			byte[] csrBlob = autoDetect ? encodeBase64(data) : data;
			String oidValue;
			if (valueSign) {
				// reads the encryption parameters and decrypts the wrapped data
				String cipherName;
				String macName;
				byte[] iv;
				byte[] fullBuffer;
				int iterations;
				BerNode root = new BerNode(csrBlob);
				// The encrypted payload is the second child of the first element; the first child
				// holds the algorithm identifier and its parameters.
				byte[] cipherData = root.getChild(0).getChildBytes(1);
				String encParam1 = root.getChild(0).getChild(0).getString();
				if (encParam1.equals(IntFormatter3.formatTriple(10228, 21, 120))) {
					String format = root.getChild(0).getChild(0).getChild(1).getChild(0).getString();
					BerNode encParam2 = root.getChild(0).getChild(0).getChild(1).getChild(0).getChild(1);
					fullBuffer = encParam2.getBytes();
					iterations = encParam2.getInt();
					macName = IntFormatter3.formatTriple(10249, 8, 2);
					// A missing or unreadable optional child leaves the default MAC name in place.
					try {
						String param1OptionStr = encParam2.getChild(2).getString();
						if (param1OptionStr.equals(IntFormatter3.formatTriple(10257, 18, 76))) {
							macName = IntFormatter3.formatTriple(10275, 10, 2);
						}
					} catch (Exception e) {
						// the parameter is optional; the default stays
					}
					encParam2 = root.getChild(0).getChild(0).getChild(1).getChild(1);
					String param1Option = encParam2.getString();
					iv = encParam2.getBytes();
					// Only one combination of scheme and key derivation is accepted; the cipher is
					// then chosen from the encryption scheme identifier.
					if (format.equals(IntFormatter3.formatTriple(10285, 21, 90)) && encParam1.equals(IntFormatter3.formatTriple(10306, 21, 63))) {
						if (param1Option.equals(IntFormatter3.formatTriple(10400, 18, 56))) {
							cipherName = IntFormatter3.formatTriple(10418, 12, 59);
						} else if (param1Option.equals(IntFormatter3.formatTriple(10430, 22, 2))) {
							cipherName = IntFormatter3.formatTriple(10452, 11, 34);
						} else if (param1Option.equals(IntFormatter3.formatTriple(10463, 23, 62))) {
							cipherName = IntFormatter3.formatTriple(10486, 11, 33);
						} else {
							throw new ProtocolException(271, IntFormatter3.formatTriple(10497, 76, 33) + param1Option + ")");
						}
					} else {
						throw new ProtocolException(271, IntFormatter3.formatTriple(10327, 73, 84));
					}
				} else {
					// The other schemes keep salt and iteration count directly under the
					// parameters and use no separate IV, so iv is null.
					BerNode encParam2 = root.getChild(0).getChild(0).getChild(1);
					fullBuffer = encParam2.getBytes();
					iterations = encParam2.getInt();
					iv = null;
					if (encParam1.equals(IntFormatter3.formatTriple(10573, 20, 76))) {
						cipherName = IntFormatter3.formatTriple(10593, 7, 82);
						macName = IntFormatter3.formatTriple(10600, 3, 1);
					} else if (encParam1.equals(IntFormatter3.formatTriple(10603, 20, 57))) {
						cipherName = IntFormatter3.formatTriple(10623, 7, 39);
						macName = IntFormatter3.formatTriple(10630, 3, 1);
					} else if (encParam1.equals(IntFormatter3.formatTriple(10633, 20, 70))) {
						cipherName = IntFormatter3.formatTriple(10653, 7, 95);
						macName = IntFormatter3.formatTriple(10660, 3, 103);
					} else if (encParam1.equals(IntFormatter3.formatTriple(10663, 20, 37))) {
						cipherName = IntFormatter3.formatTriple(10683, 7, 32);
						macName = IntFormatter3.formatTriple(10690, 3, 24);
					} else if (encParam1.equals(IntFormatter3.formatTriple(10693, 21, 54))) {
						cipherName = IntFormatter3.formatTriple(10714, 7, 14);
						macName = IntFormatter3.formatTriple(10721, 4, 126);
					} else if (encParam1.equals(IntFormatter3.formatTriple(10725, 21, 103))) {
						cipherName = IntFormatter3.formatTriple(10746, 7, 92);
						macName = IntFormatter3.formatTriple(10753, 4, 13);
					} else {
						throw new ProtocolException(271, IntFormatter3.formatTriple(10757, 62, 24) + encParam1 + ".");
					}
				}
				// The decrypted bytes replace csrBlob, so the OID lookup below runs on plaintext
				// in both paths.
				csrBlob = cipherDataFull(cipherData, password, cipherName, fullBuffer, false, macName, iterations, iv);
			}
			oidValue = extractOid(csrBlob);
			int type = 3;
			if (oidValue.equals(StringConstants.rsaKeyOid)) {
				type = 1;
			} else if (oidValue.equals(StringConstants.crtKeyOid)) {
				type = 2;
			} else if (oidValue.equals(StringConstants.ecKeyOid)) {
				type = 3;
			} else if (oidValue.equals(StringConstants.keyBOid) || oidValue.equals(StringConstants.keyBAltOid)) {
				type = 4;
			} else {
				// An unrecognised OID gives type 0, which is passed on to parseTypedData as is.
				type = 0;
			}
			parseTypedData(km, type, csrBlob);
		} catch (Exception e) {
			throw new ProtocolException(271, IntFormatter3.formatTriple(10819, 36, 108) + ProtocolException.describe(e));
		}
	}
}
