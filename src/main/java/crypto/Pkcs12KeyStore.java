/*
 * Loads a password-protected key container and answers key and certificate queries from it.
 * setKeyEntry stores the password, can read the bytes from a file, and runs parseContentInfo. That
 * method walks each content item, decrypts encrypted items through decryptWithRetry, and passes
 * each bag list to parseBagList. parseBagList sends certificate bags to the inherited entries list
 * and key bags to certStore. Later calls such as getPrivateKey, getAlias and getKeyCount find keys
 * through findEntry and decrypt them on demand with the stored password, so setKeyEntry must run
 * first.
 */
package crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Vector;

public class Pkcs12KeyStore extends ChainKeyStore {

    /**
     * OID of the key examined by the latest getPrivateKey or getKeyCount call; empty until one of
     * them runs.
     */
    public String keyType = "";
    /**
     * Key bags in parse order, as Attribute objects holding either an encrypted owner or a plain
     * kind; certificates are kept in the inherited entries list instead.
     */
    public Vector certStore = new Vector();
    // when set, findEntry falls back to the first key entry
    public boolean flag = false;

    public Pkcs12KeyStore() {
    }

    /**
     * Passing true makes findEntry fall back to the first key when no name matches, and
     * getPrivateKey, getAlias and isKeyEntry all go through findEntry.
     */
    public Pkcs12KeyStore(boolean useFirstEntry) {
        flag = useFirstEntry;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        // If no key matches and there is no fallback, the call fails with code 289.
        Attribute attribute = findEntry(alias);
        if (attribute == null) {
            throw new ValidationException(289, IntFormatter.formatTriple(655, 27, 57));
        }

        try {
            byte[] keyData = null;
            SafeBag safeBag = null;
            // Encrypted bag: the algorithm OID, parameters and ciphertext are read, then decrypted
            // with the stored password, leaving the encoded key info in keyData.
            if (attribute.owner != null) {
                PairCodec keyPairNode = attribute.owner;
                BerSequenceStream algorithm = keyPairNode.firstStage;
                Asn1OidType algorithmId = algorithm.header;
                String oid = algorithmId.oid;
                BerReader params = algorithm.content;
                OctetString encrypted = keyPairNode.secondStage;
                keyData = encrypted.value;
                keyData = decryptWithRetry(keyData, oid, params);
            } else {
                // A plain bag is used as parsed, and its encoding is kept in keyData for the
                // branches below that reparse the raw bytes.
                safeBag = attribute.kind;
                keyData = attribute.kind.getEncoded();
            }
            // Only the decrypted path reaches this point without a parsed bag, so the bag is
            // parsed from the plaintext.
            if (safeBag == null) {
                safeBag = new SafeBag();
                safeBag.parse(keyData);
            }

            keyType = safeBag.header.header.oid;
            // RSA with CRT values: the eight integers are read in order from the key structure,
            // each as an unsigned magnitude, so a leading byte of 0x80 or more still gives a
            // positive number.
            if (keyType.equals(StringConstants.stringConstant03)) {
                DerChainDecoder asn1Node = new DerChainDecoder();
                asn1Node.encodeTo(safeBag.value.contents);
                BigInteger modulus = new BigInteger(1, asn1Node.stage1.contents);
                BigInteger publicExponent = new BigInteger(1, asn1Node.stage2.contents);
                BigInteger privateExponent = new BigInteger(1, asn1Node.stage3.contents);
                BigInteger primeP = new BigInteger(1, asn1Node.stage4.contents);
                BigInteger primeQ = new BigInteger(1, asn1Node.stage5.contents);
                BigInteger primeExponentP = new BigInteger(1, asn1Node.stage6.contents);
                BigInteger primeExponentQ = new BigInteger(1, asn1Node.stage7.contents);
                BigInteger crtCoefficient = new BigInteger(1, asn1Node.stage8.contents);
                RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);

                KeyFactory keyFactory = CryptoUtil.getKeyFactory(IntFormatter.formatTriple(682, 3, 82));
                return keyFactory.generatePrivate(keySpec);
            }
            // DSA: p, q and g come from the algorithm parameters, and x comes from the key value.
            if (keyType.equals(StringConstants.stringConstant01)) {
                TripleSequenceCodec keyParams = new TripleSequenceCodec();
                keyParams.encodeTo(safeBag.header.content.getEncoded());
                ChannelDefaults algoEntity = new ChannelDefaults();
                algoEntity.encodeTo(safeBag.value.contents);

                BigInteger x = new BigInteger(1, algoEntity.contents);
                BigInteger p = new BigInteger(1, keyParams.first.contents);
                BigInteger q = new BigInteger(1, keyParams.second.contents);
                BigInteger g = new BigInteger(1, keyParams.third.contents);
                DSAPrivateKeySpec keySpec = new DSAPrivateKeySpec(x, p, q, g);
                KeyFactory keyFactory = CryptoUtil.getKeyFactory(IntFormatter.formatTriple(685, 3, 92));
                return keyFactory.generatePrivate(keySpec);
            }
            KeyManager2 dESPrivateKey;
            // These key types are rebuilt from the raw encoding by parseTypedData (kind 3 here,
            // kind 4 for the next two OIDs) and then by createKey with the stored password.
            if (keyType.equals(StringConstants.stringConstant15)) {
                dESPrivateKey = new KeyManager2();
                // keyData is used here; it holds the encoded private-key info for both decrypted
                // and plain bags.
                CryptoUtil.parseTypedData(dESPrivateKey, 3, keyData);

                KeyData keyEntity = CryptoUtil.createKey(dESPrivateKey, password);
                return keyEntity.privateKey;
            }
            if (keyType.equals(StringConstants.stringConstant23) ||
                    keyType.equals(StringConstants.stringConstant24)) {
                dESPrivateKey = new KeyManager2();
                CryptoUtil.parseTypedData(dESPrivateKey, 4, keyData);

                KeyData keyEntity = CryptoUtil.createKey(dESPrivateKey, password);
                return keyEntity.privateKey;
            }
        } catch (Exception ex) {
            // Any failure while decoding, decrypting or building the key, including a
            // ValidationException from decryption, is reported under the same code 289, but with a
            // different message from the not-found case.
            throw new ValidationException(289, IntFormatter.formatTriple(688, 27, 24));
        }

