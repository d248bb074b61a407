package crypto;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * CryptoUtil provides utility functions for parsing distinguished names, public keys
 * and encoded key files, and for converting keys into their component parts.
 */
public class CryptoUtil
{
    /**
     * Bit values are listed most significant first, so entry i of the usage-name table maps to
     * mask BIT_MASKS[i]; for example index 0 gives 0x80 and index 7 gives 0x01.
     */
    public static final int[] BIT_MASKS = {128, 64, 32, 16, 8, 4, 2, 1};
    public static final String CONST_TEXT_1 = StringLookup.formatTriple(123, 14, 42);
    public static final String ALT_KEY_TYPE = StringLookup.formatTriple(137, 17, 23);
    public static final String CONFIG_VALUE = StringLookup.formatTriple(154, 17, 72);
    public static final String HASH_ALGORITHM = StringLookup.formatTriple(171, 5, 22);

    /**
     * Maps an alias name to its OID string; parseAttributes looks up entries by value and swaps an
     * OID back to its alias.
     */
    public static Hashtable ALIASES = new Hashtable();

    /**
     * Parses a single text key line of the form "type base64 [comment]". Input must start with one
     * of the accepted type prefixes, or it is rejected with code 271.
     */
    public static void parseKeyLine(KeyManager2 keyValidator, String input)
    {
        input = input.trim();
        if (!input.startsWith(StringLookup.formatTriple(11123, 8, 125)) && !input.startsWith(StringLookup.formatTriple(11131, 8, 46)) && !input.startsWith(StringLookup.formatTriple(11139, 8, 53)) && !input.startsWith(StringLookup.formatTriple(11147, 12, 105)) && !input.startsWith(StringLookup.formatTriple(11159, 10, 34)) && !input.startsWith(StringLookup.formatTriple(11169, 20, 63)) && !input.startsWith(StringLookup.formatTriple(11189, 20, 57)) && !input.startsWith(StringLookup.formatTriple(11209, 20, 66))) {
            throw new ValidationException(271, StringLookup.formatTriple(11236, 69, 102));
        }
        // When there is no space, indexOf gives -1, so start becomes 0 and the whole line is read
        // as key data.
        int start = input.indexOf(' ') + 1;
        int end = input.indexOf(' ', start);
        // Text after the second space is kept as an attribute only when it is not blank after
        // trimming.
        if (end > 0 && Base64Utils.substringRange(input, end + 1, input.length()).trim().length() > 0) {
            keyValidator.attributes.put(StringLookup.formatTriple(11229, 7, 4), input.substring(end + 1, input.length()).trim());
        }
        // Without a second space, end is -1 and the key data runs to the end of the line.
        parseSimpleData(keyValidator, Base64Utils.getBytesUtf8(Base64Utils.substringRange(input, start, (end > 0 ? end : input.length()))));
    }

