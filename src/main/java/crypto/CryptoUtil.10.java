package crypto;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECParameterSpec;
import java.util.Vector;

public class CryptoUtil
{

	/**
	 * Entry k masks bit k counted from the most significant bit, so BIT_MASKS[0] is 0x80 and
	 * BIT_MASKS[7] is 0x01.
	 */
	public static final int[] BIT_MASKS = {0x80,0x40,0x20,0x10,0x08,0x04,0x02,0x01};

	public static final String CONST_TEXT_1 = StringLookup.formatTriple(123,14,42);

	public static final String HASH_ALGORITHM = StringLookup.formatTriple(171,5,22);
	public static final String CURVE_NAME = StringLookup.formatTriple(176,20,42);
	public static final String PKCS_TYPE_LABEL = StringLookup.formatTriple(518,11,72);

	/**
	 * Reads a container that is checked by a type id, decrypted with the secret, and then read as
	 * RSA, DSA or EC private key fields, depending on the algorithm name prefix. The state is set
	 * before the fields are read, so a failed read leaves mgr with the new state and partly filled
	 * fields.
	 */
	public static void parseTaggedData(KeyManager2 mgr, byte[] encodedData, String secret) {
		byte[] decoded = encodeBase64(encodedData);
		ByteBufferStream reader = new ByteBufferStream(decoded);
		int typeId = reader.readInt32();
		// The type id is checked before anything is decrypted, so foreign data fails fast with
		// code 271 instead of failing during decryption.
		if (typeId != 0x3f6ff9eb) {
			throw new ValidationException(271, StringLookup.formatTriple(0x2a67,0x4f,0x73));
		}
		reader.readInt32(); // Header value, not used.
		String algName = reader.readLengthPrefixedString();
		String containerId = reader.readLengthPrefixedString();
		byte[] cipherData = reader.readLengthPrefixedBytes();
		// The container id is passed along with the secret, so the same secret gives different
		// results for different containers.
		byte[] plainData = cipherData(cipherData, secret, containerId, null, true);
		// The name is lowercased, so the prefix tests below do not depend on the case of the
		// stored name.
		algName = algName.toLowerCase();
		reader = new ByteBufferStream(plainData);
		if (algName.startsWith(StringLookup.formatTriple(0x2ab6,0x10,0x2a)))
		{
			try {
				mgr.state = 1;
				reader.readInt32(); // Header value, not used.
				// Fields are read in their stored order, which is not the order of the key
				// structure. Reordering these reads would put the wrong values in the fields.
				mgr.rsaKey.publicExponent = reader.readBitString();
				mgr.rsaKey.privateExponent = reader.readBitString();
				mgr.rsaKey.modulus = reader.readBitString();
				mgr.rsaKey.coefficient = reader.readBitString();
				mgr.rsaKey.prime2 = reader.readBitString();
				mgr.rsaKey.prime1 = reader.readBitString();
			}
			catch(Exception ex) {
				throw new ValidationException(280, StringLookup.formatTriple(0x2ac6,0x2b,0x71));
			}
		}
		else if (algName.startsWith(StringLookup.formatTriple(0x2af1,0x10,0x7c)))
		{
			try {
				mgr.state = 2;
				// Two header values, not used.
				reader.readInt32();
				reader.readInt32();
				mgr.crtKey.p = reader.readBitString();
				mgr.crtKey.g = reader.readBitString();
				mgr.crtKey.q = reader.readBitString();
				mgr.crtKey.y = reader.readBitString();
				mgr.crtKey.x = reader.readBitString();
			}
			catch(Exception ex) {
				throw new ValidationException(280, StringLookup.formatTriple(0x2b01,0x2b,0x3a));
			}
		}
		else if (algName.startsWith(StringLookup.formatTriple(0x2b2c,0x7,0x6d)))
		{
			try {
				mgr.state = 3;
				// Two header values, not used.
				reader.readInt32();
				reader.readInt32();
				String curveOid = reader.readLengthPrefixedString();
				mgr.keyA.typeCode = ECCurveParams.curveIdFromName(curveOid);
				// The private value is padded to the curve's key length. typeCode must be set
				// first, because getKeyLength depends on the curve.
				mgr.keyA.thirdPart = KeyContainer.padKey(reader.readBitString(), mgr.keyA.getKeyLength());
				// Called only after the curve and private value are set, because it works from
				// both.
				mgr.keyA.generateKeys();
			}
			catch(Exception ex) {
				throw new ValidationException(280, StringLookup.formatTriple(0x2b33,0x2b,0x5b));
			}
		}
		else {
			throw new ValidationException(280, StringLookup.formatTriple(0x2b5e,0x15,0x4d));
		}
	}

