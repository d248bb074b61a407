/*
 * Holds the certificates and at most one key decoded from an input, and answers key-store queries
 * about them. setKeyEntry decodes the input according to a numeric type code. It appends CertEntry
 * objects to entries and stores the key in keyEntry, and if a private key arrives without a
 * certificate it adds a generated hidden certificate. findEntry selects a certificate by issuer
 * and serial, by fingerprint or by alias, fills an ArchiveHeader2 and copies its data into
 * certData for getCertificate. getCertificateParts and collectIssuerChain build chains by matching
 * issuer names against subjects and checking each signature. Query methods find nothing until
 * setKeyEntry has filled entries or keyEntry.
 */
package crypto;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

public class ChainKeyStore extends CipherSettings implements KeyStoreProvider {
    /**
     * IntFormatter.formatTripleLabel computes this label when the class is initialised; the same
     * helper produces every marker and message string in this class.
     */
    public static final String TYPE_NAME = IntFormatter.formatTripleLabel(0, 14, 126);

    /**
     * The single key from the latest load. Each load that yields a key replaces it, and it stays
     * null until one does; getPrivateKey, isKeyEntry, getKeyCount and getPublicKey(String, byte[])
     * all read it.
     */
    public KeyData keyEntry = null;

    /**
     * Passed as the second argument of every CryptoUtil.createKey call. Nothing in this class
     * assigns it, so it stays "" unless it is set from outside.
     */
    public String password = "";

    /**
     * Vector of CertEntry. setKeyEntry only appends to it and nothing clears it, so repeated loads
     * accumulate; every lookup casts its elements to CertEntry.
     */
    public Vector entries = new Vector();

    /**
     * Subject name of the certificate most recently chosen by findEntry, used to pick the matching
     * key in pfxLoader.
     */
    public String selectedAlias = "";
    /**
     * The type code of the latest setKeyEntry call; only recorded here.
     */
    public int entryType = 0;
    /**
     * Decryption passphrase given to setKeyEntry, used by the container and key-block parsers; it
     * is separate from password, which goes to createKey.
     */
    public String passphrase;

    /**
     * Key bytes kept from a load (types 10/13, regenerated text for 18/19, or a whole block when
     * its mode matches a label). While non-empty, findEntry reports these instead of a
     * certificate.
     */
    public byte[] rawData;
    /**
     * Data of the last findEntry result; getCertificate parses it.
     */
    public byte[] certData;

    /**
     * Key attributes taken from a type 18/19 load or from the container key selected in findEntry.
     */
    public Hashtable attributes;

    /**
     * Set only by types 20/21; findEntry uses it to swap keyEntry for the key that belongs to the
     * chosen certificate.
     */
    public EntryCursor pfxLoader;

    public ChainKeyStore() {
        super(new Object());
        // Both arrays start as the shared EMPTY_BYTES reference, whose zero length makes findEntry
        // and getCertificate treat them as absent.
        byte[] emptyBytes = EMPTY_BYTES;
        passphrase = "";
        rawData = emptyBytes;
        certData = emptyBytes;
        attributes = new Hashtable();
        pfxLoader = null;
    }

    /**
     * The normalised subject DN doubles as each entry's alias and is the key for every name
     * comparison here. It is static so that collectCertificates can use it while loading.
     */
    public static String getSubjectName(TlvDecoder cryptoDecoder) {
        return CryptoUtil.normalizeParams(CryptoUtil.formatDn(cryptoDecoder.sequenceDecoder.header.subject.delegate));
    }

    /**
     * Reuses getCertificateParts, which returns PEM-wrapped KeyEntry objects, and parses each one
     * back into a Certificate. The order stays leaf first, then each verified issuer.
     */
    @Override
    public Certificate[] getCertificateChain(String alias) {
        KeyEntry[] cachedCertificates = getCertificateParts(alias);
        Certificate[] collectedCertificates = new Certificate[cachedCertificates.length];
        for (int i = 0; i < cachedCertificates.length; i++) {
            collectedCertificates[i] = CryptoUtil.parseCertificate(cachedCertificates[i].getRawData());
        }
        return collectedCertificates;
    }

    public Vector getExtensions(TlvDecoder cryptoDecoder) {
        // Extensions are read only when the field is marked definite; otherwise an empty Vector is
        // returned, never null.
        if (cryptoDecoder.sequenceDecoder.header.extensions.definite) {
            Asn1SequenceBuilder buffer = new Asn1SequenceBuilder();
            buffer.encodeTo(cryptoDecoder.sequenceDecoder.header.extensions.contents);
            return CryptoUtil.toAttributeList(buffer);
        }
        return new Vector();
    }

    /**
     * Normalised in the same way as getSubjectName, so issuer strings compare equal to the subject
     * strings of the certificates that issued them.
     */
    public String getIssuerName(TlvDecoder cryptoDecoder) {
        return CryptoUtil.normalizeParams(CryptoUtil.formatDn(cryptoDecoder.sequenceDecoder.header.issuer.delegate));
    }

    public String getPublicKeyOid(TlvDecoder cryptoDecoder) {
        return CryptoUtil.algorithmName(cryptoDecoder.sequenceDecoder.header.publicKeyInfo);
    }

