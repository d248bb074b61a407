package crypto;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

/**
 * Static helpers for key stores, key export and password based encryption.
 */
public class CryptoUtil
{

	public static final String PRIMARY_TEXT = StringLookup.formatTriple(123, 14, 42);
	
	public static final String SECONDARY_TEXT = StringLookup.formatTriple(137, 17, 23);
	
	public static final int[] BIT_MASKS = { 0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1 };
	
	/**
	 * This is a wrapper for creating a <CODE> KeyStore </CODE> instance. The store type
	 * is chosen from the given type code.
	 * </P>
	 * @param type An <CODE> int </CODE> value indicating the key type.
	 * @param provider An optional <CODE> String </CODE> name of the provider.
	 * @return The <CODE> KeyStore </CODE> for parsing keys.
	 */
	public static KeyStore getKeyStore(final int type, final String provider)
	{
		KeyStore keys = null;
		
		String kst = StringLookup.formatTriple(1042, 3, 113);
		
		switch (type)
		{
			case 2:
			case 3:
				kst = StringLookup.formatTriple(1048, 6, 102);
				break;
			case 4:
			case 5:
				kst = StringLookup.formatTriple(1045, 3, 13);
				break;
		}
		
		try
		{
			if ((provider == null) || (provider.length() <= 0))
			{
				keys = KeyStore.getInstance(kst);
			}
			else
			{
				keys = KeyStore.getInstance(kst, provider);
			}
		}
		catch (Exception x)
		{
			throw new ValidationException(271,
				StringLookup.formatTriple(1054, 31, 14) + ValidationException.messageOf(x));
		}
		
		return (keys);
	}
	
	/**
	 * This method will convert the extracted EC key into a public/private key pair.
	 * </P>
	 * @param info The <CODE> KeyEntry </CODE> instance holding the EC keys.
	 * @return The <CODE> KeyContainer </CODE> instance, or <CODE> null </CODE> if there is no key.
	 */
	public static Object convertEcKey(final KeyEntry info)
	{
		// Public data will be used to create a public key, and private data a private key.
		//
		// We will frequently reconstruct a full key pair from just private, or public
		// data. So we'll construct one or both keys from the exported key data.
		
		ECPrivateKey keyB = (ECPrivateKey)info.getPrivateKey(); // Raw Private key.
		ECPublicKey keyA = (ECPublicKey)info.getPublicKey(); // Raw Public key.
		
		if (info.getKeyAlgorithm().length() <= 0)
		{
			keyA = null;
		}
		
		if (!info.containsEntry())
		{
			keyB = null;
		}
		
		if ((keyB == null) && (keyA == null))
		{
			return (null);
		}
		
		KeyContainer keys = new KeyContainer();
				
		ECParameterSpec params = null;
		
		int type = -1;
		
		if (keyB != null)
		{
			params = keyB.getParams();
			
			type = ECCurveParams.curveIdFromSpec(params);
			
			byte[] priv = toUnsignedBytes(keyB.getS());
			
			keys.thirdPart = KeyContainer.padKey(priv, KeyContainer.keyLengthForCode(type));
		}
		
		if (keyA != null)
		{
			params = keyA.getParams();
			
			if (type == -1)
			{
				type = ECCurveParams.curveIdFromSpec(params);
			}
			
			byte[] pubA = toUnsignedBytes(keyA.getW().getAffineX());
			byte[] pubB = toUnsignedBytes(keyA.getW().getAffineY());
			
			keys.keyPartA = KeyContainer.padKey(pubA, KeyContainer.keyLengthForCode(type));
			keys.keyPartB = KeyContainer.padKey(pubB, KeyContainer.keyLengthForCode(type));
		}
		
		if (params != null)
		{
			if (type == -1)
			{
				throw new ValidationException(280, StringLookup.formatTriple(872, 45, 69));
			}
			
			keys.typeCode = type;
		}
		
		return (keys);
	}

	/**
	 * This method transforms the given bytes with the algorithm named by <CODE> cipher </CODE>
	 * and returns the result as encoded text.
	 * </P>
	 * @param cipher The <CODE> String </CODE> name of the algorithm.
	 * @param iv The <CODE> byte[] </CODE> bytes to transform.
	 * @return The encoded <CODE> String </CODE>, or the empty <CODE> String </CODE> if
	 * <CODE> iv </CODE> is <CODE> null </CODE> or empty.
	 */
	public static String encryptToBase64(final String cipher, final byte[] iv)
	{
		if ((iv == null) || (iv.length == 0))
		{
			return ("");
		}
		
		byte[] data = CipherSettings.EMPTY_BYTES;
		
		try
		{
			data = SslUtil.lookupCipher(cipher).transform(iv);
		}
		catch (Exception x)
		{
			// Falls back to the empty array.
		}
		
		return (Base64Utils.encodeToString(Base64Utils.decodeOptions(8, data, 0, data.length, false)));
	}
	