	/**
	 * Reads public-key-only data: the algorithm name, then the raw fields. The EC and state-4
	 * branches leave private parts unset, and state 4 clears peerKey.
	 */
	public static void parseSimpleData(KeyManager2 mgr, byte[] encodedData) {
		byte[] decoded = encodeBase64(encodedData);
		ByteBufferStream reader = new ByteBufferStream(decoded);
		String algName = "";
		try {
			algName = reader.readLengthPrefixedString();
		}
		catch(ValidationException ex) {
			throw new ValidationException(ex, 271, StringLookup.formatTriple(0x2c29,0x6b,0x69));
		}
		// RSA and DSA names must match exactly, ignoring case. The EC name is matched only as a
		// case-sensitive prefix.
		if (algName.equalsIgnoreCase(StringLookup.formatTriple(0x2c94,0x7,0x73)))
		{
			try {
				mgr.state = 1;
				mgr.rsaKey.publicExponent = reader.readLengthPrefixedBytes();
				mgr.rsaKey.modulus = reader.readLengthPrefixedBytes();
			}
			catch(Exception ex) {
				throw new ValidationException(280, StringLookup.formatTriple(0x2c9b,0x2b,0x4f));
			}
		}
		else if (algName.equalsIgnoreCase(StringLookup.formatTriple(0x2cc6,0x7,0x50)))
		{
			try {
				mgr.state = 2;
				mgr.crtKey.p = reader.readLengthPrefixedBytes();
				mgr.crtKey.q = reader.readLengthPrefixedBytes();
				mgr.crtKey.g = reader.readLengthPrefixedBytes();
				mgr.crtKey.y = reader.readLengthPrefixedBytes();
			}
			catch(Exception ex) {
				throw new ValidationException(280, StringLookup.formatTriple(0x2ccd,0x2b,0x7f));
			}
		}
		else if (algName.startsWith(StringLookup.formatTriple(0x2cf8,0xb,0x1)))
		{
			try {
				mgr.state = 3;
				String curveOid = reader.readLengthPrefixedString();
				mgr.keyA.typeCode = ECCurveParams.curveIdFromName(curveOid);
				byte[] ecKeyPair = reader.readLengthPrefixedBytes();
				mgr.keyA.decodeKeyPair(ecKeyPair);
			}
			catch(Exception ex) {
				throw new ValidationException(280, StringLookup.formatTriple(0x2d03,0x2b,0x3c));
			}
		}
		else if (algName.equalsIgnoreCase(PKCS_TYPE_LABEL))
		{
			mgr.state = 4;
			mgr.keyB.typeCode = 3;
			mgr.keyB.localKey = reader.readLengthPrefixedBytes();
			mgr.keyB.peerKey = null;
		}
		else {
			throw new ValidationException(271, StringLookup.formatTriple(0x2d2e,0x45,0x59));
		}
	}

	/**
	* Parses key data into an existing KeyManager2 object.
	* @param mgr Existing KeyManager object to be updated with input data.
	* @param type Key type stored as the manager's state.
	* @param encodedData Encoded key data.
	*/
	public static void parseTypedData(KeyManager2 mgr, int type, byte[] encodedData) {
		// The state must be set before decodeStructure, which picks its layout from it.
		mgr.state = type;
		boolean forcePublicKey = false;
		String pubKeyAlgOid = extractOid(encodedData);
		if (pubKeyAlgOid != "") forcePublicKey = true;
		decodeStructure(mgr, encodedData, forcePublicKey);
	}