        // Reached when the key's OID matches none of the handled types.
        return null;
    }

    @Override
    public void setKeyEntry(int entryKind, byte[] data, String keyPassword) {
        // password and entryType are stored before any parsing, so later decryptions use this
        // password even if parsing fails.
        password = keyPassword;
        Base64Utils.copyBytes(data);
        entryType = entryKind;
        // Kind 2 treats data as a file name with trailing NULs stripped and parses the file's
        // bytes instead; a missing or empty file returns quietly with nothing loaded.
        if (entryKind == 2) {
            String str = Base64Utils.stripTrailingNul(data);
            data = CryptoUtil.readFileBytes2(str);
            if (data == null || data.length == 0) {
                return;
            }

        } else if (data.length == 0) {
            // Empty inline data loads nothing and raises no error.
            return;
        }

        // When hasHighBytes is false, the input goes through decodeRange with kind 1 before
        // parsing; otherwise the bytes are parsed as given.
        if (!Base64Utils.hasHighBytes(data)) {
            data = Base64Utils.decodeRange(1, data, 0, data.length);
        }

        try {
            parseContentInfo(data);
        } catch (ValidationException bkException) {
            // Parse errors are rethrown in a new ValidationException that keeps the original as
            // its cause.
            throw new ValidationException(bkException, IntFormatter.formatTriple(0, 87, 70));
        }

    }

    /**
     * Decodes the outer structure; if its content is not a ChunkedDecoder, safeContents stays
     * empty and nothing is loaded.
     */
    public final void parseContentInfo(byte[] data) throws ValidationException {
        ChainedDecoder contentInfoDecoder = new ChainedDecoder();
        contentInfoDecoder.encodeTo(data);
        SequenceNode safeContents = new SequenceNode();
        BerReader reader = contentInfoDecoder.innerReader.content.nextCodec;
        if (reader instanceof ChunkedDecoder) {
            ChunkedDecoder octetHolder = (ChunkedDecoder) reader;
            safeContents.encodeTo(octetHolder.contents);
        }
        // Each item is either plain, whose octets are a bag list, or encrypted. For an encrypted
        // item, the algorithm OID, parameters and ciphertext come from the encryptedData stages
        // and are decrypted before parsing. Items of any other shape are skipped.
        for (int i = 0; i < safeContents.size(); i++) {
            Asn1Element safeBag = (Asn1Element) safeContents.get(i);
            BerReader berReader = safeBag.content.nextCodec;
            if (berReader instanceof ChunkedDecoder) {
                reader = (ChunkedDecoder) berReader;
                parseBagList(reader.contents);
            } else if (berReader instanceof CompositeCodec) {
                CompositeCodec shell = (CompositeCodec) berReader;
                MixedCascadeCipher encryptedData = shell.secondStage;
                BerSequenceStream encAlgo = encryptedData.secondStage;
                Asn1OidType algo = encAlgo.header;
                String str = algo.oid;
                BerReader BerReader = encAlgo.content;
                ChunkedDecoder encValue = encryptedData.thirdStage;
                byte[] encrypted = encValue.value;
                encrypted = decryptWithRetry(encrypted, str, BerReader);
                parseBagList(encrypted);
            }
        }
    }

    /**
     * Appends to entries and certStore without clearing them, so a second setKeyEntry call adds to
     * what is already loaded, and findEntry then returns the earlier copy of a repeated name.
     */
    public final void parseBagList(byte[] data) {
        BagSequence bagSequence = new BagSequence();
        bagSequence.encodeTo(data);
        for (int i = 0; i < bagSequence.size(); i++) {
            BagWrapper safeBagNode = (BagWrapper) bagSequence.get(i);
            BerReader bagValue = safeBagNode.filter.nextCodec;
            if (bagValue instanceof ChainedCodec3) {
                ChainedCodec3 chainedData = (ChainedCodec3) bagValue;
                // Only certificate bags with this type OID are kept; others of this shape are
                // ignored. The certificate bytes are decoded as TLV and stored with the bag's name
                // and id attributes.
                if (chainedData.header.oid.equals(StringConstants.stringConstant33)) {
                    TlvDecoder bitwiseForm = new TlvDecoder();

                    OctetString bagCertificate = (OctetString) chainedData.body.nextCodec;
                    bitwiseForm.encodeTo(bagCertificate.value);

                    CertEntry keyData = new CertEntry();
                    keyData.name = findAttribute(safeBagNode.codec.filters, StringConstants.stringConstant32);
                    keyData.id = findAttribute(safeBagNode.codec.filters, StringConstants.stringConstant31);
                    keyData.tlv = bitwiseForm;
                    entries.add(keyData);
                }

            } else if (bagValue instanceof PairCodec) {
                // Encrypted key bag, kept undecrypted in owner until a key query needs it. The
                // stringConstant32 attribute becomes the lookup name, and the stringConstant31
                // attribute becomes the value that getAlias returns.
                Attribute attribute = new Attribute();
                attribute.name = findAttribute(safeBagNode.codec.filters, StringConstants.stringConstant32);
                attribute.value = findAttribute(safeBagNode.codec.filters, StringConstants.stringConstant31);
                attribute.owner = (PairCodec) safeBagNode.filter.nextCodec;
                certStore.add(attribute);

            } else if (bagValue instanceof ExtensionMarker) {
                // Plain key bag, kept as parsed in kind.
                Attribute attribute = new Attribute();
                attribute.name = findAttribute(safeBagNode.codec.filters, StringConstants.stringConstant32);
                attribute.value = findAttribute(safeBagNode.codec.filters, StringConstants.stringConstant31);
                attribute.kind = (ExtensionMarker) safeBagNode.filter.nextCodec;
                certStore.add(attribute);
            }
        }
    }

    /**
     * Linear search; when names repeat, the first parsed entry wins.
     */
    public final Attribute findEntry(String name) {
        for (int i = 0; i < certStore.size(); i++) {
            Attribute attribute = (Attribute) certStore.get(i);
            if (attribute.name.equals(name)) {
                return attribute;
            }
        }
        // Fallback: with flag set and at least one key, any unmatched name gets the first key.
        if (flag && certStore.size() > 0) {
            return (Attribute) certStore.get(0);
        }
        return null;
    }

    /**
     * Returns the first value of the first attribute whose OID matches and whose value has the
     * expected tag; if the OID matches but the tag differs, that attribute is skipped and the
     * search continues.
     */
    public final String findAttribute(Vector attributes, String oid) {
        for (int i = 0; i < attributes.size(); i++) {
            StubWrapper bagAttribute = (StubWrapper) attributes.get(i);
            if (bagAttribute.baseRecord.oid.equals(oid)) {
                BerReader bagAttrValue = bagAttribute.setElement.get(0);
                byte[] value = bagAttrValue.contents;
                int int1;
                String str;
                // Tag 4 is an OCTET STRING: its bytes are read as an integer and returned in
                // decimal.
                if (oid.equals(StringConstants.stringConstant32) && bagAttrValue.tag == 4) {
                    int1 = Base64Utils.readInt(value, 0, value.length);
                    return TextUtil.newBuilder("").append(int1).toString();
                }
                // Tag 30 is a BMPString: the bytes are decoded with the named charset and trailing
                // NUL characters are removed, so "key\0\0" becomes "key".
                if (oid.equals(StringConstants.stringConstant31) && bagAttrValue.tag == 30) {
                    str = Base64Utils.newStringCharset(value, IntFormatter.formatTriple(87, 8, 106));

                    while (str.length() > 0 && str.charAt(str.length() - 1) == '\000') {
                        str = str.substring(0, str.length() - 1);
                    }
                    return str;
                }
            }
        }
        // No match, or an OID other than these two, gives an empty string.
        return "";
    }

    // retries with the other form of an empty password ("" or "\0") when the first attempt fails or
    // the result does not parse
    public final byte[] decryptWithRetry(byte[] data, String algorithmOid, BerReader params) {
        // The first attempt's result, or its RuntimeException, is held back so the retry can run
        // before either is reported.
        byte[] result = null;
        RuntimeException firstError = null;
        try {
            result = decryptBag(data, algorithmOid, params);
        } catch (RuntimeException error) {
            firstError = error;
        }
        // The retry happens only for an empty password and only when the first attempt fails or
        // its result is not valid BER.
        if ((password.equals("") || password.equals("\000")) &&
                (firstError != null || !BerNode.isValid(result))) {
            // The password field is swapped for the retry because decryptBag reads it directly;
            // the finally block restores it on every path.
            String str = password;
            try {
                password = password.equals("") ? "\000" : "";
                byte[] retried = decryptBag(data, algorithmOid, params);
                if (BerNode.isValid(retried)) {
                    return retried;
                }
            } catch (Exception exception) {
                // The first attempt's outcome stands.
            } finally {
                password = str;
            }
        }
        // Without a valid retried result, the first exception is rethrown, or the first result is
        // returned even if it is not valid BER.
        if (firstError != null) {
            throw firstError;
        }
        return result;
    }

    /**
     * Handles two schemes. One OID has parameters that name a KDF and a cipher; a table of other
     * OIDs has its key and IV derived by SeedExpander. Unhandled OIDs fall through to an empty
     * array.
     */
    public final byte[] decryptBag(byte[] data, String algorithmOid, BerReader params) {
        if (algorithmOid.equals(IntFormatter.formatTriple(95, 21, 127))) {
            // The parameters are read as nested BER. Inside child 0, child 1 holds the salt and
            // iteration count, and its inner element holds the KDF name. Child 1 of the top level
            // holds the encryption algorithm name and the IV.
            BerNode asn1Node = new BerNode(params.contents);
            BerNode objAlgo = asn1Node.child(0);
            objAlgo = objAlgo.child(1);
            byte[] salt = objAlgo.contents();
            int iterations = objAlgo.intValue();
            objAlgo = objAlgo.inner();
            String kdfAlgorithm = objAlgo.text();
            objAlgo = asn1Node.child(1);
            String encAlgorithm = objAlgo.text();
            byte[] iv = objAlgo.contents();
            String kdfName;
            String cipherName;
            // Only one KDF is accepted, together with three encryption algorithms, each mapped to
            // a cipher name; anything else throws code 271 with the unsupported name appended.
            if (kdfAlgorithm.equals(IntFormatter.formatTriple(116, 18, 121))) {
                kdfName = IntFormatter.formatTriple(134, 10, 66);
                if (encAlgorithm.equals(IntFormatter.formatTriple(236, 23, 91))) {
                    cipherName = IntFormatter.formatTriple(259, 11, 39);
                } else if (encAlgorithm.equals(IntFormatter.formatTriple(270, 22, 125))) {
                    cipherName = IntFormatter.formatTriple(292, 11, 29);
                } else if (encAlgorithm.equals(IntFormatter.formatTriple(303, 18, 83))) {
                    cipherName = IntFormatter.formatTriple(321, 12, 22);
                } else {
                    throw new ValidationException(271, IntFormatter.formatTriple(333, 98, 16) + encAlgorithm);
                }
            } else {
                throw new ValidationException(271, IntFormatter.formatTriple(144, 92, 58) + kdfAlgorithm);
            }
            // Key derivation and decryption both happen in cipherData2, using the stored password.
            return CryptoUtil.cipherData2(data, password, cipherName, salt, false, kdfName, iterations, iv);
        }

        // keyBits by OID, in order: 128, 40, 192, 128 for the next two, then 40; unknown OIDs keep
        // 0. The derived key is keyBits / 8 bytes, so 16, 5 or 24.
        int keyBits = 0;
        if (algorithmOid.equals(StringConstants.stringConstant34)) {
            keyBits = 128;
        } else if (algorithmOid.equals(StringConstants.stringConstant35)) {
            keyBits = 40;
        } else if (algorithmOid.equals(StringConstants.stringConstant36)) {
            keyBits = 192;
        } else if (algorithmOid.equals(StringConstants.stringConstant37) ||
                algorithmOid.equals(StringConstants.stringConstant38)) {
            keyBits = 128;
        } else if (algorithmOid.equals(StringConstants.stringConstant39)) {
            keyBits = 40;
        }

        // The decoded parameters supply the salt from header and a body value that both expansions
        // receive.
        byte[] encodedParams = params.getEncoded();
        SequenceWithPair preDecryptInfo = new SequenceWithPair();
        preDecryptInfo.encodeTo(encodedParams);

        SeedExpander pkcs12Key = new SeedExpander();
        pkcs12Key.salt = preDecryptInfo.header.contents;
        pkcs12Key.algorithm = IntFormatter.formatTriple(431, 4, 116);
        pkcs12Key.password = password;
        byte[] key;
        try {
            key = pkcs12Key.expandOnes(preDecryptInfo.body.value, keyBits / 8);
            // The IV is always 8 bytes, whatever the key size.
            byte[] iv = pkcs12Key.expandTwos(preDecryptInfo.body.value, 8);

            if (algorithmOid.equals(StringConstants.stringConstant34) ||
                    algorithmOid.equals(StringConstants.stringConstant35)) {
                // This OID pair is refused while CipherSettings.providerSet is true; otherwise
                // ChallengeUtil decrypts with the key alone and does not use the IV.
                if (CipherSettings.providerSet) {
                    throw new TlsException(IntFormatter.formatTriple(435, 63, 2));
                }
                return ChallengeUtil.decryptBytes(data, key);
            }
            if (algorithmOid.equals(StringConstants.stringConstant36) ||
                    algorithmOid.equals(StringConstants.stringConstant37)) {
                // version 2 and mode 1 are set before createEncryptor so that the engine is built
                // with them; finish then handles the whole ciphertext in one call.
                CipherBase symCrypto = SslUtil.parseSpec(IntFormatter.formatTriple(498, 4, 86));
                symCrypto.version = 2;
                symCrypto.mode = 1;
                CipherEngine decryptor = symCrypto.createEncryptor(key, iv);
                return decryptor.finish(data, 0, data.length);
            }
            if (algorithmOid.equals(StringConstants.stringConstant38) ||
                    algorithmOid.equals(StringConstants.stringConstant39)) {
                CipherBase symCrypto = SslUtil.parseSpec(IntFormatter.formatTriple(502, 3, 43));
                symCrypto.version = 2;
                symCrypto.mode = 1;
                // The key size follows the OID (128 or 40 bits), which matches the derived key
                // length.
                symCrypto.setKeySize(keyBits);
                CipherEngine decryptor = symCrypto.createEncryptor(key, iv);
                return decryptor.finish(data, 0, data.length);
            }
        } catch (Exception exception) {
            // Any failure, including the providerSet refusal, becomes code 271 with the cause
            // attached.
            throw new ValidationException(exception, 271, IntFormatter.formatTriple(505, 69, 39));
        }

        // Reached only for OIDs not handled above, after a zero-length key has been derived.
        return CipherSettings.EMPTY_BYTES;
    }

    @Override
    public String wrapKey(String subject, byte[] encoded) {
        String str = "";
        CertEntry certEntry = null;
        for (int i = 0; i < entries.size(); i++) {
            CertEntry entry = (CertEntry) entries.get(i);

            if (subject.equals("*") ||
                    CryptoUtil.normalizeParams(getSubjectName(entry.tlv)).indexOf(CryptoUtil.normalizeParams(subject)) > -1) {
                certEntry = entry;
            }
            if (Base64Utils.arraysEqual(encoded, encodeCertificate(entry.tlv))) {
                certEntry = entry;
            }
        }
        // No match gives an empty string, as getAlias does for an unknown name.
        if (certEntry == null) {
            return str;
        }
        str = getSubjectName(certEntry.tlv);
        return str;
    }

    @Override
    public String getAlias(String name) {
        String str = "";
        Attribute attribute = findEntry(name);
        if (attribute == null) {
            return str;
        }

        str = attribute.value;
        return str;
    }

    @Override
    public boolean isKeyEntry(String name) {
        Attribute attribute = findEntry(name);
        return (attribute != null);
    }

    @Override
    public int getKeyCount() {
        int i = -1;
        if (certStore.size() > 0) {
            Attribute attribute = (Attribute) certStore.get(0);
            // An encrypted bag has an owner; a plain key bag has none and is used as held.
            PairCodec content = attribute.owner;
            SafeBag safeBag = attribute.kind;

            if (content != null) {
                BerSequenceStream algorithm = content.firstStage;
                Asn1OidType algorithmId = algorithm.header;
                String oid = algorithmId.oid;
                BerReader params = algorithm.content;
                OctetString encrypted = content.secondStage;
                byte[] keyData = encrypted.value;
                // Decryption errors propagate from here and are not turned into -1.
                keyData = decryptWithRetry(keyData, oid, params);

                safeBag = new SafeBag();
                safeBag.parse(keyData);
            }
            keyType = safeBag.header.header.oid;
            if (keyType.equals(StringConstants.stringConstant03)) {
                i = 1;
            } else if (keyType.equals(StringConstants.stringConstant01)) {
                i = 2;
            } else if (keyType.equals(StringConstants.stringConstant15)) {
                i = 3;
            } else if (keyType.equals(StringConstants.stringConstant23) ||
                    keyType.equals(StringConstants.stringConstant24)) {
                i = 4;
            }
        }

        return i;
    }

    @Override
    public void loadFrom(CertificateEnroller enroller) throws Exception {
        for (int i = 0; i < entries.size(); i++) {
            TlvDecoder tlvNode = ((CertEntry) entries.get(i)).tlv;
            String b64Cert = Base64Utils.newStringDefault(Base64Utils.encodePemBlock(encodeCertificate(tlvNode), IntFormatter.formatTriple(715, 11, 107)));

            enroller.recordCertificate(b64Cert,
                    getSubjectName(tlvNode),
                    getIssuerName(tlvNode),
                    getSerialHex(tlvNode),
                    isKeyEntry(((CertEntry) entries.get(i)).name));
        }
    }

    @Override
    public PublicKey getPublicKey(String subject, byte[] encoded) {
        PublicKey key = null;
        CertEntry certEntry = null;
        CryptoUtil.sortByKey(entries);

        for (int i = 0; i < entries.size(); i++) {
            CertEntry entry = (CertEntry) entries.get(i);

            if (subject.equals("*") || getSubjectName(entry.tlv).indexOf(subject) > -1) {
                certEntry = entry;
            }
            if (Base64Utils.arraysEqual(encoded, encodeCertificate(entry.tlv))) {
                certEntry = entry;
            }
        }
        if (certEntry == null) {
            return null;
        }

        key = getPublicKey(certEntry.tlv);
        return key;
    }
}