    @Override
    public void setKeyEntry(int type, byte[] binaryData, String pass) {
        // passphrase and entryType are recorded before the empty-content check, so they change
        // even when the load adds nothing.
        passphrase = pass;
        entryType = type;
        Base64Utils.copyBytes(binaryData);
        // Trailing NUL bytes are removed so that a zero-terminated buffer gives the same text as
        // an unterminated one.
        String content = Base64Utils.stripTrailingNul(binaryData);

        // derData feeds the binary parsers; for file types it is replaced by the file's bytes,
        // while content becomes their text.
        byte[] derData = binaryData;
        // For these types the input names a file; its bytes are read, and content becomes their
        // text.
        if (type == 6 || type == 8 || type == 13 || type == 14 || type == 16 || type == 18 || type == 20) {
            derData = CryptoUtil.readFileBytes2(content);
            content = Base64Utils.newStringDefault(derData);
        }
        // Empty text (after the file read, for file types) ends the call with entries and keyEntry
        // untouched.
        if (Base64Utils.isEmpty(content)) {
            return;
        }
        // Types 14 to 21 each have their own parser, so they skip the PEM-style handling below.
        boolean isTextLike = (type == 18 || type == 19 || type == 16 || type == 17 || type == 14 || type == 15
                || type == 20 || type == 21);
        // A single-line input may be only a block body; when extractPemBody returns something
        // non-empty, that replaces the text.
        if (!isTextLike && !content.contains("\n")) {
            String pem = CryptoUtil.extractPemBody(content);
            if (pem.length() > 0) {
                content = pem;
            }
        }
        // Remembered so the end of the method can tell whether this load added any certificate.
        int initialEntryCount = entries.size();
        PatternScanner matcher;
        if (isTextLike) {
            // Text-like types get a scanner over empty text and no matcher instead of running
            // dnPattern on the content.
            matcher = new PatternScanner("", null);
        } else {
            matcher = CryptoUtil.dnPattern.matcher(content);
        }
        // found means the content holds at least one block matching dnPattern; those blocks go
        // through the loop below, and otherwise the type code chooses a binary or text parser.
        boolean found = matcher.found;
        if (!found) {
            // Types 8 and 9 are a single DER certificate: its bytes are base64-encoded and passed
            // to decodeFrom. A failure is rethrown with code 271 and the original exception kept
            // as the cause.
            if (type == 8 || type == 9) {
                try {
                    CertEntry entry = new CertEntry();
                    entry.tlv = decodeFrom(CryptoUtil.encodeBase64(derData));
                    entry.alias = getSubjectName(entry.tlv);
                    entries.add(entry);
                } catch (ValidationException e) {
                    throw new ValidationException(e, 271,
                            IntFormatter.formatTripleLabel(118, 20, 70));
                }
            } else if (type == 13 || type == 10) {
                // For raw key types, a valuePattern match gives the hex in group 6 as the key;
                // otherwise the whole input is used. No passphrase or header text is passed to
                // createKeyEntry.
                PatternScanner scanner = CryptoUtil.valuePattern.matcher(content);
                if (scanner.found) {
                    rawData = Base64Utils.hexToBytes(scanner.group(6));
                } else {
                    rawData = derData;
                }
                keyEntry = createKeyEntry(rawData, "", "",
                        IntFormatter.formatTripleLabel(138, 6, 121),
                        IntFormatter.formatTripleLabel(144, 11, 100),
                        password);
            } else {
                switch (type) {
                    case 14:
                    case 15:
                        // Key/value text is parsed with passphrase, while the resulting KeyData is
                        // built with password.
                        KeyManager2 pfxKey = new KeyManager2();
                        CryptoUtil.parseKeyValueBlock(pfxKey, content, passphrase);
                        keyEntry = CryptoUtil.createKey(pfxKey, password);
                        break;
                    case 16:
                    case 17:
                        HtmlTokenizer tagTokenizer;
                        Vector keys;

                        // Markup input must contain at least one of three marker strings before it
                        // is parsed into a tree; without any of them it is rejected with 271.
                        if (content.indexOf(IntFormatter.formatTripleLabel(155, 11, 116)) < 0
                                && content.indexOf(IntFormatter.formatTripleLabel(166, 11, 107)) < 0
                                && content.indexOf(IntFormatter.formatTripleLabel(177, 8, 41)) < 0) {
                            throw new ValidationException(
                                    271,
                                    IntFormatter.formatTripleLabel(247, 62, 127)
                            );
                        }
                        tagTokenizer = new HtmlTokenizer(null, new Object());
                        tagTokenizer.setBuildTree(true);
                        tagTokenizer.appendText(content);

                        keys = new Vector();
                        // Certificates go straight into entries, and keys are collected
                        // separately. The load fails only when both are empty, and only the first
                        // key is kept as keyEntry.
                        collectCertificates(tagTokenizer.rootNode, password, entries, keys);
                        if (entries.size() <= 0 && keys.size() <= 0) {
                            throw new ValidationException(
                                    271,
                                    IntFormatter.formatTripleLabel(185, 62, 26)
                            );
                        }
                        if (keys.size() > 0) {
                            keyEntry = (KeyData) keys.elementAt(0);
                        }
                        break;
                    case 18:
                    case 19:
                        KeyManager2 km = new KeyManager2();
                        KeyManager2 textKey = km;
                        CryptoUtil.loadKey(textKey, content);
                        // attributes is replaced by this key's attributes even if an earlier load
                        // set it.
                        attributes = km.attributes;

                        // When the parsed text holds no key material, its text form is kept in
                        // rawData as a labelled PEM block so that findEntry reports it instead of
                        // a certificate.
                        if (!textKey.hasKeyMaterial()) {
                            String keyData = CryptoUtil.toText(textKey);
                            rawData = Base64Utils.encodePemBlock(
                                    Base64Utils.getBytesUtf8(keyData),
                                    IntFormatter.formatTripleLabel(309, 10, 19)
                            );
                        }
                        keyEntry = CryptoUtil.createKey(textKey, password);
                        break;
                    case 6:
                    case 7:
                        try {
                            // Same decoding as types 8/9, but the failure is rethrown with code
                            // 271 and no cause.
                            CertEntry entry = new CertEntry();
                            entry.tlv = decodeFrom(
                                    CryptoUtil.encodeBase64(derData)
                            );
                            entry.alias = getSubjectName(entry.tlv);
                            entries.add(entry);
                        } catch (ValidationException e) {
                            throw new ValidationException(
                                    271,
                                    IntFormatter.formatTripleLabel(319, 57, 118)
                            );
                        }
                        break;
                    case 22:
                        // Type 22 is always rejected, with code 702 rather than the usual 271.
                        throw new ValidationException(
                                702,
                                IntFormatter.formatTripleLabel(376, 43, 79)
                        );
                    case 21:
                    case 20:
                        try {
                            // Any failure here, including the missing-key check just below, comes
                            // out as a single 271 error, because the inner exception is caught by
                            // the surrounding handler.
                            pfxLoader = new EntryCursor();
                            pfxLoader.parseBytes(derData, passphrase);
                            if (pfxLoader.currentKey() == null) {
                                throw new ValidationException(
                                        IntFormatter.formatTripleLabel(419, 30, 83)
                                );
                            }
                            // Each collected item's config is already a decoded certificate, so it
                            // becomes an entry without being decoded again.
                            Vector items = pfxLoader.collectItems();
                            for (int index = 0; index < items.size(); index++) {
                                SecureSession item = (SecureSession) items.get(index);
                                CertEntry entry = new CertEntry();
                                entry.tlv = item.config;
                                entry.alias = getSubjectName(item.config);
                                entries.add(entry);
                            }
                        } catch (ValidationException e) {
                            throw new ValidationException(
                                    271,
                                    IntFormatter.formatTripleLabel(449, 62, 22)
                            );
                        }
                        break;
                    default:
                        // Any unknown type code, or a non-text type whose content matched no
                        // pattern, ends here with 271.
                        throw new ValidationException(
                                271,
                                IntFormatter.formatTripleLabel(511, 57, 104)
                        );
                }
            }
        } else {
            while (true) {
                // Group 0 is the whole block, 3 its tag, 5 and 7 the key hint and mode, 8 the
                // header lines and 9 the body.
                String entire = matcher.group(0);
                String tagName = matcher.group(3);
                String key = matcher.group(5);
                String mode = matcher.group(7);
                String attrText = matcher.group(8);

                String payload = matcher.group(9);
                boolean isPlainDefault = (tagName == null || tagName.length() == 0);
                // An untagged block is refused for certificate types 6 to 9. For raw key types
                // 10/13 the key hint becomes a fixed prefix plus the old mode, and the mode itself
                // is then chosen by whether a passphrase was given.
                if (isPlainDefault) {
                    if (type == 6 || type == 7 || type == 8 || type == 9) {
                        throw new ValidationException(271, IntFormatter.formatTripleLabel(14, 69, 120));
                    }
                    if (type == 10 || type == 13) {
                        key = IntFormatter.formatTripleLabel(83, 5, 4) + mode;
                    }
                    if (passphrase != null && passphrase.length() > 0) {
                        mode = IntFormatter.formatTripleLabel(88, 7, 47);
                    } else {
                        mode = IntFormatter.formatTripleLabel(95, 6, 47);
                    }
                }
                // A tag equal to the certificate label, compared case-insensitively, makes the
                // block a certificate; every other block is treated as a key. A later key block
                // replaces the keyEntry of an earlier one.
                if (tagName != null && tagName.equalsIgnoreCase(IntFormatter.formatTripleLabel(101, 11, 97))) {
                    CertEntry entry = new CertEntry();
                    entry.tlv = decodeFrom(CryptoUtil.encodeBase64(payload.getBytes()));
                    entry.alias = getSubjectName(entry.tlv);
                    entries.add(entry);
                } else {
                    // For this mode the whole block text, markers included, is kept in rawData.
                    if (mode.equalsIgnoreCase(IntFormatter.formatTripleLabel(112, 6, 90))) {
                        rawData = entire.getBytes();
                    }
                    keyEntry = createKeyEntry(Base64Utils.toDefaultBytes(payload), passphrase, attrText, mode, key, password);
                }
                if (!matcher.advance()) {
                    break;
                }
            }
        }
        KeyData keyData;
        // A certificate is generated only when this load added none and produced a key with a
        // private part. Otherwise the method returns here.
        if (entries.size() != initialEntryCount || (keyData = keyEntry) == null || keyData.privateKey == null) {
            return;
        }
        CertEntry cert = new CertEntry();
        KeyData currentKeyEntry = keyEntry;
        TlvDecoder decoder = new TlvDecoder();
        KeyManager2 keyManager = new KeyManager2();
        // The loaded key is copied into a KeyManager2 so that buildTicket can create a certificate
        // for it. The subject has a random suffix, and 1, 0 and 365 are passed as its numeric
        // arguments.
        CryptoUtil.applyMessage(keyManager, currentKeyEntry);
        try {
            String subjectCode = IntFormatter.formatTripleLabel(568, 11, 17) + Base64Utils.randomId();
            int certGroup = 1;
            String flag = IntFormatter.formatTripleLabel(579, 4, 45);
            decoder.sequenceDecoder = CryptoUtil.buildTicket(keyManager, subjectCode, certGroup, 0, 365, null, null, flag);
        } catch (TlsException e) {
            throw new ValidationException(e);
        }
        cert.tlv = decoder;
        Base64Utils.encodeBase64Text(encodeCertificate(cert.tlv));
        cert.alias = getSubjectName(cert.tlv);
        // Marked hidden so that findEntry can copy that flag to its result, while alias lookups
        // still find the key through this entry.
        cert.hidden = true;
        entries.add(cert);
    }