	/**
	* Decodes a key-pair container from a specified ASN.1 structure.
	* @param mgr Key manager to be filled.
	* @param encodedData DER-encoded key data.
	* @param forcePublicKey True when the key is wrapped together with an algorithm identifier.
	 */
	public static void decodeStructure(KeyManager2 mgr, byte[] encodedData, boolean forcePublicKey) {
		// Every failure below, including a ValidationException, is caught and rethrown at the end
		// as code 280, with the inner message appended.
		String error = "";
		try {
			BerNode container = new BerNode(encodedData);
			container.parse();
			if (mgr.state == 1)  // RSA.
			{
				if (forcePublicKey) {
					if (!StringConstants.stringConstant03.equals(extractOid(encodedData))) {
						throw new Exception(StringLookup.formatTriple(0x300a,0x1a,0x26));
					}
					// In the wrapped form, child 2 holds the encoded inner key, which is parsed
					// again as its own structure. Its field order starts at index 1 because index
					// 0 is the version.
					container = new BerNode(container.child(2).bytes());
					container.parse();
					mgr.rsaKey.modulus = container.child(1).bytes();
					mgr.rsaKey.publicExponent = container.child(2).bytes();
					mgr.rsaKey.privateExponent = container.child(3).bytes();
					mgr.rsaKey.prime1 = container.child(4).bytes();
					mgr.rsaKey.prime2 = container.child(5).bytes();
					mgr.rsaKey.exponent1 = container.child(6).bytes();
					mgr.rsaKey.exponent2 = container.child(7).bytes();
					mgr.rsaKey.coefficient = container.child(8).bytes();
				}
				else {
					mgr.rsaKey.modulus = container.child(1).bytes();
					mgr.rsaKey.publicExponent = container.child(2).bytes();
					mgr.rsaKey.privateExponent = container.child(3).bytes();
					mgr.rsaKey.prime1 = container.child(4).bytes();
					mgr.rsaKey.prime2 = container.child(5).bytes();
					mgr.rsaKey.exponent1 = container.child(6).bytes();
					mgr.rsaKey.exponent2 = container.child(7).bytes();
					mgr.rsaKey.coefficient = container.child(8).bytes();
				}
			}
			else if (mgr.state == 2)  // DSA.
			{
				if (forcePublicKey) {
					if (!StringConstants.stringConstant01.equals(extractOid(encodedData))) {
						throw new Exception(StringLookup.formatTriple(0x3024,0x1a,0x38));
					}
					// The wrapped DSA form takes p, q and g from the algorithm parameters. y is
					// not present, and x is the inner structure itself.
					mgr.crtKey.p = container.child(1).child(1).child(0).bytes();
					mgr.crtKey.q = container.child(1).child(1).child(1).bytes();
					mgr.crtKey.g = container.child(1).child(1).child(2).bytes();
					container = new BerNode(container.child(2).bytes());
					container.parse();
					mgr.crtKey.x = container.bytes();
				}
				else {
					mgr.crtKey.p = container.child(1).bytes();
					mgr.crtKey.q = container.child(2).bytes();
					mgr.crtKey.g = container.child(3).bytes();
					mgr.crtKey.y = container.child(4).bytes();
					mgr.crtKey.x = container.child(5).bytes();
				}
			}
			else if (mgr.state == 3)  // EC.
			{
				if (forcePublicKey) {
					if (!StringConstants.stringConstant15.equals(extractOid(encodedData))) {
						throw new Exception(StringLookup.formatTriple(0x303e,0x1a,0x30));
					}
					// Tag 0x30 is a SEQUENCE, which carries explicit curve parameters. Otherwise
					// the node is read as a named-curve value.
					if (container.child(1).child(1).tagByte == 0x30) // Explicit curve parameters.
					{
						ECParameterSpec curveParams = parseEcParams(container.child(1).child(1).bytes());
						mgr.keyA.typeCode = ECCurveParams.curveIdFromSpec(curveParams);
					}
					else {
						mgr.keyA.decodeKeyPair(container.child(1).child(1).valueBytes());
					}
					// After unwrapping, the code below reads the inner EC private key the same way
					// as the unwrapped form.
					container = container.child(2).unwrap();
					container.parse();
				}
				mgr.keyA.thirdPart = container.child(1).bytes();
				BerNode generatorNode = null;
				BerNode publicPointNode = null;
				// With four members, both tagged members are present: child 2 holds the curve and
				// child 3 holds the public point.
				if (container.childCount() == 4)  // We have all 4 members of the Sequence
				{
					generatorNode = container.child(2).child(0);
					publicPointNode = container.child(3).child(0);
				}
				else if (container.childCount() == 3)  // Only one of the tagged members is present
				{
					// 0x20 marks a constructed tag, and the low nibble is the tag number. Tag 0
					// holds the curve and tag 1 holds the public point.
					if ((container.child(2).tagByte & 0x20) == 0x20 &&
							(container.child(2).tagByte & 0x0f) == 0) {
						generatorNode = container.child(2).child(0);
					}
					if ((container.child(2).tagByte & 0x20) == 0x20 &&
							(container.child(2).tagByte & 0x0f) == 1) {
						publicPointNode = container.child(2).child(0);
					}
				}
				if (generatorNode != null) {
					// Explicit curve parameters.
					if ((generatorNode.tagByte & 0x10) == 0x10) {
						ECParameterSpec generatorParams = parseEcParams(generatorNode.bytes());
						mgr.keyA.typeCode = ECCurveParams.curveIdFromSpec(generatorParams);
					}
					else {
						mgr.keyA.decodeKeyPair(generatorNode.valueBytes());
					}
				}
				if (publicPointNode != null) {
					// This runs after the curve is set, so the point is decoded against the right
					// curve.
					mgr.keyA.decodeKeyPair(publicPointNode.encodedValue());
				}
			}
			else if (mgr.state == 4)
			{
				mgr.keyB.decodeKeyPair(container.child(1).child(0).valueBytes());
				// Decode the peer key.
				BerNode peerKeyNode = new BerNode(container.child(2).bytes());
				peerKeyNode.parseLazy();
				mgr.keyB.peerKey = peerKeyNode.bytes();
				// Decode local key (if exists); the last matching member wins.
				for (int i = 3; container.childCount() > i; i++) {
					// Constructed members are skipped. Only primitive members with bits 0x80 and
					// 0x01 both set are taken as the local key.
					if ((container.child(i).tagByte & 0x20) == 0x20) continue;
					if ((container.child(i).tagByte & 0x81) == 0x81) {
						mgr.keyB.localKey = container.child(i).bytes();
					}
				}
				// This runs after the peer key and any local key are set.
				mgr.keyB.generateKeys();
			}
			else {
				throw new ValidationException(280, StringLookup.formatTriple(0x3058,0x11,0x67));
			}
		}
		catch(Exception ex) {
			error = ValidationException.messageOf(ex);
		}
		if (!Base64Utils.isEmpty(error))
		{
			throw new ValidationException(280, StringLookup.formatTriple(0x3069,0x14,0x6b)+error);
		}
	}