	/**
	 * This method stores the EC key components of the container within a BER
	 * encoded structure and returns it as encoded text.
	 * </P>
	 * @param container The <CODE> KeyContainer</CODE> holding the EC public/private keys.
	 * @param keyB When <CODE> true </CODE> the peer key is left out.
	 * @return The encoded <CODE> String </CODE>, or the empty <CODE> String </CODE> if there is no key.
	 */
	public static String encodeEcKey2(final KeyContainer container, final boolean keyB)
	{
		if ((!container.hasAnyKey()) && (!container.isTypeCode4Or6()))
		{
			return ("");
		}
		
		boolean publicKey = false;
		
		if ((!keyB) && (container.peerKey != null) && (container.peerKey.length > 0))
		{
			publicKey = true;
		}
		
		boolean keyA = false;
		
		if ((container.localKey != null) && (container.localKey.length > 0))
		{
			keyA = true;
		}
		
		BerNode root = new BerNode();
		
		root.beginSequence();
		
		if (publicKey)
		{
			root.writeInt((keyA) ? 1 : 0);
		}
		
		root.beginSequence();
		root.writeString(container.getTypeName());
		root.endSequence();
		
		if (publicKey)
		{
			root.writeTag(4);
			root.writeBytes(container.peerKey, 4);
			root.endTagged();
			
			if (keyA)
			{
				root.writeBytes(container.localKey, 0x81);
			}
		}
		else
		{
			root.writeTagged(container.localKey, 3);
		}
		
		root.endSequence();
		
		byte[] bytes = root.toBytes();
		
		return (Base64Utils.encodeToString(Base64Utils.encodePemBlock(bytes, (publicKey) ? StringLookup.formatTriple(6603, 11, 50) :
			StringLookup.formatTriple(6614, 10, 5))));
	}
	
	/**
	 * This method encrypts the provided <CODE> bytes </CODE> using the specified
	 * <CODE> cipherID </CODE>.
	 * </P>
	 * @param bytes The <CODE> byte[] </CODE> data to encrypt.
	 * @param password The passphrase used to create the encryption key.
	 * @param cipherID The name of the cipher.
	 * @param salt The salt used to generate the key.
	 * @param useSalt Flag passed on to the key derivation; when <CODE> false </CODE> the salt also serves as the IV.
	 * @return The <CODE> byte[] </CODE> encrypted data. 
	 */
	public static byte[] cipherData(final byte[] bytes, final String password, final String cipherID, final byte[] salt,
		final boolean useSalt)
	{
		return (cipherData2(bytes, password, cipherID, salt, useSalt, null, 0, null));
	}
	