    /**
     * Builds a JCA PublicKey from a decoded key-info structure. The RSA, DSA and byte-string key
     * forms are chosen by the runtime type of the cipher field. Any failure in a branch is turned
     * into a ValidationException with code 280.
     */
    public static PublicKey toPublicKey(EncryptedContentDecoder keyInfo)
    {
        PublicKey publicKey;

        if (keyInfo.cipher instanceof TwoStageCodec) {
            try {
                KeyFactory keyFactory = getKeyFactory(StringLookup.formatTriple(6800, 3, 108));
                // Signum 1 makes the modulus and exponent positive even when their top bit is set.
                BigInteger bNmod = new BigInteger(1, ((TwoStageCodec)keyInfo.cipher).first.contents);
                BigInteger bNpubexp = new BigInteger(1, ((TwoStageCodec)keyInfo.cipher).second.contents);
                RSAPublicKeySpec rsaPubKeySpec = new RSAPublicKeySpec(bNmod, bNpubexp);
                publicKey = keyFactory.generatePublic(rsaPubKeySpec);
            }
            catch (Exception e) {
                throw new ValidationException(280, StringLookup.formatTriple(6803, 28, 13));
            }
        }
        else if (keyInfo.cipher instanceof IntField2) {
            try {
                TripleSequenceCodec params = new TripleSequenceCodec();
                // The DSA domain parameters p, q and g come from the algorithm-identifier
                // parameters, not from the key bits.
                params.parseEncoded(keyInfo.algorithmId.second.getEncoded());
                BigInteger bNpub = new BigInteger(1, ((IntField2)keyInfo.cipher).value);
                BigInteger bNp = new BigInteger(1, params.first.contents);
                BigInteger bNq = new BigInteger(1, params.second.contents);
                BigInteger bNg = new BigInteger(1, params.third.contents);
                DSAPublicKeySpec dsaPubKeySpec = new DSAPublicKeySpec(bNpub, bNp, bNq, bNg);
                KeyFactory keyFactory = getKeyFactory(StringLookup.formatTriple(6831, 3, 83));
                publicKey = keyFactory.generatePublic(dsaPubKeySpec);
            }
            catch (Exception e) {
                throw new ValidationException(280, StringLookup.formatTriple(6834, 28, 37));
            }
        }
        else if (keyInfo.cipher instanceof BytesValue) {
            try {
                String keyTypeName = "";
                // A definite parameter field carries the curve or key OID. Otherwise the algorithm
                // OID itself names the key type, and keyTypeName is empty only when neither
                // applies.
                if (keyInfo.algorithmId.second.definite) {
                    keyTypeName = ((OidValue)keyInfo.algorithmId.second).oidString;
                }
                if (!keyInfo.algorithmId.second.definite) {
                    keyTypeName = keyInfo.algorithmId.first.oidString;
                }
                int keySize_dec = KeyContainer.typeCodeFromName(keyTypeName);
                if (keyTypeName.equals(KeyContainer.typeNameCode3) || keyTypeName.equals(KeyContainer.typeNameCode4)) {
                    KeySizeSpec dsaParams = new KeySizeSpec(keySize_dec);
                    publicKey = new PublicKeyImpl(keyInfo.cipher.contents, dsaParams);
                }
                else {
                    ECParameterSpec curveSpec;
                    try {
                        // A curve lookup failure keeps its own message. The outer catch then
                        // replaces it with the generic code-280 message.
                        curveSpec = ECCurveParams.getCurveSpec(keySize_dec);
                    }
                    catch (TlsException e2) {
                        throw new ValidationException(280, e2.getMessage());
                    }
                    // A leading zero byte is dropped before the point bytes are split into X and
                    // Y.
                    byte[] ecDERData = SslUtil.stripLeadingZero(keyInfo.cipher.contents);
                    KeyContainer sslKey = new KeyContainer();
                    sslKey.setTypeName(keyTypeName);
                    sslKey.decodeKeyPair(ecDERData);
                    BigInteger bigIntX = new BigInteger(1, sslKey.keyPartA);
                    BigInteger bigIntY = new BigInteger(1, sslKey.keyPartB);
                    publicKey = new EcPublicKeyImpl(bigIntX, bigIntY, curveSpec, keyTypeName);
                }
            }
            catch (Exception e) {
                throw new ValidationException(280, StringLookup.formatTriple(6862, 28, 95));
            }
        }
        else {
            throw new ValidationException(280, StringLookup.formatTriple(6890, 31, 21));
        }
        return publicKey;
    }

    /**
     * Turns a comma-separated list of usage names into a bit mask. Matching ignores case, unknown
     * names add nothing, and repeated names set the same bit again without effect. An empty list
     * gives 0.
     */
    public static int parseUsageFlags(String flags)
    {
        int result = 0;
        String[] flagValues = Base64Utils.splitString(flags, ",");
        int idx = 0;
        while (idx < flagValues.length) {
            String flagValue = flagValues[idx].trim();
            int i = 0;
            while (i < CryptoUtil.stringTable.length) {
                if (flagValue.equalsIgnoreCase(CryptoUtil.stringTable[i])) {
                    result |= CryptoUtil.BIT_MASKS[i];
                }
                ++i;
            }
            ++idx;
        }
        return result;
    }