	/**
	* Builds a certificate chain starting from the given certificate.
	* @param currentCert Certificate the chain starts with.
	* @param fullCertPath Encoded list of candidate parent certificates.
	* @param certList List receiving the chain.
	*/
	public static void buildCertPath(KeyEntry currentCert, String fullCertPath, Vector certList) {
		// The starting certificate is always part of the chain.
		certList.add(currentCert);
		// Exit if the fullCertPath does not contain other certs.
		if (Base64Utils.isEmpty(fullCertPath)) {
			return;
		}
		// Extract cert-list entries from the full-path string.
		String[] certNames = splitAtSeparator(fullCertPath);
		// Every candidate is built from its name alone, with type 7 and the "*" pattern.
		Vector parentCerts = new Vector();
		for (int i = 0; i < certNames.length; i++) {
			parentCerts.add(new KeyEntry(7, certNames[i], "", "*"));
		}
  		while (true) {
			String certName = normalizeParams(currentCert.getFullName());
			int i = 0;
			for (; i < parentCerts.size(); i++) {
				KeyEntry parent = (KeyEntry)parentCerts.get(i);
				try {
					String parentCertName = normalizeParams(parent.getDisplayAlias());
					if (!parentCertName.equals(certName)
							|| !verifySignature(currentCert.getRawData(), parent.getRawData())) {
						continue;
					}
				}
				// A failing candidate is dropped without being added.
				catch (TlsException ex) { break; }
				certList.add(parent);
				currentCert = parent;
				break;
			}
			// No further parent found: the chain is complete.
			if (i >= parentCerts.size()) {
				return;
			}
			// A used or failed candidate is removed, so the list shrinks on every round. The loop
			// ends after at most as many rounds as there are candidates, and no certificate is
			// added twice.
			parentCerts.removeElementAt(i);
		}
	}