	/**
	 * The first five parameters of this overloaded method provide legacy functionality. This
	 * version of the method lets you specify the digest, the number of iterations
	 * used in the key derivation, and the initialization vector.
	 * </P>
	 * @param bytes The data to encrypt.
	 * @param password The passphrase with which to generate the key.
	 * @param cipherID The name of the cipher.
	 * @param salt The salt bytes when generating a key; only the first 8 bytes are used for the key.
	 * @param useSalt Flag passed on to the key derivation; when <CODE> false </CODE> the salt also serves as the IV.
	 * @param digestID The message digest algorithm name.
	 * @param iterations The number of times to iterate the digest.
	 * @param iv The bytes of the IV; used when not <CODE> null </CODE> and not empty.
	 * @return The <CODE> byte[] </CODE> data, unchanged if <CODE> cipherID </CODE> names no cipher.
	 */
	public static byte[] cipherData2(final byte[] bytes, final String password, final String cipherID, byte[] salt,
		final boolean useSalt, final String digestID, final int iterations, byte[] iv)
	{
		byte[] pwdBytes = null;
		
		if (cipherID == null)
		{
			return (bytes); // We do not need to apply encryption.
		}
		
		if (cipherID.equalsIgnoreCase(StringLookup.formatTriple(1190, 4, 44)))
		{
			return (bytes);
		}
		
		int len = 24;
		String shortID = null;
		int ver = 2;
		boolean rev = false;
		
		if (cipherID.equals(StringLookup.formatTriple(1194, 12, 46)) ||
			cipherID.equals(StringLookup.formatTriple(1206, 8, 55)) ||
			cipherID.equals(StringLookup.formatTriple(1214, 12, 104)))
		{
			shortID = StringLookup.formatTriple(1226, 4, 25);
			len = 24;
			
			if (!cipherID.equals(StringLookup.formatTriple(1230, 12, 119)))
			{
				ver = 1;
			}
		}
		else if (cipherID.equalsIgnoreCase(StringLookup.formatTriple(1242, 11, 122)))
		{
			shortID = StringLookup.formatTriple(1253, 3, 127);
			len = 16;
			ver = 2;
		}
		else if (cipherID.equalsIgnoreCase(StringLookup.formatTriple(1256, 11, 15)))
		{
			shortID = StringLookup.formatTriple(1267, 3, 47);
			len = 32;
		}
		else if (cipherID.equalsIgnoreCase(StringLookup.formatTriple(1270, 7, 0)) ||
			cipherID.equalsIgnoreCase(StringLookup.formatTriple(1277, 7, 71)))
		{
			shortID = cipherID.equalsIgnoreCase(StringLookup.formatTriple(1284, 7, 109)) ? StringLookup.formatTriple(1291, 3, 0) :
				StringLookup.formatTriple(1294, 3, 45);
			len = 16;
			rev = true;
		}
		else
		{
			throw new ValidationException(271, StringLookup.formatTriple(1297, 60, 41) + cipherID + "\".");
		}
		
		byte[] key = new byte[len];
		byte[] iv1 = new byte[8];
		
		if (!useSalt)
		{
			iv1 = null;
		}
		
		CipherBase data = null;
		
		try
		{
			data = SslUtil.parseSpec(shortID);
		}
		catch (Exception x)
		{
			throw new ValidationException(271,
				ValidationException.messageOf(x));
		}
		
		data.mode = (cipherID.endsWith(StringLookup.formatTriple(1357, 3, 59))) ? 4 : 1;
		data.version = ver;
		
		try
		{
			byte[] kdfSalt = salt;
			
			if ((salt != null) && (salt.length > 8))
			{
				kdfSalt = Base64Utils.copyOfRange(salt, 0, 8);
			}
			
			if (!Base64Utils.isEmpty(digestID) && digestID.contains(StringLookup.formatTriple(1360, 4, 126)))
			{
				key = SslUtil.deriveKeyFromPassword(iterations, digestID, password.getBytes(),
					kdfSalt, len);
			}
			else
			{
				// Built-in key derivation; not allowed when the provider setting is on.
				
				if (CipherSettings.providerSet)
				{
					throw new ValidationException(271,
						StringLookup.formatTriple(1364, 45, 6));
				}
				
				KeyDerivation kdf = new KeyDerivation();
				
				if (digestID != null)
				{
					kdf.algorithm = digestID;
				}
				
				kdf.password = password;
				kdf.salt = kdfSalt;
				
				kdf.deriveKeyAndIv(iterations, key, null, useSalt);
			}
			
			if (!useSalt)
			{
				iv1 = salt;
			}
			
			if ((iv != null) && (iv.length > 0))
			{
				iv1 = iv;
			}
			
			if (rev)
			{
				// Split the derived bytes into an 8 byte key and an 8 byte IV.
				
				iv1 = Base64Utils.copyOfRange(key, 8, 8);
				key = Base64Utils.copyOfRange(key, 0, 8);
			}
			
			// Cipher use is serialized on the shared lock.
			
			synchronized (CryptoUtil.lock)
			{
				pwdBytes = data.createEncryptor(key, iv1).process(bytes, 0, bytes.length);
			}
		}
		catch (Exception x)
		{
			throw new ValidationException(x, 271,
				StringLookup.formatTriple(1409, 55, 34) + ValidationException.messageOf(x) + ").");
		}
		
		return (pwdBytes);
	}

	public static Object lock = new Object();
	