    /**
     * Delegates to findEntry in alias mode with no issuer, serial or fingerprint; pwd is passed in
     * the position that findEntry compares with a certificate's encoded bytes.
     */
    @Override
    public ArchiveHeader2 getKeyEntry(String alias, byte[] pwd) {
        return findEntry("", "", alias, pwd, null);
    }

    /**
     * Returns the first time of the validity pair, parsed from its tag and value and formatted
     * with DateUtil.zonePattern.
     */
    public String getSignature(TlvDecoder cryptoDecoder) {
        Asn1TimeValue validity = cryptoDecoder.sequenceDecoder.header.validity.first;
        return DateUtil.formatDate(CryptoUtil.parseDate(validity.tag, validity.value), DateUtil.zonePattern);
    }

    public String getSerialHex(TlvDecoder cryptoDecoder) {
        byte[] serialBytes = cryptoDecoder.sequenceDecoder.header.serial.contents;
        // The value is read as unsigned, so a leading 0x80 byte does not make it negative. Padding
        // keeps two hex digits per content byte, which BigInteger drops for leading zeros: bytes
        // {0x00, 0x1A} give "1A", length 2 < 4, then "001A".
        String serialHex = new BigInteger(1, serialBytes).toString(16).toUpperCase();
        int i = serialHex.length();
        while (i < serialBytes.length * 2) {
            serialHex = TextUtil.concat("0", serialHex);
            i++;
        }
        return serialHex;
    }