  	/**
  	* Fills the lists of 'sessions' and 'keys' by parsing 'specifier'.
  	* @param specifier Markup text holding the entries.
  	* @param sessions List receiving the session entries.
  	* @param keys List receiving the key entries.
  	*/
  	public static void parseCertSpecs(String specifier, Vector sessions, Vector keys) {
  		// At least one of these markers must appear before any parsing is done, or the method
  		// fails with code 271.
  		if (specifier.indexOf(StringLookup.formatTriple(0x3662,0xb,0x37))<0
  				&& specifier.indexOf(StringLookup.formatTriple(0x366d,0xb,0x33))<0
  				&& specifier.indexOf(StringLookup.formatTriple(0x3678,0x8,0x67))<0) {
  			throw new ValidationException(271, StringLookup.formatTriple(0x3702,0x3e,0x7f));
  		}
  		// A tree is needed because the walk below looks up nodes by name.
  		HtmlTokenizer tokenizer = new HtmlTokenizer(null, new Object());
  		tokenizer.setBuildTree(true);
  		tokenizer.appendText(specifier);
		Vector certSpecs = new Vector();
		PathNode2 sourceRoot = tokenizer.rootNode;
		if (sourceRoot != null)
			certSpecs.add(sourceRoot);
  		// This is a depth-first walk that uses certSpecs as a stack. Children are popped
  		// last-first, so the entries come out in reverse document order. A matched node is not
  		// searched further.
  		while (certSpecs.size() > 0) {
  			PathNode2 specNode = (PathNode2)certSpecs.get(certSpecs.size()-1);
  			certSpecs.removeElementAt(certSpecs.size()-1);
  			if (specNode.matchesName(StringLookup.formatTriple(0x3680,0x8,0x39))) {
				PathNode2 dataNode = specNode.findChild(StringLookup.formatTriple(0x3688,0xf,0x3d));
				if (dataNode != null)
					sessions.add(new SecureSession(Base64Utils.decodeString(dataNode.getContent())));
			}
			else if (specNode.matchesName(StringLookup.formatTriple(0x3697,0xb,0x18)))
			{
  				KeyManager2 manager = new KeyManager2();
				manager.state = 1;
  				// Unknown children are ignored, so a key may be added with some fields still null.
  				for (int i = 0; i < specNode.childCount; i++) {
  					PathNode2 childNode = specNode.getChild(i);
  					if (childNode.matchesName(StringLookup.formatTriple(0x36a2,0x7,0x42)))
  						manager.rsaKey.modulus = Base64Utils.decodeString(childNode.getContent());
  					else if (childNode.matchesName(StringLookup.formatTriple(0x36a9,0x8,0x29)))
  						manager.rsaKey.publicExponent = Base64Utils.decodeString(childNode.getContent());
  					else if (childNode.matchesName("D"))
  						manager.rsaKey.privateExponent = Base64Utils.decodeString(childNode.getContent());
  					else if (childNode.matchesName("P"))
  						manager.rsaKey.prime1 = Base64Utils.decodeString(childNode.getContent());
  					else if (childNode.matchesName("Q"))
  						manager.rsaKey.prime2 = Base64Utils.decodeString(childNode.getContent());
  					else if (childNode.matchesName(StringLookup.formatTriple(0x36b1,0x8,0x2d)))
  						manager.rsaKey.coefficient = Base64Utils.decodeString(childNode.getContent());
  				}
				keys.add(manager);
  			}
  			else if (specNode.matchesName(StringLookup.formatTriple(0x36b9,0xb,0xc)))
  			{
  				KeyManager2 manager = new KeyManager2();
				manager.state = 2;
  				for (int i = 0; i < specNode.childCount; i++) {
					PathNode2 childNode = specNode.getChild(i);
					if (childNode.matchesName("P"))
						manager.crtKey.p = Base64Utils.decodeString(childNode.getContent());
					else if (childNode.matchesName("Q"))
						manager.crtKey.q = Base64Utils.decodeString(childNode.getContent());
					else if (childNode.matchesName("G"))
						manager.crtKey.g = Base64Utils.decodeString(childNode.getContent());
					else if (childNode.matchesName("Y"))
						manager.crtKey.y = Base64Utils.decodeString(childNode.getContent());
					else if (childNode.matchesName("X"))
						manager.crtKey.x = Base64Utils.decodeString(childNode.getContent());
				}
  				keys.add(manager);
  			}
  			else {
  				for (int i = 0; i < specNode.childCount; i++) {
					certSpecs.add(specNode.getChild(i));
				}
  			}
  		}
  		// Fails with code 271 only if nothing at all was found.
  		if (sessions.size() > 0 || keys.size() > 0) return;
  		throw new ValidationException(271, StringLookup.formatTriple(0x36c4,0x3e,0x13));
  	}