	public static int roundedBitLength(final byte[] bytes)
	{
		BigInteger val = new BigInteger(bytes);
		
		// Round the bit length up to a multiple of 8.
		
		return ((val.bitLength() + 7) / 8) * 8;
	}
	
	
	/**
	 * This method extracts the algorithm's common name from the decoded data.
	 * </P>
	 * @param decoder The content decoder holding the algorithm identifier.
	 * @return A <CODE> KeyEntry.TYPE_NAME_ </CODE> version of the algorithm, or the empty <CODE> String </CODE>.
	 */
	public static String algorithmName(final EncryptedContentDecoder decoder)
	{
		final String oid = decoder.algorithmId.identifier.oid;
		
		if (oid.equals(StringConstants.TYPE_ONE_ID))
		{
			return (KeyEntry.TYPE_NAME_ONE);
		}
		
		if (oid.equals(StringConstants.TYPE_TWO_ID))
		{
			return (KeyEntry.TYPE_NAME_TWO);
		}
		
		if (oid.equals(StringConstants.TYPE_THREE_ID))
		{
			return (KeyEntry.TYPE_NAME_THREE);
		}
		
		if (oid.equals(StringConstants.TYPE_FOUR_ID) ||
			oid.equals(StringConstants.TYPE_FOUR_ALT_ID))
		{
			return (KeyEntry.TYPE_NAME_FOUR);
		}
		
		return ("");
	}
	
	/**
	 * This method converts the bit flags into a comma separated list of names.
	 * </P>
	 * @param fl The bitmapped flags.
	 * @return The <CODE> String </CODE> of flag names.
	 */
	public static String flagsToString(final int fl)
	{
		int flags = fl;
		
		String result = "";
		
		if (flags == 0)
		{
			return ("");
		}
		
		for (int j = 0; j < CryptoUtil.BIT_MASKS.length; ++j)
		{
			if ((CryptoUtil.BIT_MASKS[j] & flags) == CryptoUtil.BIT_MASKS[j])
			{
				if (result.length() > 0)
				{
					result = TextUtil.concat(result, ", ");
				}
				
				result = TextUtil.newBuilder(result).append(stringTable[j]).toString();
			}
			
			flags = flags & ~CryptoUtil.BIT_MASKS[j];
		}
		
		if (flags != 0)
		{
			if (result.length() > 0)
			{
				result = TextUtil.concat(result, ", ");
			}
			
			result = TextUtil.newBuilder(result).append(StringLookup.formatTriple(7195, 16, 70))
				.append(Base64Utils.encodeLong((long)flags, 4)).toString();
		}
		
		return (result);
	}
	
	/**
	 * This method copies the keys of the current state and returns them
	 * as a <CODE> String </CODE> formatted for export. An unknown state
	 * throws a <CODE> ValidationException </CODE>.
	 * </P>
	 * @param mgr The <CODE> KeyManager2 </CODE> holding the keys.
	 * @return A <CODE> String </CODE> formatted for writing to a "key" file.
	 */
	public static String exportKey(final KeyManager2 mgr)
	{
		final int state = mgr.state;
		
		switch (state)
		{
			case 2:
			{
				if (state != 2)
				{
					throw new ValidationException(288, StringLookup.formatTriple(20307, 54, 53));
				}
				
				CrtKeyData key = new CrtKeyData();
				
				key.modulus = mgr.crtKey.modulus;
				key.publicExponent = mgr.crtKey.publicExponent;
				key.privateExponent = mgr.crtKey.privateExponent;
				
				if (mgr.crtKey.primeP != null)
				{
					key.primeP = mgr.crtKey.primeP;
				}
				else
				{
					if (mgr.crtKey.primeQ != null)
					{
						mgr.crtKey = mgr.computeCrtValue(mgr.crtKey);
						key.primeP = mgr.crtKey.primeP;
					}
					else
					{
						throw new ValidationException(280, StringLookup.formatTriple(20256, 51, 115));
					}
				}
				
				return (encodePublicKeyBlob(key));
			}
			
			case 1:
			{
				if (state != 1)
				{
					throw new ValidationException(288, StringLookup.formatTriple(20111, 54, 95));
				}
				
				KeyBundle key = new KeyBundle();
				
				key.keyData = mgr.rsaKey.keyData;
				key.ivData = mgr.rsaKey.ivData;
				
				return (encodeKeyBlob(key));
			}
			
			case 3:
			{
				if (state != 3)
				{
					throw new ValidationException(288, StringLookup.formatTriple(20452, 58, 76));
				}
				
				KeyContainer key = new KeyContainer();
				
				key.typeCode = mgr.keyA.typeCode;
				key.params = mgr.keyA.params;
				key.keyPartA = mgr.keyA.keyPartA;
				key.keyPartB = mgr.keyA.keyPartB;
				
				return (encodeEcKey(key, true));
			}
			
			case 4:
			{
				if (state != 4)
				{
					throw new ValidationException(288, StringLookup.formatTriple(20645, 58, 84));
				}
				
				if (!mgr.keyB.hasFullKeyPair())
				{
					throw new ValidationException(288, StringLookup.formatTriple(20607, 38, 32));
				}
				
				KeyContainer key = new KeyContainer();
				
				key.typeCode = mgr.keyB.typeCode;
				key.params = mgr.keyB.params;
				key.localKey = mgr.keyB.localKey;
				
				return (encodeEcKey2(key, true));
			}
		}
		
		throw new ValidationException(288, StringLookup.formatTriple(8975, 23, 107));
	}
	