    public static String valueToString(BerReader asn1Value)
    {
        // Tag 30 (BMPString) is decoded with an explicit charset and tag 12 (UTF8String) has
        // trailing NULs removed. All other tags are converted byte by byte.
        int berType = asn1Value.tag;
        if (berType == 30) {
            return Base64Utils.newStringCharset(asn1Value.contents, StringLookup.formatTriple(828, 8, 60));
        }
        if (berType == 12) {
            return Base64Utils.stripTrailingNul(asn1Value.contents);
        }
        return Base64Utils.bytesToString(asn1Value.contents);
    }

    /**
     * Parses a comma-separated "name=value" list into one single-attribute component per pair.
     * Spaces are dropped from names only, and commas inside double quotes do not end a value.
     */
    public static DistinguishedName parseAttributes(String inputStr)
    {
        DistinguishedName subject = new DistinguishedName();
        StringBuffer oidSB = new StringBuffer();
        StringBuffer valueSB = new StringBuffer();
        boolean isOid = true;
        boolean inQuotes = false;
        boolean endToken = false;
        int idx = 0;
        while (idx < inputStr.length()) {
            char currChar = inputStr.charAt(idx);
            if (isOid) {
                if (currChar == '=') {
                    isOid = false;
                }
                else if (currChar != ' ') {
                    oidSB.append(currChar);
                }
            }
            else {
                if (inQuotes) {
                    if (currChar == '\"') {
                        valueSB.append(currChar);
                        inQuotes = false;
                    }
                    else {
                        valueSB.append(currChar);
                    }
                }
                else if (currChar == '\"') {
                    valueSB.append(currChar);
                    inQuotes = true;
                }
                else if (currChar == ',') {
                    isOid = true;
                    endToken = true;
                }
                else {
                    valueSB.append(currChar);
                }
                // The last character also closes the current value, so the final pair is emitted
                // without a trailing comma. Input that ends while still reading a name emits
                // nothing for that name.
                if (idx == inputStr.length() - 1) {
                    endToken = true;
                }
                if (endToken) {
                    PairCodec3 attrPair = new PairCodec3();
                    String oidStr = oidSB.toString();
                    // Reverse alias lookup: if the parsed name matches an alias's OID (ignoring
                    // case), the alias key replaces it.
                    KeyCursor keys = HashtableUtil.keyCursor(ALIASES);
                    while (keys.moveNext()) {
                        String tmpValue = (String)keys.current;
                        String tmpOid = (String)ALIASES.get(tmpValue);
                        if (Base64Utils.equalsIgnoreCaseStr(oidStr, tmpOid)) {
                            oidStr = tmpValue;
                            break;
                        }
                    }
                    String valueStr = valueSB.toString();
                    attrPair.header.oidString = oidStr;
                    // The default tag is 12 (UTF8String). The four listed names force 22
                    // (IA5String), and values made only of PrintableString characters get 19.
                    int berType = 12;
                    if (oidStr.equals(StringConstants.stringConstant65) || oidStr.equals(StringConstants.stringConstant66) || oidStr.equals(StringConstants.stringConstant64) || oidStr.equals(StringConstants.stringConstant29)) {
                        berType = 22;
                    }
                    else {
                        boolean printableStr = true;
                        int i = 0;
                        while (i < valueStr.length()) {
                            char tmpChar = valueStr.charAt(i);
                            if ((tmpChar < 'A' || tmpChar > 'Z') && (tmpChar < 'a' || tmpChar > 'z') && (tmpChar < '0' || tmpChar > '9') && tmpChar != ' ' && tmpChar != '\'' && tmpChar != '(' && tmpChar != ')' && tmpChar != '+' && tmpChar != ',' && tmpChar != '-' && tmpChar != '.' && tmpChar != '/' && tmpChar != ':' && tmpChar != '=' && tmpChar != '?') {
                                printableStr = false;
                                break;
                            }
                            ++i;
                        }
                        if (printableStr) {
                            berType = 19;
                        }
                    }
                    attrPair.body.tag = berType;
                    // Surrounding quotes are removed only when the inner text needs quoting,
                    // meaning it holds a special character or has a leading or trailing space.
                    // Otherwise the quotes stay part of the value.
                    if (valueStr.startsWith("\"") && valueStr.endsWith("\"")) {
                        String tmpValue = Base64Utils.substringRange(valueStr, 1, valueStr.length() - 1);
                        boolean stripQuotes = tmpValue.contains(",") || tmpValue.contains("+") || tmpValue.contains("=") || tmpValue.contains("#") || tmpValue.contains("<") || tmpValue.contains(">") || tmpValue.contains("\"") || tmpValue.startsWith(" ") || tmpValue.endsWith(" ");
                        if (stripQuotes) {
                            valueStr = valueStr.substring(1, valueStr.length() - 1);
                            if (valueStr.contains("\\\"")) {
                                valueStr = valueStr.replace("\\\"", "\"");
                            }
                        }
                    }
                    // For tag 12 the contents go through parseInt; every other tag uses the UTF-8
                    // bytes.
                    attrPair.body.contents = ((attrPair.body.tag == 12) ? Base64Utils.parseInt(valueStr) : Base64Utils.getBytesUtf8(valueStr));
                    ItemList newComp = new ItemSet();
                    newComp.filters.add(attrPair);
                    subject.components.add(newComp);
                    // The buffers are reset so the next pair starts empty.
                    oidSB = new StringBuffer();
                    valueSB = new StringBuffer();
                    endToken = false;
                }
            }
            ++idx;
        }
        return subject;
    }