	/**
	* Finds the entry whose subject matches the given name.
	* @param certList Entries to search.
	* @param certName Requested name.
	* @return Index of the exact match, else of the first partial match, else -1.
	 */
	public static int findCertIndex(Vector certList, String certName) {
	    // Match priority: a wildcard name returns the first non-null entry. After that comes a
	    // full or normalized subject match on any entry. Partial matches are only remembered, and
	    // only the first one is kept.
	    if (certList.size() == 0) {
	        return -1;
	    }
	    int subjectMatch = -1;
	    for (int i = 0; i < certList.size(); i++) {
	        if (certList.get(i) == null) {
	            continue;
	        }
	        String candidateSubject = "";
	        TlvDecoder candidate = (TlvDecoder)certList.get(i);
	        candidateSubject = normalizeParams(candidate.sequenceDecoder.subject.attributes.value);
	        // A null, empty or "*" name matches any entry.
	        if (certName == null || certName.length() == 0 || certName.equals("*")) {
	            return i;
	        }
	        // Compare the subject with the requested name.
	        if (containsParam(candidateSubject, certName))
	            return i;
	        // Try comparison of normalized cert names.
	        if (containsParam(normalizeParams(candidateSubject),
	                normalizeParams(certName)))
	            return i;
	        // Try comparison with the subject read from the certificate itself.
	        if (certName.contains(StringLookup.formatTriple(0x3740,0x3,0x4d))) {
	            String derivedSubjectName = "";
	            try {
	                // The certificate is parsed again only when the requested name contains this
	                // marker. Its subject is compared in the same exact, normalized and partial
	                // order.
	                CertificateFactory certFactory = CertificateFactory.getInstance(StringLookup.formatTriple(0x3743,0x5,0x05));
	                ByteArrayInputStream certStream = new ByteArrayInputStream(candidate.sequenceDecoder.getEncoded());
	                X509Certificate x509cert = (X509Certificate)certFactory.generateCertificate(certStream);
	                derivedSubjectName = x509cert.getSubjectDN().toString();
	                if (certName.equals(derivedSubjectName)) return i;
	                if (containsParam(normalizeParams(derivedSubjectName), normalizeParams(certName)))
	                    return i;
	                String normalizedDerivedName = derivedSubjectName.toLowerCase();
	                String normalizedEntryName = certName.toLowerCase();
	                if (subjectMatch < 0 && normalizedDerivedName.contains(normalizedEntryName)) {
	                    subjectMatch = i;
	                }
	            }
	            catch (Exception ex) { } // Certificate parsing errors are ignored.
	        }
	        // Try partial cert-name comparison.
	        String normalizedCertSubject = candidateSubject.toLowerCase();
	        String fullCertPath = certName.toLowerCase();
	        if (subjectMatch < 0 &&
	                (normalizedCertSubject.contains(fullCertPath) ||
	                normalizeParams(candidateSubject).toLowerCase().contains(normalizeParams(fullCertPath)))) {
	            subjectMatch = i;
	        }
	    }
	    return subjectMatch;
	}

	/**
	 * Puts the text from index up to the next CR or LF into line[0]. Returns the start of the next
	 * line, treating CRLF as one break. Examples: "ab\r\ncd" from 0 gives "ab" and 4; "ab\ncd"
	 * gives "ab" and 3; "ab" gives "ab" and 2, which is the length.
	 */
	public static int readLine(String input, int index, String[] line) {
	    line[0] = "";
	    int i = index;
	    while (i < input.length() && input.charAt(i) != '\r' && input.charAt(i) != '\n') i++;
	    line[0] = input.substring(index, i);
	    index = i+1;
	    // The CRLF check also needs index to be in range, so a lone CR at the end is consumed as
	    // one character.
	    if (index < input.length() && input.charAt(i) == '\r' && input.charAt(index) == '\n')
	        index = i+2;
	    else if (i >= input.length())
	        index = i;
	    return index;
	}

	/**
	* Skip white space.
	* @param data Text to scan.
	* @param index Start position.
	* @return Position of the first non-whitespace character, or the text length.
	 */
	public static int skipWhitespace(String data, int index) {
	    // Only space, tab, CR and LF are skipped. For example, " \tx" from 0 returns 2.
	    int i = index;
	    while (i < data.length()) {
	        char ch = data.charAt(i);
	        if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
	            return i;
	        }
	        i++;
	    }
	    return i;
	}


}