	public static String extractOid(final byte[] bytes)
	{
		try
		{
			BerNode data = new BerNode(bytes);
			
			data.parse();
			
			if ((data.childCount() >= 2) && (data.childAt(0).tag == 2) && (data.childAt(1).tag == 48))
			{
				data.childAt(1).parse();
				
				if ((data.childAt(1).childCount() > 0) && (data.childAt(1).childAt(0).tag == 6))
				{
					return (data.childAt(1).childAt(0).decodeOid());
				}
			}
		}
		catch (Exception x)
		{
			// Malformed data yields the empty String.
		}
		
		return ("");
	}
	
	/**
	 * This method checks that the text begins with an opening marker and ends
	 * with a matching closing marker, and returns it with line breaks after the
	 * opening marker and after the body. If the data is not valid it will return
	 * an empty <CODE> String </CODE>.
	 * </P>
	 * @param str The <CODE> String </CODE> containing the data.
	 * @return The <CODE> String </CODE> or empty (if the data is invalid).
	 */
	public static String extractPemBody(final String str)
	{
		StringBuffer packet = new StringBuffer();
		String tag = str.trim();
		
		if (!tag.startsWith(StringLookup.formatTriple(14152, 4, 34)))
		{
			return ("");
		}
		
		int off = tag.indexOf(StringLookup.formatTriple(14156, 4, 63), 4);
		
		if (off < 0)
		{
			return("");
		}
		
		String start = tag.substring(0, off + 4).replace('-', ' ').replace('\t', ' ').replace(StringLookup.formatTriple(14160, 5, 73), "").trim();
		
		if (((off + 4) < tag.length()) && (tag.charAt(off + 4) == '-'))
		{
			// Skip one extra '-' after the opening marker.
			
			++off;
		}
		
		packet.append(tag.substring(0, off + 4)).append("\r\n");
		
		// Find the matching end tag.
		
		int next = tag.indexOf(StringLookup.formatTriple(14165, 4, 61), off + 4);
		
		if (next < 0)
		{
			return ("");
		}
		
		packet.append(tag.substring(off + 4, next)).append("\r\n");
		
		tag = tag.substring(next);

		if (!tag.endsWith(StringLookup.formatTriple(14169, 4, 87)))
		{
			return ("");
		}
		
		if (!start.equals(tag.replace('-', ' ').replace('\t', ' ').replace(StringLookup.formatTriple(14173, 3, 13), "").trim()))
		{
			return ("");
		}
		
		packet.append(tag);
		return (packet.toString());
	}
	
	public static String describeUsage(final int flags)
	{
		String uses = "";
		
		if ((flags & 0x1) == 0x1)
		{
			uses = TextUtil.newBuilder(uses).append(StringLookup.formatTriple(17237, 80, 32)).toString();
		}
		
		if ((flags & 0x20) == 0x20)
		{
			if (uses.length() > 0)
			{
				uses = TextUtil.concat(uses, "\r\n");
			}
			
			uses = TextUtil.newBuilder(uses).append(StringLookup.formatTriple(17317, 67, 49)).toString();
		}
		
		return (uses);
	}