    /**
     * Formats a date in two patterns, both in a fixed time zone with "Z" appended. outputType[0]
     * is set to 23 (UTCTime) when the year in the long form compares below the constant, and to 24
     * (GeneralizedTime) otherwise. The caller must pass an array of length at least 1.
     */
    public static String formatTime(Date timeValue, int[] outputType)
    {
        DateFormat utcFormat = new SimpleDateFormat(StringLookup.formatTriple(836, 12, 72));
        utcFormat.setTimeZone(TimeZone.getTimeZone(StringLookup.formatTriple(848, 3, 79)));
        String utcTime = utcFormat.format(timeValue) + "Z";
        DateFormat sslFormat = new SimpleDateFormat(StringLookup.formatTriple(851, 14, 57));
        sslFormat.setTimeZone(TimeZone.getTimeZone(StringLookup.formatTriple(865, 3, 53)));
        String sslTime = sslFormat.format(timeValue) + "Z";
        // The comparison is on strings of the first four characters, which works because the year
        // is four digits.
        boolean useUtc = sslTime.substring(0, 4).compareTo(StringLookup.formatTriple(868, 4, 99)) < 0;
        if (useUtc) {
            outputType[0] = 23;
            return utcTime;
        }
        outputType[0] = 24;
        return sslTime;
    }

