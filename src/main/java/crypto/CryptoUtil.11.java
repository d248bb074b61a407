package crypto;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class CryptoUtil
{
    /** Single-bit masks, most significant bit first */
    public static final int[] BIT_MASKS = {128, 64, 32, 16, 8, 4, 2, 1};

    public static final String CURVE_NAME = StringLookup.formatTriple(123, 14, 42);

    public static final String CERT_PREFIX =
        StringLookup.formatTriple(309, 69, 119) + CryptoUtil.CERT_PREFIX_CORE + StringLookup.formatTriple(378, 11, 31);

    public static final String TYPE_3C_ID = StringLookup.formatTriple(485, 19, 80);

    public static final String PKCS_TYPE_LABEL = StringLookup.formatTriple(518, 11, 72);

    // ------------------------------------------------------------------
    // PEM entry parsing
    // ------------------------------------------------------------------

    /**
     * Parse PEM-encoded items (cert, key, etc.) from a string.
     * Populates the lists with item type, extra headers, and decoded data.
     * Returns true if at least one item was parsed; parsing stops at the first error.
     */
    public static boolean parseEntries(String text, Vector infoVec, Vector isErrorsOut,
                                       Vector outVec)
    {
        int maxPos = text.length();
        String[] line = {""};
        String delim = "";
        String pemType = "";
        int pos = 0;
        int state = 0;
        TextField hexAscii = null;
        byte[] binaryData = null;
        Hashtable extraHeaders = null;
        String errorMsg = null;

        while (pos < maxPos)
        {
            switch (state)
            {
                case 100:
                {
                    // The marker line ended the text: rework the text and parse it again
                    text = extractPemBody(text);
                    maxPos = text.length();
                    pos = 0;
                    state = 0;
                    break;
                }

                case 0:
                {
                    // Skip whitespace and look for a marker line
                    pos = readLine(text, skipWhitespace(text, pos), line);
                    line[0] = line[0].trim();

                    if (!line[0].startsWith(StringLookup.formatTriple(14176, 4, 21)) ||
                        !line[0].endsWith(StringLookup.formatTriple(14180, 4, 6)))
                    {
                        delim = "";
                        pemType = "";
                        break;
                    }

                    if (pos == maxPos)
                    {
                        delim = "";
                        pemType = "";
                        pos = 0;
                        state = 100;
                        continue;
                    }

                    delim = "";
                    pemType = "";
                    state = 1;
                }
                // fall through: parse the header line just read

                case 1:
                {
                    String header = line[0];

                    // Extract the leading dashes of the header line
                    for (int i = 0; i < header.length() && header.charAt(i) == '-'; i++)
                    {
                        delim = TextUtil.newBuilder(delim).append(header.charAt(i)).toString();
                    }

                    // Header must have matching leading and trailing dashes of 4 or 5 chars
                    if ((delim.length() == 4 || delim.length() == 5) && header.endsWith(delim)
                        && (header = header.substring(delim.length(),
                               header.length() - delim.length()).trim()).startsWith(StringLookup.formatTriple(14184, 6, 41)))
                    {
                        pemType = header.substring(StringLookup.formatTriple(14190, 6, 78).length()).trim();
                        state = 2;
                    }
                    else
                    {
                        errorMsg = StringLookup.formatTriple(14196, 15, 21) + header;
                    }
                    break;
                }

                case 2:
                {
                    // Look at the first body line without consuming it
                    readLine(text, pos, line);
                    line[0] = line[0].trim();

                    hexAscii = new TextField();

                    if (isBase64Padded(line[0]))
                    {
                        // Raw Base64 data — go directly to blob reading
                        state = 4;
                    }
                    else if (line[0].contains(":"))
                    {
                        state = 3; // info lines (key:value)
                    }
                    else
                    {
                        errorMsg = StringLookup.formatTriple(14211, 18, 94) + line[0];
                    }

                    extraHeaders = null;
                    break;
                }

                case 3:
                {
                    // Reading PEM info lines (key:value pairs)
                    pos = readLine(text, pos, line);
                    line[0] = line[0].trim();

                    if (line[0].length() > 0)
                    {
                        // Continuation line? Append to current info
                        if (hexAscii.text().endsWith("\\") || !isBase64Padded(line[0]))
                        {
                            if (hexAscii.length() > 0)
                                hexAscii.append("\r\n");
                            hexAscii.append(line[0]);
                            break;
                        }

                        // Data line — finalize the info and keep the line as data
                        extraHeaders = parseNameValues(hexAscii.text());
                        hexAscii.setText(line[0]);
                    }
                    else
                    {
                        // Blank line — end of info section
                        extraHeaders = parseNameValues(hexAscii.text());
                        hexAscii.clear();
                    }

                    state = 4; // start reading blob
                    break;
                }

                case 4:
                {
                    // Reading Base64 blob data
                    pos = readLine(text, pos, line);
                    line[0] = line[0].trim();

                    if (isBase64Padded(line[0]))
                    {
                        hexAscii.append(line[0]);
                        break;
                    }

                    // Base64 decode; the current line must be the END line
                    binaryData = Base64Utils.decodeString(hexAscii.text());
                    state = 5;
                }
                // fall through: check the END line

                case 5:
                {
                    String footer = line[0];

                    if (footer.startsWith(delim) && footer.endsWith(delim))
                    {
                        footer = footer.substring(delim.length(), footer.length() - delim.length()).trim();

                        if (footer.equals(StringLookup.formatTriple(14229, 4, 20) + pemType))
                        {
                            // Successfully parsed one complete item
                            infoVec.add(pemType);
                            isErrorsOut.add(extraHeaders);
                            outVec.add(binaryData);
                            state = 0; // go back to BEGIN detection
                            break;
                        }
                    }

                    errorMsg = StringLookup.formatTriple(14233, 13, 2) + footer;
                    break;
                }

                default:
                    break;
            }

            // Stop at the first error
            if (errorMsg != null)
            {
                break;
            }
        }

        return infoVec.size() > 0;
    }

    // ------------------------------------------------------------------
    // Type mapping
    // ------------------------------------------------------------------

    /**
     * Map a numeric type code to its display name.
     */
    public static String typeName(int type)
    {
        switch (type)
        {
            case 0:   return StringLookup.formatTriple(16281, 4, 79);
            case 1:   return StringLookup.formatTriple(16285, 7, 31);
            case 2:
            case 3:   return StringLookup.formatTriple(16292, 3, 91);
            case 4:
            case 5:   return StringLookup.formatTriple(16295, 3, 14);
            case 6:
            case 7:   return StringLookup.formatTriple(16298, 3, 122);
            case 8:
            case 9:   return StringLookup.formatTriple(16301, 10, 60);
            case 10:
            case 13:  return StringLookup.formatTriple(16314, 14, 44);
            case 11:
            case 12:  return StringLookup.formatTriple(16311, 3, 113);
            case 14:
            case 15:  return StringLookup.formatTriple(16328, 3, 65);
            case 16:
            case 17:  return StringLookup.formatTriple(16331, 3, 42);
            case 18:
            case 19:  return StringLookup.formatTriple(16334, 3, 67);
            case 20:
            case 21:  return StringLookup.formatTriple(16337, 5, 126);
            case 99:  return StringLookup.formatTriple(16342, 4, 67);
            default:  return StringLookup.formatTriple(16346, 7, 12);
        }
    }

    // ------------------------------------------------------------------
    // Certificate chain verification
    // ------------------------------------------------------------------

    /**
     * Validate an entry and its chain, optionally check the lists at its URLs,
     * match the expected name and the signature algorithm.
     * Writes the status message to outValidateMsg[0] and an exception text to exceptionMsg[0].
     * Returns a result code (0 = success).
     */
    public static int verifySignature(KeyEntry exp, Vector inSubjects, String chainCerts,
                                         String wildcardRoot, int isValidConcatenate, String endName,
                                         String subjectCert, String[] exceptionMsg,
                                         String[] outValidateMsg, boolean checkUrls)
    {
        KeyEntry aKeyParam = exp;

        outValidateMsg[0] = "OK";

        // Check validity status unless bit 0 of the flags allows it
        int state;
        if ((isValidConcatenate & 1) == 0 && exp.getValidityStatus() != 0)
        {
            outValidateMsg[0] = StringLookup.formatTriple(16383, 57, 61);
            state = -2146762495;
        }
        else
        {
            state = 0;
        }

        // Concatenate subject information
        String concatenatedSubject = "";
        for (int i_ = 0; i_ < inSubjects.size(); i_++)
        {
            if (concatenatedSubject.length() > 0)
                concatenatedSubject = TextUtil.concat(concatenatedSubject, "\r\n");
            concatenatedSubject = TextUtil.newBuilder(concatenatedSubject).append((String) inSubjects.get(i_)).toString();
        }

        try
        {
            CertificateValidator aValidator = new CertificateValidator();

            if (inSubjects.size() > 1 && concatenatedSubject.length() > 0)
            {
                aKeyParam = new KeyEntry(9, concatenatedSubject, "", exp.getDisplayAlias());
            }

            if (state == 0)
            {
                if (!Base64Utils.isEmpty(chainCerts))
                {
                    String[] chainSubjects = splitAtSeparator(chainCerts);
                    Vector aVectorOut = new Vector();

                    for (int i_ = 0; i_ < chainSubjects.length; i_++)
                    {
                        KeyEntry aSubKey = new KeyEntry(7, chainSubjects[i_], "", "*");
                        aVectorOut.add(aSubKey.store == null ? null : aSubKey.store.getCertificate());
                    }

                    aValidator.certificateChain = aVectorOut;
                }

                if (aValidator.validate(aKeyParam, wildcardRoot, isValidConcatenate) != 0)
                {
                    outValidateMsg[0] = StringLookup.formatTriple(16440, 113, 88);
                    state = -2146762487;
                }

                // Check the lists at the certificates' URLs if requested
                if (checkUrls)
                {
                    try
                    {
                        // First check the end-entity
                        checkCertificateUrls(exp, 0, aKeyParam, inSubjects, chainCerts);

                        // Check each certificate in the chain
                        for (int i_ = 1; i_ < inSubjects.size(); i_++)
                        {
                            KeyEntry aSubError = new KeyEntry(9, (String) inSubjects.get(i_), "", "*");
                            checkCertificateUrls(aSubError, i_, aKeyParam, inSubjects, chainCerts);
                        }

                        // Also check external CA chain if any
                        if (!Base64Utils.isEmpty(chainCerts))
                        {
                            String[] chainSubjects = splitAtSeparator(chainCerts);
                            for (int i_ = 1; i_ < chainSubjects.length; i_++)
                            {
                                KeyEntry aSubError = new KeyEntry(9, chainSubjects[i_], "", "*");
                                checkCertificateUrls(aSubError, i_, aKeyParam, inSubjects, chainCerts);
                            }
                        }
                    }
                    catch (ValidationException urlErr)
                    {
                        state = urlErr.code;
                        outValidateMsg[0] = urlErr.getMessage();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            exceptionMsg[0] = StringLookup.formatTriple(16553, 35, 124) + ValidationException.traceOf(ex);
            state = 275;
        }

        // Verify name match
        if (state == 0 && !Base64Utils.isEmpty(endName))
        {
            Vector endSubCerts_ = TlsConstants.parseRdnSequence(exp.getDisplayAlias());
            boolean aBoolean = false;

            // Only the first entry with the prefix is compared
            for (int i_ = 0; i_ < endSubCerts_.size(); i_++)
            {
                String subCertName = ((String) endSubCerts_.get(i_)).toLowerCase();

                if (subCertName.startsWith(IntFormatter.formatIntsOne(1348, 3, 61)))
                {
                    String endNameLower = subCertName.substring(3);
                    aBoolean = ChallengeUtil.matchWildcard(endName.toCharArray(), 0, endNameLower.toCharArray(), 0, true);
                    break;
                }
            }

            if (!aBoolean)
            {
                String aSubjA2 = exp.getPemString();

                if (!Base64Utils.isEmpty(aSubjA2) && !Base64Utils.isEmpty(endName))
                {
                    Vector altNames = TlsConstants.parseRdnSequence(aSubjA2);

                    // Any entry with either prefix may match
                    for (int i_ = 0; i_ < altNames.size() && !aBoolean; i_++)
                    {
                        String altName = ((String) altNames.get(i_)).toLowerCase();

                        if (altName.startsWith(IntFormatter.formatIntsOne(1351, 4, 105))
                            && ChallengeUtil.matchWildcard(endName.toCharArray(), 0, altName.substring(4).toCharArray(), 0, true))
                        {
                            aBoolean = true;
                        }
                        else if (altName.startsWith(IntFormatter.formatIntsOne(1355, 3, 84))
                            && ChallengeUtil.matchWildcard(endName.toCharArray(), 0, altName.substring(3).toCharArray(), 0, true))
                        {
                            aBoolean = true;
                        }
                    }
                }
            }

            if (!aBoolean)
            {
                outValidateMsg[0] = StringLookup.formatTriple(16588, 45, 9);
                state = 275;
            }
        }

        // Verify signature algorithm match
        if (Base64Utils.isEmpty(subjectCert) || exp == null || exp.getIssuer() == null)
            return state;

        String aSubCert2_ = exp.getIssuer().trim();
        boolean aSubCert2 = false;

        if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16633, 7, 2)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16640, 4, 21),
                StringLookup.formatTriple(16644, 3, 123));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16647, 14, 21)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16661, 4, 102),
                StringLookup.formatTriple(16665, 3, 9));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16668, 15, 84)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16683, 6, 113),
                StringLookup.formatTriple(16689, 3, 122));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16692, 7, 24)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16699, 3, 54),
                StringLookup.formatTriple(16702, 3, 34));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16705, 10, 58)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16715, 3, 115),
                StringLookup.formatTriple(16718, 3, 106));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16721, 11, 49)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16732, 4, 12),
                StringLookup.formatTriple(16736, 3, 23));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16739, 13, 39)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16752, 6, 94),
                StringLookup.formatTriple(16758, 3, 39));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16761, 13, 79)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16774, 6, 38),
                StringLookup.formatTriple(16780, 3, 78));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16783, 13, 107)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16796, 6, 70),
                StringLookup.formatTriple(16802, 3, 24));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16805, 13, 25)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16818, 6, 57),
                StringLookup.formatTriple(16824, 3, 101));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16827, 10, 56)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16837, 4, 32),
                StringLookup.formatTriple(16841, 5, 95));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16846, 12, 29)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16858, 6, 14),
                StringLookup.formatTriple(16864, 5, 127));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16869, 12, 9)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16881, 6, 101),
                StringLookup.formatTriple(16887, 5, 123));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16892, 12, 73)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16904, 6, 93),
                StringLookup.formatTriple(16910, 5, 60));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16915, 12, 110)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16927, 6, 123),
                StringLookup.formatTriple(16933, 5, 30));
        }
        else
        {
            outValidateMsg[0] = StringLookup.formatTriple(16938, 53, 58) + aSubCert2_ +
                ").";
            return 280;
        }

        if (!aSubCert2)
        {
            outValidateMsg[0] = StringLookup.formatTriple(16991, 45, 30) + aSubCert2_ + StringLookup.formatTriple(17036, 35, 108) +
                subjectCert;
            return 280;
        }

        return state;
    }

    /**
     * Download the list at each matching URL of the entry, verify the list's signature
     * against its issuer from the chain, and throw if the entry's serial number is listed.
     */
    public static void checkCertificateUrls(
            KeyEntry entry,
            int startIndex,
            KeyEntry aKeyError,
            Vector expectedNames,
            String chainCerts) throws Exception
    {
        Vector aUrls = entry.getCertPolicies();

        for (int idx = 0; idx < aUrls.size(); idx++)
        {
            String aUrl = ((String) aUrls.get(idx)).trim();

            if (!aUrl.startsWith(StringLookup.formatTriple(17071, 7, 64)) &&
                !aUrl.startsWith(StringLookup.formatTriple(17078, 8, 64)))
            {
                continue;
            }

            Vector aSubjKeyEntries = new Vector();
            Vector aSubjA2 = new Vector();
            ByteArrayOutputStream aBBIS = new ByteArrayOutputStream();

            try
            {
                URL aCrlUrl = new URL(aUrl);
                HttpURLConnection conn = (HttpURLConnection) aCrlUrl.openConnection();
                conn.setRequestMethod(StringLookup.formatTriple(16380, 3, 54));
                conn.setInstanceFollowRedirects(true);
                conn.connect();

                int statusCode = conn.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK)
                {
                    InputStream aIs = conn.getInputStream();
                    byte[] buf = new byte[4096];
                    int read = aIs.read(buf, 0, 4096);
                    while (read > 0)
                    {
                        aBBIS.write(buf, 0, read);
                        read = aIs.read(buf, 0, 4096);
                    }
                }
            }
            catch (Exception ex)
            {
                // A failed download leaves the buffer as it is
            }

            // Parse the downloaded DER data
            byte[] contentInfoDer = aBBIS.toByteArray();

            Asn1Node aNode8 = new Asn1Node(contentInfoDer);
            aNode8.parse();

            Asn1Node aNode7 = aNode8.child(0);
            byte[] c_childData0 = aNode7.data;

            int idxOff;

            // Optional leading integer element
            Asn1Node aNode6 = aNode7.child(0);
            if (aNode6.tag == 2)
            {
                Asn1Node aNode5 = aNode7.child(0);
                aNode5.trimLeading(0);
                aNode5.normalize();
                idxOff = 1;
            }
            else
            {
                idxOff = 0;
            }

            SequenceHolder aSigAlgoASN = new SequenceHolder();
            aSigAlgoASN.decodeFrom(aNode7.child(idxOff++).data, 0);
            String sigAlg = aSigAlgoASN.time.value;

            DistinguishedName aIssuerASN = new DistinguishedName();
            aIssuerASN.parseFrom(aNode7.child(idxOff++).data);
            String aIssuerStr = formatDn(aIssuerASN);
            aIssuerStr = normalizeParams(aIssuerStr);

            Asn1TimeValue aValidityASN = new Asn1TimeValue();
            aValidityASN.parseFrom(aNode7.child(idxOff++).data);
            aValidityASN.getTimeString();

            // Optional second time value
            if (aNode7.child(idxOff).tag == 23)
            {
                Asn1TimeValue aValidityASN2 = new Asn1TimeValue();
                aValidityASN2.parseFrom(aNode7.child(idxOff).data);
                aValidityASN2.getTimeString();
                idxOff++;
            }

            // Listed entries: serial number, time and optional extensions
            if (aNode7.child(idxOff).tag == 0x30)
            {
                Asn1Node aChild_2 = aNode7.child(idxOff);
                idxOff++;

                for (int i = 0; i < aChild_2.count(); i++)
                {
                    Asn1Node aChild2_2_ = aChild_2.child(i);
                    aSubjKeyEntries.add(aChild2_2_.child(0).readAt(0));

                    aSubjA2.add(new Asn1TimeValue(
                        Base64Utils.unwrapBytes(aChild2_2_.child(1).readAt(0))).getTimeString());

                    if (aChild2_2_.count() > 2)
                    {
                        aChild2_2_.child(2).readAt(0);
                    }
                }
            }

            if (aNode7.child(idxOff).tag == 0xA0)
                aNode7.child(idxOff).readAt(0);

            aNode8.child(1).readAt(0); // signature algo
            byte[] aSignature6 = aNode8.child(2).bytes();

            KeyEntry aIssuerEntry = null;

            // Look for the issuer in the chain
            if (expectedNames.size() > 1)
            {
                KeyEntry[] aSubEntries = aKeyError.getSubEntries();

                for (int i = startIndex; i < aSubEntries.length; i++)
                {
                    KeyEntry aSubEntry = aSubEntries[i];
                    if (aIssuerStr.equals(normalizeParams(aSubEntry.getDisplayAlias())))
                    {
                        aIssuerEntry = aSubEntry;
                        break;
                    }
                }
            }

            // Else look for it among the external CA certificates
            if (aIssuerEntry == null && !Base64Utils.isEmpty(chainCerts))
            {
                String[] aAlll = splitAtSeparator(chainCerts);

                for (int i = 0; i < aAlll.length; i++)
                {
                    KeyEntry theKey_ = new KeyEntry(7, aAlll[i], "", "*");
                    if (aIssuerStr.equals(normalizeParams(theKey_.getDisplayAlias())))
                    {
                        aIssuerEntry = theKey_;
                        break;
                    }
                }
            }

            // Verify signature
            if (aIssuerEntry != null && !verifyWithType(aSignature6, c_childData0, sigAlg, aIssuerEntry))
            {
                throw new ValidationException(280,
                    StringLookup.formatTriple(17086, 37, 53));
            }

            // Check whether the entry's serial number is listed
            if (aSubjKeyEntries.size() != 0)
            {
                String aSubjStrA = "";
                ArchiveHeader2 aHeader = entry.entryInfo;
                if (aHeader != null)
                    aSubjStrA = aHeader.version;

                byte[] aSubjStrA_ = Base64Utils.decodeText(aSubjStrA);

                for (int i = 0; i < aSubjKeyEntries.size(); i++)
                {
                    byte[] aChKey_ = (byte[]) aSubjKeyEntries.get(i);
                    boolean aEquals8 = false;

                    if (aChKey_ == null && aSubjStrA_ == null)
                        aEquals8 = true;
                    else if (aChKey_ != null && aSubjStrA_ != null)
                        aEquals8 = (new BigInteger(1, aChKey_).equals(new BigInteger(1, aSubjStrA_)));

                    if (aEquals8)
                    {
                        throw new ValidationException(280,
                            StringLookup.formatTriple(17123, 53, 89) + aSubjA2.get(i));
                    }
                }
            }
        }
    }
}