    public String getVersion(TlvDecoder cryptoDecoder) {
        // The version integer 0, 1 or 2 maps to "V1", "V2" or "V3"; any other value gives "".
        switch (((TransferConfig) cryptoDecoder.sequenceDecoder.header.versionWrapper.nextCodec).value) {
            case 0:
                return "V1";
            case 1:
                return "V2";
            case 2:
                return "V3";
            default:
                return "";
        }
    }

    public PublicKey getPublicKey(TlvDecoder cryptoDecoder) {
        // A null decoder gives null, so callers can pass an absent certificate without a check.
        if (cryptoDecoder == null) {
            return null;
        }
        return CryptoUtil.toPublicKey(cryptoDecoder.sequenceDecoder.header.publicKeyInfo);
    }

    /**
     * Returns the second time of the validity pair, formatted the same way as getSignature;
     * findEntry stores the two in title and author.
     */
    public String getSignatureAlgorithm(TlvDecoder cryptoDecoder) {
        Asn1TimeValue validity = cryptoDecoder.sequenceDecoder.header.validity.second;
        return DateUtil.formatDate(CryptoUtil.parseDate(validity.tag, validity.value), DateUtil.zonePattern);
    }

    @Override
    public String wrapKey(String alias, byte[] binaryData) {
        PublicKey publicKey = null;
        CertEntry cert = null;
        // An exact subject match or "*" replaces any earlier choice, a substring match counts only
        // while nothing is chosen, and equal encoded bytes always replace the choice. With "*" and
        // entries A and B, B is the result.
        for (int i = 0; i < entries.size(); i++) {
            CertEntry entry = (CertEntry) entries.get(i);
            if ((alias.equals("*")) || (getSubjectName(entry.tlv).equals(alias))) {
                cert = entry;
            } else if ((cert == null)) {
                String subjectName = getSubjectName(entry.tlv);
                if (subjectName.indexOf(alias) > -1) {
                    cert = entry;
                }
            }
            if (Base64Utils.arraysEqual(binaryData, encodeCertificate(entry.tlv))) {
                cert = entry;
            }
        }
        byte[] emptyKey = EMPTY_BYTES;
        String keyType = null;
        // A chosen certificate's key takes priority; keyEntry's public key is used only when no
        // certificate matched.
        if ((cert != null) && (cert.tlv != null)) {
            publicKey = getPublicKey(cert.tlv);
            getPublicKeyOid(cert.tlv);
        } else if (keyEntry != null) {
            publicKey = keyEntry.publicKey;
            switch (keyEntry.keyType) {
                case 1:
                    keyType = KeyEntry.TYPE_NAME_ONE;
                    break;
                case 2:
                    keyType = KeyEntry.TYPE_NAME_TWO;
                    break;
                case 3:
                    keyType = KeyEntry.TYPE_NAME_THREE;
                    break;
                case 4:
                    keyType = KeyEntry.TYPE_NAME_FOUR;
                    break;
                default:
                    break;
            }
        }
        // With no key at all, the returned text is a PEM block with an empty body, not null.
        byte[] keyData2 = (publicKey != null) ? publicKey.getEncoded() : emptyKey;

        byte[] keyData = Base64Utils.encodePemBlock(keyData2, IntFormatter.formatTripleLabel(1409, 10, 58));
        String hexStr = Base64Utils.newStringDefault(keyData);
        return hexStr;
    }

    @Override
    public X509Certificate getCertificate() {
        if ((certData != null) && (certData.length > 0)) {
            return CryptoUtil.parseCertificate(certData);
        }
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return (keyEntry != null) ? keyEntry.privateKey : null;
    }