    // Parse EC parameters and create curve spec
    public static java.security.spec.ECParameterSpec parseEcParams(byte[] data)
    {
        BerNode seqNode = new BerNode(data);

        // The outer SEQUENCE length is read only to advance past the header.
        seqNode.readLength();

        BerNode fieldIdNode = new BerNode(seqNode.readContents());
        fieldIdNode.skipHeader();
        BigInteger p = new BigInteger(1, fieldIdNode.readContents());
        java.security.spec.ECField field = new java.security.spec.ECFieldFp(p);

        BerNode curveNode = new BerNode(seqNode.readContents());
        BigInteger a = new BigInteger(1, curveNode.readContents());
        BigInteger b = new BigInteger(1, curveNode.readContents());
        
        byte[] seed = null;
        // The seed is read only while the curve node still has bytes left to consume.
        if (!curveNode.isIndefinite()) {
            seed = curveNode.readRemainingBytes();
        }
        java.security.spec.EllipticCurve curve = new java.security.spec.EllipticCurve(field, a, b, seed);

        byte[] baseData = seqNode.readContents();
        // An uncompressed point is 0x04 followed by X and Y of equal length. For example, a
        // 65-byte encoding gives 32-byte coordinates.
        int pointLen = (baseData.length - 1) / 2;
        byte[] xCoord = new byte[pointLen];
        byte[] yCoord = new byte[pointLen];
        if (baseData[0] != 4) {
            throw new ValidationException(StringLookup.formatTriple(13895, 27, 13));
        }
        System.arraycopy(baseData, 1, xCoord, 0, pointLen);
        System.arraycopy(baseData, pointLen + 1, yCoord, 0, pointLen);
        java.security.spec.ECPoint generator = new java.security.spec.ECPoint(
            new BigInteger(1, xCoord), new BigInteger(1, yCoord));

        BigInteger order = new BigInteger(1, seqNode.readContents());
        // The cofactor defaults to 1 when the encoding leaves it out.
        int cofactor = 1;
        if (!seqNode.isIndefinite()) {
            cofactor = seqNode.readLength();
        }

        return new java.security.spec.ECParameterSpec(curve, generator, order, cofactor);
    }

    /**
     * Splits an RSA key entry into unsigned-byte components. With query set, only public parts are
     * taken. The result is null when neither key remains.
     */
    public static Object toRsaKeyInfo(KeyEntry keyEntry, boolean query)
    {
        KeyBundle keyParams = null;
        RSAPrivateKey privateKey;
        RSAPublicKey publicKey;
        if (query) {
            privateKey = null;
        }
        else {
            privateKey = (RSAPrivateKey)keyEntry.getPrivateKey();
        }
        publicKey = (RSAPublicKey)keyEntry.getPublicKey();
        if (keyEntry.getKeyAlgorithm().length() <= 0) {
            publicKey = null;
        }
        if (!keyEntry.containsEntry()) {
            privateKey = null;
        }
        if(privateKey != null || publicKey != null) {
            keyParams = new KeyBundle();

            if(publicKey != null) {
                keyParams.ivData = toUnsignedBytes(publicKey.getModulus());
                keyParams.keyData = toUnsignedBytes(publicKey.getPublicExponent());
            }
            if(privateKey != null) {
                // When a private key exists, its modulus overwrites the one from the public key,
                // and the CRT public exponent overwrites keyData.
                keyParams.ivData = toUnsignedBytes(privateKey.getModulus());
                keyParams.privateExponent = toUnsignedBytes(privateKey.getPrivateExponent());
                if(privateKey instanceof RSAPrivateCrtKey) {
                    RSAPrivateCrtKey privateCrtKey = (RSAPrivateCrtKey) privateKey;
                    keyParams.keyData = toUnsignedBytes(privateCrtKey.getPublicExponent());
                    keyParams.saltData = toUnsignedBytes(privateCrtKey.getPrimeP());
                    keyParams.nonceData = toUnsignedBytes(privateCrtKey.getPrimeQ());
                    keyParams.tagData = toUnsignedBytes(privateCrtKey.getPrimeExponentP());
                    keyParams.macData = toUnsignedBytes(privateCrtKey.getPrimeExponentQ());
                    keyParams.digestData = toUnsignedBytes(privateCrtKey.getCrtCoefficient());
                }
            }
        }
        return keyParams;
    }

