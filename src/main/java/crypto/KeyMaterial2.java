/*
 * Turns raw encoded key bytes into Java PublicKey and PrivateKey objects, keeping the inputs in
 * public fields. When an algorithm name is given the keys come from a KeyFactory; otherwise the
 * bytes are wrapped directly in PublicKeyImpl and EncodedPrivateKey. getKeyLength later reads the
 * byte arrays stored inside those wrapper types.
 */
package crypto;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;

public class KeyMaterial2 extends KeyData {
	public KeyMaterial2() {}

	public KeyMaterial2(int keyLen, byte[] mod, byte[] priv, String certHash, String algorithm) {
		keySize = keyLen;
		publicKeyBytes = mod;
		privateKeyBytes = priv;
		label = certHash;

		// At least one of the two byte arrays must be supplied; either one alone is accepted.
		if ((privateKeyBytes == null) && (publicKeyBytes == null)) {
			throw new ProtocolException(StringLookup.formatTriple(19775, 53, 51));
		}

		keyType = 4;
		KeySizeSpec kSpec = new KeySizeSpec(keySize);

		try {
			// If we have an algorithm use the KeyFactory, otherwise just load the key blobs
			if (!Base64Utils.isEmpty(algorithm)) {
				KeyFactory kf = getKeyFactory(StringLookup.formatTriple(19828, 5, 85), algorithm);
				if (publicKeyBytes != null) {
					publicKey = kf.generatePublic(new EncodedPublicKeySpec(publicKeyBytes, kSpec));
				}
				if (privateKeyBytes != null) {
					privateKey = kf.generatePrivate(new KeyMaterial(privateKeyBytes, kSpec));
				}
			} else {
				if (publicKeyBytes != null) {
					publicKey = new PublicKeyImpl(publicKeyBytes, kSpec);
				}
				if (privateKeyBytes != null) {
					// The private key wrapper also receives the public bytes and the label, and
					// either may be null here.
					privateKey = new EncodedPrivateKey(privateKeyBytes, publicKeyBytes, label, kSpec);
				}
			}
		} catch (Exception e) {
			// Any failure while building the keys, including from the key factory, surfaces as a
			// ProtocolException with code 280.
			throw new ProtocolException(280, StringLookup.formatTriple(19833, 34, 93));
		}
	}
		
	public static String getKeyTypeName(int keyType) {
		// Any type other than 3 or 4 yields an empty string.
		String result = "";
		
		if (keyType == 3) {
			result = StringConstants.keyType3Label;
		} else if (keyType == 4) {
			result = StringConstants.keyType4Label;
		}
			
		return result;
	}
	
	/**
	 * Returns the length of the encoded bytes held by the loaded public key,
	 * or by the private key when no public key is loaded.
	 */
	@Override
	public int getKeyLength() {
		int length = 0;

		if (publicKey != null) {
			byte[] encoded = ((PublicKeyImpl) publicKey).keyBytes;
			// A null byte array counts as zero, and with neither key loaded the result is also
			// zero.
			length = (encoded != null) ? encoded.length : 0;
		} else if (privateKey != null) {
			byte[] encoded = ((EncodedPrivateKey) privateKey).privateData;
			length = (encoded != null) ? encoded.length : 0;
		}

		return length;
	}	

	public int	keySize;
	public byte[]	publicKeyBytes;
	public byte[]	privateKeyBytes;
	public String	label;
}