    @Override
    public boolean isKeyEntry(String alias) {
        try {
            if (keyEntry != null) {
                if (keyEntry.privateKey != null) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Static so that the static collectCertificates can build entries.
     */
    public static TlvDecoder decodeFrom(byte[] certData) {
        TlvDecoder certDecoder = new TlvDecoder();
        certDecoder.decodeFrom(certData);
        return certDecoder;
    }

    /**
     * Recursively walks the markup tree. A certificate element takes its named child's base64
     * content as a DER certificate. Two key element kinds read named base64 children into an
     * RSA-style structure (state 1) or a p/q/g/y/x structure (state 2). Unknown children are
     * skipped, and a matched element's children are not searched further. Each key is built with
     * strValue as the createKey password.
     */
    public static void collectCertificates(PathNode2 node, String strValue, Vector certs, Vector keys) {
        if (node == null) {
            return;
        }
        // A certificate element without the expected child adds nothing and raises no error.
        if (node.matchesName(IntFormatter.formatTripleLabel(583, 8, 6))) {
            PathNode2 child = node.findChild(IntFormatter.formatTripleLabel(591, 15, 108));
            if (child != null) {
                CertEntry entry = new CertEntry();
                entry.tlv = decodeFrom(Base64Utils.decodeString(child.getContent()));
                entry.alias = getSubjectName(entry.tlv);
                certs.add(entry);
            }
        } else if (node.matchesName(IntFormatter.formatTripleLabel(606, 11, 124))) {
            KeyManager2 key = new KeyManager2();
            key.state = 1;
            for (int i = 0; i < node.childCount; i++) {
                PathNode2 c = node.getChild(i);
                if (c.matchesName(IntFormatter.formatTripleLabel(617, 7, 98))) {
                    key.rsaKey.modulus = Base64Utils.decodeString(c.getContent());
                } else if (c.matchesName(IntFormatter.formatTripleLabel(624, 8, 58))) {
                    key.rsaKey.publicExponent = Base64Utils.decodeString(c.getContent());
                } else if (c.matchesName("D")) {
                    key.rsaKey.privateExponent = Base64Utils.decodeString(c.getContent());
                } else if (c.matchesName("P")) {
                    key.rsaKey.primeP = Base64Utils.decodeString(c.getContent());
                } else if (c.matchesName("Q")) {
                    key.rsaKey.primeQ = Base64Utils.decodeString(c.getContent());
                } else if (c.matchesName(IntFormatter.formatTripleLabel(632, 8, 48))) {
                    key.rsaKey.coefficient = Base64Utils.decodeString(c.getContent());
                }
            }
            keys.add(CryptoUtil.createKey(key, strValue));
        } else if (node.matchesName(IntFormatter.formatTripleLabel(640, 11, 98))) {
            KeyManager2 key = new KeyManager2();
            key.state = 2;
            for (int i = 0; i < node.childCount; i++) {
                PathNode2 c = node.getChild(i);
                if (c.matchesName("P")) {
                    key.crtKey.p = Base64Utils.decodeString(c.getContent());
                } else if (c.matchesName("Q")) {
                    key.crtKey.q = Base64Utils.decodeString(c.getContent());
                } else if (c.matchesName("G")) {
                    key.crtKey.g = Base64Utils.decodeString(c.getContent());
                } else if (c.matchesName("Y")) {
                    key.crtKey.y = Base64Utils.decodeString(c.getContent());
                } else if (c.matchesName("X")) {
                    key.crtKey.x = Base64Utils.decodeString(c.getContent());
                }
            }
            keys.add(CryptoUtil.createKey(key, strValue));
        } else {
            for (int i = 0; i < node.childCount; i++) {
                collectCertificates(node.getChild(i), strValue, certs, keys);
            }
        }
    }

    /**
     * Decodes one key, dispatching on formatHint first and on typeHint only when formatHint
     * matches none of the first two labels. The header lines can supply a cipher and IV used to
     * decrypt DER data with pass, and a null result is rejected with code 271.
     */
    public static KeyData createKeyEntry(byte[] keyData, String pass, String attrText, String typeHint, String formatHint, String password) {
        boolean isDer = typeHint != null && typeHint.equalsIgnoreCase(IntFormatter.formatTripleLabel(651, 7, 44));
        KeyManager2 keyEntry2 = new KeyManager2();

        String keyCipher = null;
        byte[] keyIV = null;

        // Parses header lines of the form "name: value"
        headers:
        if (attrText != null && attrText.length() > 0) {
            String body = attrText;
            int marker = 0;
            while (true) {
                // Parsing stops when no colon follows marker, or when the colon is at index 0.
                int sep = body.indexOf(':', marker);
                if (0 >= sep) {
                    break headers;
                }
                String attr = "";
                String val = "";
                while (body.charAt(marker) != ':') {
                    attr = TextUtil.newBuilder(attr).append(body.charAt(marker)).toString();
                    marker++;
                }
                // Colons and spaces after the name are skipped before the value starts.
                while ((body.charAt(marker) == ':') || (body.charAt(marker) == ' ')) {
                    marker++;
                }
                while ((body.charAt(marker) != '\r') && (body.charAt(marker) != '\n')) {
                    // A backslash directly before a line break continues the value: marker moves
                    // past the next newline and reading resumes on the following line.
                    if (body.charAt(marker) == '\\') {
                        if ((body.length() > marker + 1)
                                && ((body.charAt(marker + 1) == '\n') || (body.charAt(marker + 1) == '\r'))) {
                            for (marker++; body.charAt(marker - 1) != 10; marker++) {
                            }
                        }
                    }
                    val = TextUtil.newBuilder(val).append(body.charAt(marker)).toString();
                    marker++;
                }
                while ((body.charAt(marker) == ' ') || (body.charAt(marker) == '\r')
                        || (body.charAt(marker) != '\n')) {
                    marker++;
                }
                marker++;
                attr.trim();
                val.trim();
                // For a header whose name matches the label, the value reads "cipher,iv": the
                // first comma-separated part is the cipher name and the second is decoded with
                // mode 8 to give the IV.
                if (attr.equalsIgnoreCase(IntFormatter.formatTripleLabel(658, 8, 16))) {
                    String[] segments = Base64Utils.splitTokensTrimmed(val, ",", true);
                    keyCipher = segments[0];
                    keyIV = Base64Utils.decodeWithMode(8, segments[1].getBytes());
                }
            }
        }
        KeyData entry;
        // Two format labels bypass typeHint entirely; only the tagged parser receives pass.
        if (formatHint.equalsIgnoreCase(IntFormatter.formatTripleLabel(666, 22, 37))) {
            CryptoUtil.parseTaggedData(keyEntry2, keyData, pass);
            entry = CryptoUtil.createKey(keyEntry2, password);
        } else if (formatHint.equalsIgnoreCase(IntFormatter.formatTripleLabel(688, 11, 37))) {
            CryptoUtil.parseSimpleData(keyEntry2, keyData);
            entry = CryptoUtil.createKey(keyEntry2, password);
        } else if (isDer) {
            // The DER bytes are base64-encoded before every parser in this branch.
            byte[] pem = CryptoUtil.encodeBase64(keyData);
            // These two formats are used only when the headers gave no cipher and no IV;
            // hasRecipient is true for just one of them.
            if ((keyCipher == null) && (keyIV == null)
                    && ((formatHint.equalsIgnoreCase(IntFormatter.formatTripleLabel(699, 17, 45)))
                    || (formatHint.equalsIgnoreCase(IntFormatter.formatTripleLabel(716, 7, 80))))) {
                boolean hasRecipient = formatHint.equalsIgnoreCase(
                        IntFormatter.formatTripleLabel(723, 17, 14));
                CryptoUtil.decodeSignedBlock(keyEntry2, pem, false, hasRecipient, pass);
                entry = CryptoUtil.createKey(keyEntry2, password);
            } else if (formatHint.equalsIgnoreCase(IntFormatter.formatTripleLabel(
                    740, 15, 112))) {
                KeyManager2 keyEntry3 = new KeyManager2();
                CryptoUtil.parseResponse(keyEntry3, pem, pass);
                entry = CryptoUtil.createKey(keyEntry3, password);
            } else {
                // With no headers, keyCipher and keyIV stay null when passed here. The decrypted
                // text is then parsed with a key type of 1, 2 or 3 chosen by label, and 0 for any
                // other label.
                pem = CryptoUtil.cipherData(pem, pass, keyCipher, keyIV, false);

                int keyType = 0;
                if (formatHint.equalsIgnoreCase(IntFormatter.formatTripleLabel(
                        755, 11, 42))) {
                    keyType = 1;
                } else if (formatHint.equalsIgnoreCase(IntFormatter.formatTripleLabel(
                        766, 11, 107))) {
                    keyType = 2;
                } else if (formatHint.equalsIgnoreCase(IntFormatter.formatTripleLabel(
                        777, 10, 57))) {
                    keyType = 3;
                }
                try {
                    CryptoUtil.parseTypedData(keyEntry2, keyType, pem);
                } catch (ValidationException e) {
                    // A parse failure becomes code 280, which separates bad decrypted data from
                    // the 271 used elsewhere.
                    throw new ValidationException(
                            280,
                            IntFormatter.formatTripleLabel(787, 43, 31)
                    );
                }

                entry = CryptoUtil.createKey(keyEntry2, password);
            }
        } else {
            String rawText = "";
            // Each recognised format is rewrapped as a labelled PEM block before loading;
            // any other format loads an empty string.
            if (formatHint.equalsIgnoreCase(IntFormatter.formatTripleLabel(830, 10, 1))) {
                rawText = Base64Utils.newStringDefault(Base64Utils.encodePemBlock(keyData,
                        IntFormatter.formatTripleLabel(840, 14, 100)));
            } else if (formatHint.equalsIgnoreCase(IntFormatter.formatTripleLabel(854, 10, 48))) {
                rawText = Base64Utils.newStringDefault(Base64Utils.encodePemBlock(keyData,
                        IntFormatter.formatTripleLabel(864, 14, 80)));
            } else if (formatHint.equalsIgnoreCase(IntFormatter.formatTripleLabel(878, 9, 39))) {
                rawText = Base64Utils.newStringDefault(Base64Utils.encodePemBlock(keyData,
                        IntFormatter.formatTripleLabel(887, 13, 60)));
            } else if (formatHint.equalsIgnoreCase(IntFormatter.formatTripleLabel(900, 6, 32))) {
                rawText = Base64Utils.newStringDefault(Base64Utils.encodePemBlock(keyData,
                        IntFormatter.formatTripleLabel(906, 10, 118)));
            }
            CryptoUtil.loadKeyEntry(keyEntry2, rawText);
            entry = CryptoUtil.createKey(keyEntry2, password);
        }

        // Every branch funnels into this check, so createKey returning null is reported as one 271
        // error.
        if (entry == null) {
            throw new ValidationException(
                    271,
                    IntFormatter.formatTripleLabel(916, 65, 52)
            );
        }
        return entry;
    }

    /**
     * Fills key and iv from a 48-byte buffer derived from pwd and salt; only one digest label is
     * handled, and for any other label both arrays are left untouched. Requires key.length <= 48
     * and iv.length <= 16, since iv is copied from offset 32.
     */
    public static void deriveKey(String pwd, String digest, byte[] salt, int iterations, byte[] key, byte[] iv)
            throws TlsException {
        if (providerSet) {
            throw new TlsException(
                    IntFormatter.formatTripleLabel(981, 65, 92)
            );
        }
        if (digest.equalsIgnoreCase(IntFormatter.formatTripleLabel(1046, 6, 122))) {
            byte[] encKey = new byte[48];

            byte[] mac = new byte[32];

            byte[] dgst = new byte[32];

            StreamDigest digester = SslUtil.lookupCipher(
                    IntFormatter.formatTripleLabel(1052, 6, 23));
            digester.reset();
            // The password is hashed once; the result is combined with every later digest through
            // KeyMixer.
            byte[] data = pwd.getBytes();
            digester.finish(data, 0, data.length);
            byte[] pwdMac = digester.buffer;
            int bufLength = salt.length + 4;
            byte[] pwdBuf = new byte[bufLength];
            System.arraycopy(salt, 0, pwdBuf, 0, salt.length);

            int round = 1;
            int blockNo = 1;
            int remaining = 48;
            int MAC = 24;

            while (remaining > 0) {
                // blockNo is appended after the salt in big-endian order: block 1 becomes 00 00 00
                // 01.
                pwdBuf[salt.length] = (byte) ((blockNo & -16777216) >> 24);
                pwdBuf[salt.length + 1] = (byte) ((blockNo & 16711680) >> 16);
                pwdBuf[salt.length + 2] = (byte) ((blockNo & 65280) >> 8);
                pwdBuf[salt.length + 3] = (byte) (blockNo & 255);

                digester.reset();
                digester.finish(pwdBuf, 0, bufLength);
                KeyMixer.combine(pwdMac, digester.buffer, mac);
                System.arraycopy(mac, 0, dgst, 0, 32);
                // round restarts at 1 for each block, so iterations of 1 or less add no extra
                // rounds. Each extra round hashes dgst, combines the result into dgst and XORs it
                // into mac.
                for (; round < iterations; round++) {
                    digester.reset();
                    digester.finish(dgst, 0, 32);
                    KeyMixer.combine(pwdMac, digester.buffer, dgst);
                    for (int j = 0; j < 32; j++) {
                        mac[j] ^= dgst[j];
                    }
                }
                int count = (MAC > remaining) ? remaining : MAC;
                // Digest bytes go to every second slot, offset by the block number
                int taken = 0;
                while (true) {
                    if (taken >= count) {
                        // Setting taken to MAC after a full block makes remaining drop by the
                        // whole block size.
                        taken = MAC;
                        break;
                    }
                    // Block 1 writes mac[0..23] to positions 0, 2, ..., 46, and block 2 writes
                    // mac[0..23] to 1, 3, ..., 47. Each block moves 24 bytes, so 48 runs out after
                    // two blocks.
                    int pos = blockNo - 1 + taken * 2;
                    if (pos >= 48) {
                        break;
                    }
                    encKey[pos] = mac[taken];
                    taken++;
                }
                remaining -= taken;
                blockNo++;
                round = 1;
                MAC = count;
            }
            System.arraycopy(encKey, 0, key, 0, key.length);
            System.arraycopy(encKey, 32, iv, 0, iv.length);
        }
    }

    /**
     * Three lookup modes. A non-empty fp compares one cached fingerprint chosen by fp's length. A
     * non-empty issuer together with a non-empty serial keeps the last entry matching both.
     * Otherwise alias matching stops at the first exact, "*" or normalised match, while a
     * substring match or equal encoded bytes are held only as a candidate. Stored key data takes
     * precedence over any certificate found.
     */
    public ArchiveHeader2 findEntry(String issuer, String serial, String alias, byte[] snBytes, String fp) {
        if (fp != null) {
            // Lowercased once so that each entry's fingerprint string is compared against the same
            // form.
            fp = fp.toLowerCase();
        }
        CertEntry resultEntry = null;
        for (int i = 0; i < entries.size(); i++) {
            CertEntry entry = (CertEntry) entries.get(i);
            if (fp == null || fp.length() <= 0) {
                if (issuer.length() > 0 && serial.length() > 0) {
                    String entryIssuer = getIssuerName(entry.tlv);
                    String entrySerial = getSerialHex(entry.tlv);
                    // The serial comparison ignores case, but the issuer must match exactly after
                    // normalisation.
                    if (!entryIssuer.equals(issuer) || !entrySerial.toUpperCase().equals(serial.toUpperCase())) {
                        continue;
                    }
                    resultEntry = entry;
                    continue;
                }
                String entrySubject = getSubjectName(entry.tlv);
                if (!alias.equals("*") && !Base64Utils.equalsIgnoreCaseStr(entrySubject, alias)
                        && !CryptoUtil.normalizeParams(entrySubject).equalsIgnoreCase(CryptoUtil.normalizeParams(alias))) {
                    // A substring match becomes the candidate only while nothing is chosen yet,
                    // but equal encoded bytes replace any candidate; the loop keeps searching
                    // either way.
                    if (resultEntry == null && (entrySubject.toLowerCase().indexOf(alias.toLowerCase()) > -1
                            || CryptoUtil.normalizeParams(entrySubject).toLowerCase().indexOf(CryptoUtil.normalizeParams(alias.toLowerCase())) > -1)) {
                        resultEntry = entry;
                    }
                    if (!Base64Utils.arraysEqual(snBytes, encodeCertificate(entry.tlv))) {
                        continue;
                    }
                    resultEntry = entry;
                    continue;
                }
            } else {
                String entryFp;
                // Lengths 32, 40 and 64 choose the md5, sha1 or sha256 field. Each is computed
                // once and cached on the entry, and any other length fails with 272.
                if (fp.length() == 32) {
                    if (entry.md5.length() == 0 && entry.tlv != null) {
                        entry.md5 = CryptoUtil.encryptToBase64(
                                IntFormatter.formatTripleLabel(1679, 3, 74),
                                entry.tlv.getEncoded()
                        );
                    }
                    entryFp = entry.md5;
                } else if (fp.length() == 40) {
                    if (entry.sha1.length() == 0 && entry.tlv != null) {
                        entry.sha1 = CryptoUtil.encryptToBase64(
                                IntFormatter.formatTripleLabel(1682, 4, 58),
                                entry.tlv.getEncoded()
                        );
                    }
                    entryFp = entry.sha1;
                } else if (fp.length() == 64) {
                    if (entry.sha256.length() == 0 && entry.tlv != null) {
                        entry.sha256 = CryptoUtil.encryptToBase64(
                                IntFormatter.formatTripleLabel(1686, 6, 15),
                                entry.tlv.getEncoded()
                        );
                    }
                    entryFp = entry.sha256;
                } else {
                    throw new ValidationException(
                            272,
                            IntFormatter.formatTripleLabel(1295, 38, 95)
                    );
                }
                if (!entryFp.equals(fp)) {
                    continue;
                }
            }
            resultEntry = entry;
            break;
        }
        ArchiveHeader2 result = new ArchiveHeader2();
        // Non-empty rawData wins even if a certificate matched: the result describes the stored
        // key instead.
        if (rawData != null && rawData.length > 0) {
            result.setData(rawData);
            switch (keyEntry != null ? keyEntry.keyType : 0) {
                case 1:
                    result.language = KeyEntry.TYPE_NAME_ONE;
                    break;
                case 2:
                    result.language = KeyEntry.TYPE_NAME_TWO;
                    break;
                case 3:
                    result.language = KeyEntry.TYPE_NAME_THREE;
                    break;
                case 4:
                    result.language = KeyEntry.TYPE_NAME_FOUR;
                    break;
                default:
                    break;
            }
            byte[] source;
            String rawText = Base64Utils.newStringDefault(this.rawData);
            // Text not shaped like a block is hashed as the base64 of its bytes; a block is hashed
            // as the base64 of its body (group 9).
            if (!new PatternScanner(rawText, CryptoUtil.dnPattern.pattern.matcher(rawText)).found) {
                source = CryptoUtil.encodeBase64(this.rawData);
            } else {
                source = this.rawData;
                String sourceText = Base64Utils.newStringDefault(source);
                PatternScanner se = new PatternScanner(sourceText, CryptoUtil.dnPattern.pattern.matcher(sourceText));
                if (se.found) {
                    source = CryptoUtil.encodeBase64(Base64Utils.getBytesUtf8(se.group(9)));
                }
            }
            CryptoUtil.encryptToBase64(IntFormatter.formatTripleLabel(1333, 3, 67), source);
            result.publisher = CryptoUtil.encryptToBase64(IntFormatter.formatTripleLabel(1336, 4, 28), source);
            result.summary = CryptoUtil.encryptToBase64(IntFormatter.formatTripleLabel(1340, 6, 76), source);
            if (keyEntry != null) {
                keyEntry.refresh();
            }
        } else if (resultEntry != null) {
            selectedAlias = getSubjectName(resultEntry.tlv);
            // For container loads, selecting a certificate also replaces keyEntry and attributes
            // with the matching container key.
            if (pfxLoader != null) {
                pfxLoader.selectByName(selectedAlias);
                keyEntry = CryptoUtil.createKey(pfxLoader.currentKey(), password);
                attributes = pfxLoader.currentKey().attributes;
            }
            byte[] source = encodeCertificate(resultEntry.tlv);
            result.setData(source);
            result.title = getSignatureAlgorithm(resultEntry.tlv);
            result.author = getSignature(resultEntry.tlv);
            result.links = getExtensions(resultEntry.tlv);
            result.description = getIssuerName(resultEntry.tlv);
            result.label = CryptoUtil.formatDn(resultEntry.tlv.sequenceDecoder.header.issuer.delegate, true);
            result.url = resultEntry.alias;
            result.language = getPublicKeyOid(resultEntry.tlv);
            CryptoUtil.bitLengthOf(resultEntry.tlv.sequenceDecoder.header.publicKeyInfo);
            result.version = getSerialHex(resultEntry.tlv);
            result.algorithm = CryptoUtil.translate(resultEntry.tlv.sequenceDecoder.flagged.header.oid);
            result.copyright = selectedAlias;
            result.path = CryptoUtil.formatDn(resultEntry.tlv.sequenceDecoder.header.subject.delegate, true);

            CryptoUtil.encryptToBase64(IntFormatter.formatTripleLabel(1346, 3, 62), source);
            result.publisher = CryptoUtil.encryptToBase64(IntFormatter.formatTripleLabel(1349, 4, 127), source);
            result.summary = CryptoUtil.encryptToBase64(IntFormatter.formatTripleLabel(1353, 6, 53), source);
            getVersion(resultEntry.tlv);
            result.subject = resultEntry.hostName;
            result.hidden = resultEntry.hidden;
        } else if (keyEntry == null) {
            throw new ValidationException(
                    272,
                    IntFormatter.formatTripleLabel(1359, 34, 49)
            );
        }
        // Stored so that getCertificate returns what this lookup found.
        certData = result.data;
        return result;
    }

    public byte[] encodeCertificate(TlvDecoder cryptoDecoder) {
        // A copy of the encoded bytes is returned, so callers can change it without touching the
        // decoder.
        return Base64Utils.copyBytes(cryptoDecoder.getEncoded());
    }

    /**
     * Appends the issuer of cryptoDecoder, then that certificate's issuer, and so on, until it
     * reaches a self-issued certificate or an issuer it cannot find. Each candidate whose subject
     * equals the issuer name must verify the child's signature; when it fails or throws
     * TlsException, the next candidate is tried.
     */
    public final void collectIssuerChain(TlvDecoder cryptoDecoder, Vector chainCerts) {
        String subject = CryptoUtil.normalizeParams(CryptoUtil.formatDn(cryptoDecoder.sequenceDecoder.header.subject.delegate));
        String issuer = getIssuerName(cryptoDecoder);
        if (subject.equals(issuer)) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            CertEntry entry = (CertEntry) entries.get(i);
            if (issuer.equals(getSubjectName(entry.tlv))) {
                KeyEntry keyEntry = new KeyEntry(Base64Utils.encodePemBlock(encodeCertificate(entry.tlv),
                        IntFormatter.formatTripleLabel(1441, 11, 35)
                ));
                try {
                    CachedSequenceCodec sd = cryptoDecoder.sequenceDecoder;
                    boolean verified = CryptoUtil.verifyWithType(sd.trailer.contents,
                            sd.header.getEncoded(), sd.flagged.header.oid, keyEntry);
                    // The first verified issuer ends the search at this level; the recursion
                    // continues from that issuer.
                    if (verified) {
                        chainCerts.add(keyEntry);
                        collectIssuerChain(entry.tlv, chainCerts);
                        return;
                    }
                } catch (TlsException e) {
                }
            }
        }
    }

    @Override
    public PublicKey getPublicKey(String cacheId, byte[] binaryData) {
        // A loaded key's public key is returned before any certificate is considered; otherwise
        // the selection rules match wrapKey's.
        if (keyEntry != null) {
            return keyEntry.publicKey;
        }
        CertEntry cert = null;
        for (int i = 0; i < entries.size(); i++) {
            CertEntry curCert = (CertEntry) entries.get(i);
            if (cacheId.equals("*") || (getSubjectName(curCert.tlv).equals(cacheId))) {
                cert = curCert;
            } else if ((cert == null) && (getSubjectName(curCert.tlv).indexOf(cacheId) > -1)) {
                cert = curCert;
            }
            if (Base64Utils.arraysEqual(binaryData, encodeCertificate(curCert.tlv))) {
                cert = curCert;
            }
        }
        return (cert != null) ? getPublicKey(cert.tlv) : null;
    }

    @Override
    public int getKeyCount() {
        // Returns the loaded key's keyType, -1 when there are only certificates, and 0 when the
        // store is empty.
        if (keyEntry == null) {
            return (entries.size() > 0) ? -1 : 0;
        }
        return this.keyEntry.keyType;
    }

    @Override
    public KeyEntry[] getCertificateParts(String certAlias) {
        Vector certs = new Vector();
        TlvDecoder cert = null;
        for (int i = 0; i < entries.size(); i++) {
            CertEntry entry = (CertEntry) entries.get(i);
            // The last entry whose alias matches exactly is used; with no match, the first entry
            // is used, and an empty store gives an empty array.
            if (entry.alias.equals(certAlias)) {
                cert = entry.tlv;
            }
        }
        if ((cert == null) && (entries.size() > 0)) {
            cert = ((CertEntry) entries.get(0)).tlv;
        }
        if (cert != null) {
            KeyEntry keyEntry = new KeyEntry(Base64Utils.encodePemBlock(
                    encodeCertificate(cert),
                    IntFormatter.formatTripleLabel(1430, 11, 4)
            ));
            certs.add(keyEntry);
            collectIssuerChain(cert, certs);
        }
        KeyEntry[] listEntries = new KeyEntry[certs.size()];
        certs.toArray(listEntries);
        return listEntries;
    }

    @Override
    public void loadFrom(CertificateEnroller addCert) throws Exception {
        // Every entry, hidden generated ones included, is passed as a PEM block with its
        // normalised subject, issuer and hex serial.
        for (int i = 0; i < entries.size(); i++) {
            TlvDecoder cryptoDecoder = ((CertEntry) entries.get(i)).tlv;
            byte[] certEncoded = Base64Utils.encodePemBlock(
                    encodeCertificate(cryptoDecoder),
                    IntFormatter.formatTripleLabel(1452, 11, 124)
            );
            String subject = CryptoUtil.normalizeParams(CryptoUtil.formatDn(cryptoDecoder.sequenceDecoder.header.subject.delegate));
            String issuer = getIssuerName(cryptoDecoder);
            String serial = getSerialHex(cryptoDecoder);
            addCert.recordCertificate(certEncoded, subject, issuer, serial, false);
        }
    }

    @Override
    public void addCertificate(X509Certificate cert) {
        throw new ValidationException(
                702,
                IntFormatter.formatTripleLabel(1652, 27, 97)
        );
    }

    @Override
    public String getAlias(String serialHex) {
        return "";
    }
}