    /**
     * Splits a DSA key entry into y, x and the p, q and g parameters. Parameters from the private
     * key override those from the public key. The result is null when neither key remains.
     */
    public static Object toDsaKeyInfo(KeyEntry keyEntry)
    {
        Object keyParams = null;
        DSAPrivateKey privateKey = (DSAPrivateKey) keyEntry.getPrivateKey();
        DSAPublicKey publicKey = (DSAPublicKey) keyEntry.getPublicKey();
        DSAParams dsaParams = null;
        if (keyEntry.getKeyAlgorithm().length() <= 0) {
            publicKey = null;
        }
        if (!keyEntry.containsEntry()) {
            privateKey = null;
        }
        if(privateKey != null || publicKey != null) {
            keyParams = new CrtKeyData();
            if(publicKey != null) {
                ((CrtKeyData)keyParams).y = toUnsignedBytes(publicKey.getY());
                dsaParams = publicKey.getParams();
            }
            if(privateKey != null) {
                ((CrtKeyData)keyParams).x = toUnsignedBytes(privateKey.getX());
                dsaParams = privateKey.getParams();
            }
            if (dsaParams != null) {
                ((CrtKeyData)keyParams).p = toUnsignedBytes(dsaParams.getP());
                ((CrtKeyData)keyParams).g = toUnsignedBytes(dsaParams.getG());
                ((CrtKeyData)keyParams).q = toUnsignedBytes(dsaParams.getQ());
            }
        }
        return keyParams;
    }

    /**
     * Returns the first OID found inside the first inner SEQUENCE, which is the algorithm
     * identifier in a key-info structure. Returns "" on any parse failure or when the shape does
     * not match.
     */
    public static String readOid(byte[] sslData)
    {
        try {
            BerNode node = new BerNode(sslData);
            node.expand();
            if(node.childCount() > 0) {
                if(node.child(0).tagByte == 0x30) {
                    node.child(0).expand();
                    if(node.child(0).childCount() > 0) {
                        if(node.child(0).child(0).tagByte == 0x06) {
                            return node.child(0).child(0).asString();
                        }
                    }
                }
            }
        }
        catch(Exception ex) {
            // ignore and return default.
        }
        return "";
    }