	/**
	 * This method exports the <CODE> KeyManager2 </CODE> information. If the
	 * <CODE> pwd </CODE> is not empty, the encoded key is encrypted with a key
	 * derived from it and wrapped in a BER structure. An unknown state throws a
	 * <CODE> ValidationException </CODE>.
	 * </P>
	 * @param mgr The <CODE> KeyManager2 </CODE> instance holding the raw keys.
	 * @param pwd The optional passphrase.
	 * @return The <CODE> String </CODE> holding the encoded key data.
	 */
	public static String exportKeyProtected(final KeyManager2 mgr, final String pwd)
	{
		String base64 = "";
		
		switch (mgr.state)
		{
			case 2:
				base64 = encodePublicKeyBlob(mgr.buildCrtKey());
				break;
			
			case 1:
				base64 = encodeKeyBlob(mgr.buildRsaKey());
				break;
				
			case 3:
				base64 = CryptoUtil.encodeEcKey(mgr.copyKeyA(), false);
				break;
				
			case 4:
				base64 = CryptoUtil.encodeEcKey2(mgr.copyKeyB(), false);
				break;
				
			default:
				throw new ValidationException(288, StringLookup.formatTriple(8998, 23, 70));
		}
		
		if (Base64Utils.isEmpty(pwd))
		{
			return (base64);
		}

		byte[] bytes = Base64Utils.decodePemBlock(Base64Utils.getBytesUtf8(base64), StringLookup.formatTriple(9021, 11, 7));
		
		final String outerAlgorithm = StringLookup.formatTriple(8059, 21, 82);
		final String kdfAlgorithm = StringLookup.formatTriple(8080, 21, 61);
		final String cipherAlgorithm = StringLookup.formatTriple(8101, 18, 109);
		final byte[] salt = SslUtil.randomBytes(8);
		final int iterations = 2048;
		final byte[] iv = SslUtil.randomBytes(8);
		
		BerNode kdfParams = new BerNode();
		
		kdfParams.writeBytes(salt, 4);
		kdfParams.writeInt(iterations);
		kdfParams.endBlock();
		
		BerNode kdfData = new BerNode();
		
		kdfData.writeString(kdfAlgorithm);
		kdfData.writeNode(kdfParams);
		kdfData.endBlock();
		
		BerNode infoData = new BerNode();
		
		infoData.writeNode(kdfData);
		
		BerNode cipherData = new BerNode();
		
		cipherData.writeString(cipherAlgorithm);
		cipherData.writeBytes(iv, 4);
		cipherData.endBlock();
		
		infoData.writeNode(cipherData);
		infoData.endBlock();
		
		BerNode root = new BerNode();
		
		root.writeString(outerAlgorithm);
		root.writeNode(infoData);
		root.endBlock();
		
		BerNode der = new BerNode();
		
		der.writeNode(root);

		String cipherID = StringLookup.formatTriple(8119, 12, 123);
		String digestID = StringLookup.formatTriple(8131, 8, 82);
		String cipherName;
		int len;
		
		if (Base64Utils.isEmpty(cipherID) ||
			cipherID.equals(StringLookup.formatTriple(1464, 12, 87)) ||
			cipherID.equals(StringLookup.formatTriple(1476, 8, 57)) ||
			cipherID.equals(StringLookup.formatTriple(1484, 12, 8)))
		{
			cipherName = StringLookup.formatTriple(1496, 4, 27);
			len = 24;
		}
		else if (cipherID.equalsIgnoreCase(StringLookup.formatTriple(1500, 11, 2)))
		{
			cipherName = StringLookup.formatTriple(1511, 3, 100);
			len = 16;
		}
		else if (cipherID.equalsIgnoreCase(StringLookup.formatTriple(1514, 11, 107)))
		{
			cipherName = StringLookup.formatTriple(1525, 3, 67);
			len = 32;
		}
		else
		{
			throw new ValidationException(271, StringLookup.formatTriple(1528, 60, 122) + cipherID + "\".");
		}
		
		byte[] key = new byte[len];
		CipherBase cipher = null;
		
		try
		{
			cipher = SslUtil.parseSpec(cipherName);
		}
		catch (Exception x)
		{
			throw new ValidationException(271,
				ValidationException.messageOf(x));
		}
		
		cipher.mode = (cipherID.endsWith(StringLookup.formatTriple(1588, 3, 13)) ? 4 : 1);
		cipher.version = 2;
		
		try
		{
			KeyDerivation kdf = new KeyDerivation();
			
			if (digestID != null)
			{
				kdf.algorithm = digestID;
			}
			
			kdf.password = pwd;
			
			if (salt.length > 8)
			{
				kdf.salt = Base64Utils.copyOfRange(salt, 0, 8);
			}
			else
			{
				kdf.salt = salt;
			}
			
			kdf.deriveKeyAndIv(iterations, key, null, false);
			
			bytes = cipher.createDecryptor(key, (iv.length > 0) ? iv : salt).process(bytes, 0, bytes.length);
		}
		catch (Exception x)
		{
			throw new ValidationException(271,
				StringLookup.formatTriple(1591, 24, 120) + ValidationException.messageOf(x) + ").");
		}
		
		der.appendBytes(bytes);
		der.endBlock();
		
		base64 = Base64Utils.newStringDefault(Base64Utils.encodePemBlock(der.toBytes(), StringLookup.formatTriple(9032, 21, 102)));
		
		return (base64);
	}


}