    /**
     * Detects the key format from the marker text in the string, decodes the armored block, and
     * sets keyManager.state: 1 for RSA, 2 for DSA, 3 for EC and 4 for the other listed types.
     * isEncrypted marks the generic wrapped format, whose key type comes from its OID.
     */
    public static void loadKeyEntry(KeyManager2 keyManager, String keyString)
    {
        byte[] fileBytes;
        boolean isEncrypted;
        if (keyString.contains(StringLookup.formatTriple(11910, 10, 31))) {
            byte[] contents = Base64Utils.getBytesUtf8(keyString);
            fileBytes = Base64Utils.decodeBlock(contents, StringLookup.formatTriple(11920, 14, 75));
            keyManager.state = 1;
            isEncrypted = false;
        }
        else if (keyString.contains(StringLookup.formatTriple(11934, 10, 37))) {
            byte[] contents = Base64Utils.getBytesUtf8(keyString);
            fileBytes = Base64Utils.decodeBlock(contents, StringLookup.formatTriple(11944, 14, 56));
            keyManager.state = 2;
            isEncrypted = false;
        }
        else if (keyString.contains(StringLookup.formatTriple(11958, 9, 126))) {
            byte[] contents = Base64Utils.getBytesUtf8(keyString);
            fileBytes = Base64Utils.decodeBlock(contents, StringLookup.formatTriple(11967, 13, 86));
            keyManager.state = 3;
            isEncrypted = false;
        }
        else if (keyString.contains(StringLookup.formatTriple(11980, 10, 24))) {
            byte[] contents = Base64Utils.getBytesUtf8(keyString);
            fileBytes = Base64Utils.decodeBlock(contents, StringLookup.formatTriple(11990, 10, 7));
            String keyType = readOid(fileBytes);
            if (keyType.equals(StringConstants.stringConstant03)) {
                keyManager.state = 1;
            } else if (keyType.equals(StringConstants.stringConstant01)) {
                keyManager.state = 2;
            } else if (keyType.equals(StringConstants.stringConstant15)) {
                keyManager.state = 3;
            } else if (keyType.equals(StringConstants.stringConstant23) || keyType.equals(StringConstants.stringConstant24) || keyType.equals(StringConstants.stringConstant21) || keyType.equals(StringConstants.stringConstant22)) {
                keyManager.state = 4;
            } else {
                throw new ValidationException(271, StringLookup.formatTriple(12000, 23, 122) + keyType);
            }
            isEncrypted = true;
        }
        else {
            throw new ValidationException(271, StringLookup.formatTriple(12023, 19, 123));
        }

        // Errors during parsing are collected into a message and rethrown with code 280 once,
        // after the catch block.
        String decoded = "";
        try {
            BerNode node = new BerNode(fileBytes);
            node.expandContents();
            if (keyManager.state == 1) {
                if (isEncrypted) {
                    String oid = readOid(fileBytes);
                    if (!StringConstants.stringConstant03.equals(oid)) {
                        throw new Exception(StringLookup.formatTriple(12042, 27, 90));
                    }
                    // In the wrapped form the key itself is a nested DER structure inside the
                    // second child's bytes.
                    BerNode subNode = new BerNode(node.child(1).readRemainingBytes());
                    subNode.expandContents();
                    keyManager.rsaKey.ivData = subNode.child(0).readContents();
                    keyManager.rsaKey.keyData = subNode.child(1).readContents();
                }
                else {
                    keyManager.rsaKey.ivData = node.child(0).readContents();
                    keyManager.rsaKey.keyData = node.child(1).readContents();
                }
            }
            else if (keyManager.state == 2) {
                if (isEncrypted) {
                    String oid = readOid(fileBytes);
                    if (!StringConstants.stringConstant01.equals(oid)) {
                        throw new Exception(StringLookup.formatTriple(12069, 26, 124));
                    }
                    keyManager.crtKey.p = node.child(0).child(1).child(0).readContents();
                    keyManager.crtKey.q = node.child(0).child(1).child(1).readContents();
                    keyManager.crtKey.g = node.child(0).child(1).child(2).readContents();
                    BerNode subNode = new BerNode(node.child(1).readRemainingBytes());
                    subNode.expandContents();
                    keyManager.crtKey.y = subNode.readContents();
                }
                else {
                    keyManager.crtKey.p = node.child(0).readContents();
                    keyManager.crtKey.q = node.child(1).readContents();
                    keyManager.crtKey.g = node.child(2).readContents();
                    keyManager.crtKey.y = node.child(3).readContents();
                }
            }
            else if (keyManager.state == 3) {
                String oid = readOid(fileBytes);
                if (!StringConstants.stringConstant15.equals(oid)) {
                    throw new Exception(StringLookup.formatTriple(12095, 26, 11));
                }
                // A SEQUENCE here holds explicit curve parameters, which are mapped to a curve ID.
                // Otherwise the child is read as a curve name.
                if (node.child(0).child(1).tagByte == 0x30) {
                    byte[] paramBytes = node.child(0).child(1).readContents();
                    ECParameterSpec spec = parseEcParams(paramBytes);
                    String currName = ECCurveParams.curveIdFromSpec(spec);
                    keyManager.keyA.curveId = currName;
                }
                else {
                    keyManager.keyA.curveIdFromName(node.child(0).child(1).asString());
                }
                byte[] orderBytes = node.child(1).readRemainingBytes();
                keyManager.keyA.setOrderBytes(orderBytes);
            }
            else if (keyManager.state == 4) {
                keyManager.keyB.setTypeName(node.child(0).child(0).asString());
                keyManager.keyB.localKey = node.child(1).readRemainingBytes();
            }
            else {
                throw new ValidationException(280, StringLookup.formatTriple(12121, 17, 24));
            }
        }
        catch (Exception e) {
            decoded = ValidationException.describeError(e);
        }
        if (!Base64Utils.isEmpty(decoded)) {
            throw new ValidationException(280, StringLookup.formatTriple(12138, 20, 105) + decoded);
        }
    }

    public static byte[] toUnsignedBytes(BigInteger value)
    {
        // toByteArray is two's complement, so a leading 0x00 byte can appear when the top bit is
        // set. Null input gives null.
        return value == null ? null : value.toByteArray();
    }
}
