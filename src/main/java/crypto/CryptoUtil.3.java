package crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public class CryptoUtil {
   /** Bit mask constants for bit position manipulation, MSB first */
   public static final int[] BIT_MASKS = new int[]{0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1};

   // Texts decoded from the shared string table, named by their table offset
   public static final String TEXT_123 = StringLookup.formatTriple(123, 14, 42);

   public static final String TEXT_137 = StringLookup.formatTriple(137, 17, 23);

   public static final String TEXT_154 = StringLookup.formatTriple(154, 17, 72);

   public static final String TEXT_171 = StringLookup.formatTriple(171, 5, 22);

   public static final String TEXT_176 = StringLookup.formatTriple(176, 20, 42);

   /** TEXT_176 enclosed between two further table texts */
   public static final String TEXT_176_WRAPPED = StringLookup.formatTriple(309, 69, 119) + CryptoUtil.TEXT_176 + StringLookup.formatTriple(378, 11, 31);

   public static final String TEXT_389 = StringLookup.formatTriple(389, 58, 56);

   public static final String TEXT_447 = StringLookup.formatTriple(447, 19, 75);

   public static final String TEXT_466 = StringLookup.formatTriple(466, 19, 69);

   public static final String TEXT_504 = StringLookup.formatTriple(504, 7, 12);

   public static final String TEXT_518 = StringLookup.formatTriple(518, 11, 72);

   /**
    * The named provider is used only when the alternate provider is active; any lookup failure is
    * rethrown as TlsException with only the message kept.
    */
   public static KeyFactory getKeyFactory(String name) throws TlsException {
      try {
         return CryptoProvider.isAlternateProvider()
            ? KeyFactory.getInstance(name, StringLookup.formatTriple(6794, 6, 46))
            : KeyFactory.getInstance(name);
      } catch (Exception e) {
         throw new TlsException(e.getMessage());
      }
   }

   public static String formatDn(DistinguishedName dn) {
      return formatDn(dn, false);
   }

   /**
    * Splits before every occurrence of the separator, so each part after the first starts with the
    * separator; a separator at index 0 does not start an empty part.
    */
   public static String[] splitAtSeparator(String input) {
      Vector parts = new Vector();
      int pos = 0;
      int segStart = 0;

      while(true) {
         pos = input.indexOf(StringLookup.formatTriple(16353, 27, 23), pos);
         // pos equal to segStart means the separator sits at the current segment start, so no part
         // is cut and the search moves one character on.
         if (pos > segStart) {
            parts.addElement(input.substring(segStart, pos));
            segStart = pos;
         } else if (pos < 0) {
            if (segStart >= 0) {
               parts.addElement(input.substring(segStart));
            }

            return (String[])parts.toArray(new String[0]);
         }

         // Advancing by one makes the next indexOf find the following separator instead of the
         // same one forever.
         ++pos;
      }
   }

   /**
    * Each comma-separated entry must be "scheme:value"; a missing colon or one at index 0 throws.
    */
   public static SequenceEncoder parseEntries(String input) {
      SequenceEncoder names = new SequenceEncoder();
      String[] parts = Base64Utils.splitString(input, ",");
      int type;

      for(int i = 0; i < parts.length; ++i) {
         String entry = parts[i];
         int colonIdx = entry.indexOf(58);
         // colonIdx is never >= length after indexOf succeeds, so only a missing or leading colon
         // is rejected here; "dns:" gives an empty value.
         if (colonIdx <= 0 || colonIdx >= entry.length()) {
            throw new ValidationException(StringLookup.formatTriple(6624, 29, 8));
         }

         String schemeName = entry.substring(0, colonIdx).toLowerCase();
         String value = entry.substring(colonIdx + 1);
         NetworkAddressField name = new NetworkAddressField();
         name.address = value;
         // The checks use startsWith in this order, so an earlier prefix wins over a longer scheme
         // name that begins with it.
         if (schemeName.startsWith(StringLookup.formatTriple(6653, 5, 96))) {
            type = 1;
         } else if (schemeName.startsWith(StringLookup.formatTriple(6658, 3, 99))) {
            type = 6;
         } else if (schemeName.startsWith(StringLookup.formatTriple(6661, 3, 70))) {
            type = 2;
         } else if (schemeName.startsWith(StringLookup.formatTriple(6664, 3, 0))) {
            type = 8;
         } else if (schemeName.startsWith("ip")) {
            type = 7;
         } else {
            if (schemeName.startsWith(StringLookup.formatTriple(6667, 7, 28))) {
               throw new ValidationException(schemeName + StringLookup.formatTriple(6674, 15, 103));
            }

            if (schemeName.startsWith(StringLookup.formatTriple(6689, 9, 34))) {
               throw new ValidationException(schemeName + StringLookup.formatTriple(6698, 15, 95));
            }

            throw new ValidationException(schemeName + StringLookup.formatTriple(6713, 15, 65));
         }

         // Setting bit 0x80 marks the type as a context-specific tag; type 7 becomes 135.
         name.type = 128 | type;
         names.items.add(name);
      }

      return names;
   }

   /**
    * Returns null when neither key part is usable; a public key is ignored when the algorithm name
    * is empty and a private key when the entry has no contained entry.
    */
   public static Object toKeyContainer(KeyEntry entry) {
      PrivateKeyWrapper privateKey = (PrivateKeyWrapper)entry.getPrivateKey();
      PublicKeyImpl publicKey = (PublicKeyImpl)entry.getPublicKey();
      int algorithmLength = entry.getKeyAlgorithm().length();
      if (algorithmLength <= 0) {
         publicKey = null;
      }

      if (!entry.containsEntry()) {
         privateKey = null;
      }

      if (privateKey == null && publicKey == null) {
         return null;
      } else {
         KeyContainer result = new KeyContainer();
         int keySize;
         if (privateKey != null) {
            keySize = privateKey.params.keySize;
            result.peerKey = privateKey.privateData;
         } else {
            keySize = -1;
         }

         if (publicKey != null) {
            KeyParameters params = publicKey.params;
            // The private key's size takes precedence; the public key's size is used only when no
            // private key was kept.
            if (keySize == -1) {
               keySize = params.keySize;
            }

            result.localKey = publicKey.keyBytes;
         }

         // Reached only when the kept keys report a size of -1.
         if (keySize == -1) {
            throw new ValidationException(280, StringLookup.formatTriple(917, 48, 74));
         } else {
            result.typeCode = keySize;
            return result;
         }
      }
   }

   /**
    * Accepts only text whose non-whitespace part is a whole number of 4-char base64 groups;
    * leading and trailing whitespace is skipped, and empty or all-whitespace text returns false.
    */
   public static boolean isBase64Strict(String text) {
      int len = text.length();
      int b64Chars = 0;
      int pos = skipWhitespace(text, 0);
      if (pos >= len) {
         return false;
      } else {
         while(true) {
            char c = ' ';
            if (pos < len) {
               c = text.charAt(pos);
               // Any character outside the base64 alphabet drops into this branch; a letter,
               // digit, '+' or '/' falls through to the count below.
               if (c != '/' && c != '+' && (c < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
                  if (pos < len) {
                     if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                        if (c != '=') {
                           return false;
                        }

                        // One or two '=' are counted as data characters so "QQ==" still gives a
                        // count of 4; the next character must then be whitespace or the end, or
                        // the loop exits and the length check fails.
                        ++pos;
                        ++b64Chars;
                        if (pos < len && text.charAt(pos) == '=') {
                           ++pos;
                           ++b64Chars;
                        }
                     } else {
                        // whitespace inside the data is only accepted when it contains a line break
                        boolean hasWhitespace = false;

                        while(pos < len && (c == ' ' || c == '\t' || c == '\r' || c == '\n')) {
                           if (!hasWhitespace && (c == '\r' || c == '\n')) {
                              hasWhitespace = true;
                           }

                           ++pos;
                           if (pos < len) {
                              c = text.charAt(pos);
                           }
                        }

                        // A run of spaces or tabs between data characters with no CR or LF rejects
                        // the text; at the end of the text the run is accepted and the outer
                        // whitespace skip finishes.
                        if (pos < len) {
                           if (!hasWhitespace) {
                              return false;
                           }

                           continue;
                        }
                     }
                  }
                  break;
               }

               ++pos;
               ++b64Chars;
            } else {
               break;
            }
         }

         pos = skipWhitespace(text, pos);
         // A count not divisible by 4, e.g. "QUJD" plus "RA" giving 6, returns false.
         return pos >= len && b64Chars > 0 && b64Chars % 4 == 0;
      }
   }

   /**
    * Requires at least one dot and digits on both sides of every dot: "1.2.3" passes, while
    * "1..2", ".1", "1." and "123" fail.
    */
   public static boolean isDottedNumeric(String text) {
      int dotCount = 0;
      int digitsInSegment = 0;

      for(int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         if (ch >= '0' && ch <= '9') {
            ++digitsInSegment;
         } else {
            if (ch != '.') {
               return false;
            }

            if (digitsInSegment == 0) {
               return false;
            }

            ++dotCount;
            digitsInSegment = 0;
         }
      }

      return dotCount > 0 && digitsInSegment > 0;
   }

   public static X509Certificate parseCertificate(byte[] certData) {
      // Null and zero-length input are rejected before the factory is used.
      if (certData != null && certData.length != 0) {
         InputStream in = new ByteArrayInputStream(certData);

         X509Certificate cert;
         try {
            CertificateFactory factory = CertificateFactory.getInstance(StringLookup.formatTriple(2630, 5, 35));
            cert = (X509Certificate)factory.generateCertificate(in);
         } catch (Exception e) {
            throw new ValidationException(280, StringLookup.formatTriple(2635, 38, 101) + ValidationException.messageOf(e));
         } finally {
            // The stream is closed even when parsing throws, and a close failure is ignored so it
            // cannot hide the parse result.
            try {
               in.close();
            } catch (IOException ignored) {
            }

         }

         return cert;
      } else {
         throw new ValidationException(280, StringLookup.formatTriple(2566, 64, 33));
      }
   }

   /**
    * A missing file gives an empty array instead of an error; read failures throw with the file
    * name in the message.
    */
   public static byte[] readFileBytes2(String filePath) {
      File f = new File(filePath);
      if (!f.exists()) {
         return CipherSettings.EMPTY_BYTES;
      } else {
         ByteArrayBuilder result = new ByteArrayBuilder();
         byte[] buf = new byte[65536];
         FileInputStream fis = null;

         try {
            fis = new FileInputStream(f);

            int read;
            // Stops on a read of 0 as well as on -1 at end of stream.
            while((read = fis.read(buf)) > 0) {
               result.appendRange(buf, 0, read);
            }

            // Closing again in finally is harmless; that second close also covers the exception
            // path.
            fis.close();
         } catch (Exception e) {
            throw new ValidationException(305, StringLookup.formatTriple(7211, 21, 106) + f.getName() + ").");
         } finally {
            if (fis != null) {
               try {
                  fis.close();
               } catch (Exception ignored) {
               }
            }

         }

         return result.toByteArray();
      }
   }

   /**
    * Only checks the trailing padding: the first non-alphabet character must be a final '=' or the
    * first of a final "==". Empty text returns true.
    */
   public static boolean isBase64Padded(String text) {
      int pos = 0;

      while(pos < text.length()) {
         char c = text.charAt(pos);
         if (c != '/' && c != '+' && (c < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
            if (c == '=' && pos + 1 == text.length()) {
               return true;
            }

            return c == '=' && pos + 2 == text.length() && text.charAt(pos + 1) == '=';
         }

         ++pos;
      }

      return true;
   }

   public static byte[] encodeBase64(byte[] raw) {
      // Raw bytes with high bytes are returned unchanged; otherwise they are decoded in mode 1.
      return !Base64Utils.hasHighBytes(raw) ? Base64Utils.decodeRange(1, raw, 0, raw.length) : raw;
   }

   /**
    * RDNs are joined with ", " and multi-valued attributes within one RDN with a single space.
    */
   public static String formatDn(DistinguishedName dn, boolean hexForUnknown) {
      Vector names = dn.rdns;
      String result = "";

      for(int i = 0; i < names.size(); ++i) {
         Vector subNames = ((RdnEntry)names.get(i)).items;
         String nameStr = "";

         for(int j = 0; j < subNames.size(); ++j) {
            PairCodec3 subName = (PairCodec3)subNames.get(j);
            String label = subName.header.first;
            boolean isKnown = false;
            if (lookupLabel(label) != null) {
               label = lookupLabel(label);
               isKnown = true;
            }

            String value;
            // Hex "#..." output is used only for labels that lookupLabel does not recognise and
            // only when hexForUnknown is set.
            if (isKnown || !hexForUnknown) {
               value = formatValue(subName.body);
            } else {
               value = "#" + Base64Utils.encodeHex(subName.body.getObjectData().contents);
            }

            int commaPos = value.indexOf(",");
            // A value holding a comma is quoted unless it already starts or ends with a quote, so
            // it cannot be taken as an RDN separator.
            if (commaPos >= 0 && !value.startsWith("\"") && !value.endsWith("\"")) {
               value = "\"" + value + "\"";
            }

            nameStr = nameStr + (nameStr.length() > 0 ? " " : "") + label + "=" + value;
         }

         result = result + (result.length() > 0 ? ", " : "") + nameStr;
      }

      return result;
   }

   /**
    * Tag 24 tries several formats in turn; any other tag is read as a two-digit-year date.
    */
   public static Date parseDate(int tagNumber, String text) {
      if (tagNumber == 24) {
         return DateUtil.parseWithFormats(text, new String[]{StringLookup.formatTriple(688, 10, 58), StringLookup.formatTriple(698, 12, 3), StringLookup.formatTriple(710, 14, 89), StringLookup.formatTriple(724, 18, 72), StringLookup.formatTriple(742, 13, 36), StringLookup.formatTriple(755, 15, 35), StringLookup.formatTriple(770, 17, 95), StringLookup.formatTriple(787, 20, 2), StringLookup.formatTriple(807, 21, 105)});
      } else {
         // Years below 50 are put in the 2000s: "491231..." becomes "20491231...", while
         // "991231..." is parsed as it is.
         int year = Base64Utils.parseInt(text.substring(0, 2));
         return DateUtil.parse(year < 50 ? TextUtil.concat("20", text) : text);
      }
   }

   public static String toJavaAlgorithm(String oid) throws TlsException {
      if (oid.equals(StringConstants.stringConstant04)) {
         return StringLookup.formatTriple(2071, 3, 104);
      } else if (oid.equals(StringConstants.stringConstant05)) {
         return StringLookup.formatTriple(2074, 3, 19);
      } else if (oid.equals(StringConstants.stringConstant06) || oid.equals(StringConstants.stringConstant48)) {
         return StringLookup.formatTriple(2077, 4, 48);
      } else if (oid.equals(StringConstants.stringConstant10)) {
         return StringLookup.formatTriple(2081, 6, 101);
      } else if (oid.equals(StringConstants.stringConstant11)) {
         return StringLookup.formatTriple(2087, 6, 126);
      } else if (oid.equals(StringConstants.stringConstant12)) {
         return StringLookup.formatTriple(2093, 6, 102);
      } else if (oid.equals(StringConstants.stringConstant13)) {
         return StringLookup.formatTriple(2099, 6, 105);
      } else {
         throw new TlsException(StringLookup.formatTriple(2105, 17, 22));
      }
   }

   /**
    * Returns 0 for cipher codecs other than the three handled types.
    */
   public static int bitLengthOf(EncryptedContentDecoder encrypted) {
      BerReader cipher = encrypted.cipher;
      if (cipher instanceof TwoStageCodec) {
         return roundedBitLength(((TwoStageCodec)cipher).first.data);
      }

      if (cipher instanceof IntField2) {
         return roundedBitLength(((IntField2)cipher).data);
      }

      if (cipher instanceof BytesValue) {
         return roundedBitLength(((BytesValue)cipher).data);
      }

      return 0;
   }

   /**
    * Content without the marker is handed to loadKeyEntry; PEM content sets state from its header,
    * where 1, 2 and 3 match the JSON kty values, and the generic form reads the algorithm OID from
    * the DER.
    */
   public static void loadKey(KeyManager2 holder, String content) {
      KeyData keyData;
      if (!content.contains(StringLookup.formatTriple(10217, 11, 104))) {
         KeyManager2 kh = new KeyManager2();
         loadKeyEntry(kh, content);
         keyData = createKey(kh, "");
      } else {
         KeyManager2 kh = new KeyManager2();
         boolean decodeSeq = false;
         byte[] der;
         if (content.contains(StringLookup.formatTriple(12158, 11, 65))) {
            der = Base64Utils.loadContent(Base64Utils.getBytesUtf8(content), StringLookup.formatTriple(12169, 15, 104));
            kh.state = 1;
         } else if (content.contains(StringLookup.formatTriple(12184, 11, 124))) {
            der = Base64Utils.loadContent(Base64Utils.getBytesUtf8(content), StringLookup.formatTriple(12195, 15, 68));
            kh.state = 2;
         } else if (content.contains(StringLookup.formatTriple(12210, 10, 119))) {
            der = Base64Utils.loadContent(Base64Utils.getBytesUtf8(content), StringLookup.formatTriple(12220, 14, 17));
            kh.state = 3;
         } else {
            if (!content.contains(StringLookup.formatTriple(12234, 11, 54))) {
               throw new ValidationException(271, StringLookup.formatTriple(12279, 19, 66));
            }

            der = Base64Utils.loadContent(Base64Utils.getBytesUtf8(content), StringLookup.formatTriple(12245, 11, 72));
            String oid = extractOid(der);
            if (oid.equals(StringConstants.stringConstant03)) {
               kh.state = 1;
            } else if (oid.equals(StringConstants.stringConstant01)) {
               kh.state = 2;
            } else if (oid.equals(StringConstants.stringConstant15)) {
               kh.state = 3;
            } else {
               // All four OIDs map to state 4, and only that path decodes the DER as a sequence.
               if (!oid.equals(StringConstants.stringConstant23) && !oid.equals(StringConstants.stringConstant24) && !oid.equals(KeyContainer.typeNameCode5) && !oid.equals(KeyContainer.typeNameCode6)) {
                  throw new ValidationException(271, StringLookup.formatTriple(12256, 23, 80) + oid);
               }

               kh.state = 4;
            }

            decodeSeq = true;
         }

         decodeStructure(kh, der, decodeSeq);
         keyData = createKey(kh, "");
      }

      applyMessage(holder, keyData);
   }

   /**
    * kty sets the state before the members are read, because each member is stored according to
    * that state.
    */
   public static void loadJsonKey(KeyManager2 target, String json) {
      JsonCore reader = new JsonCore(null, new Object());
      reader.setMode(1);
      reader.ignoreCase = true;
      reader.lenient = true;
      reader.parse(json);
      if (reader.has(StringLookup.formatTriple(9973, 9, 102))) {
         String kty = reader.readString();
         if (kty.equals(StringLookup.formatTriple(9982, 3, 65))) {
            target.state = 1;
         } else if (kty.equals("EC")) {
            target.state = 3;
         } else {
            if (!kty.equals(StringLookup.formatTriple(9985, 3, 99))) {
               throw new ValidationException(271, StringLookup.formatTriple(9988, 18, 89));
            }

            target.state = 4;
         }

         reader.select(StringLookup.formatTriple(10021, 6, 28));
         PathNode root = reader.root;
         Vector children;
         if (root == null) {
            children = new Vector();
         } else {
            children = root.copyChildren();
         }

         // Unknown member names are kept only as attributes; a repeated name overwrites the
         // earlier value.
         for(int i = 0; i < children.size(); ++i) {
            String key = ((PathNode)children.get(i)).name;
            reader.select(StringLookup.formatTriple(10027, 6, 71) + key);
            String value = reader.readString();
            if (target.state == 3) {
               if (StringLookup.formatTriple(10033, 3, 31).equals(key)) {
                  if (StringLookup.formatTriple(10036, 5, 18).equals(value)) {
                     target.keyA.typeCode = 0;
                  } else if (StringLookup.formatTriple(10041, 5, 28).equals(value)) {
                     target.keyA.typeCode = 1;
                  } else if (StringLookup.formatTriple(10046, 5, 124).equals(value)) {
                     target.keyA.typeCode = 2;
                  } else {
                     if (!StringLookup.formatTriple(10051, 9, 114).equals(value)) {
                        throw new ValidationException(271, StringLookup.formatTriple(10060, 24, 112));
                     }

                     target.keyA.typeCode = 10;
                  }
               } else if ("x".equals(key)) {
                  target.keyA.keyPartA = Base64Utils.encodeText(value);
               } else if ("y".equals(key)) {
                  target.keyA.keyPartB = Base64Utils.encodeText(value);
               } else if ("d".equals(key)) {
                  target.keyA.thirdPart = Base64Utils.encodeText(value);
               }
            }

            if (target.state == 1) {
               byte[] decoded = Base64Utils.encodeText(value);
               if ("n".equals(key)) {
                  target.rsaKey.ivData = decoded;
               } else if ("e".equals(key)) {
                  target.rsaKey.keyData = decoded;
               } else if ("d".equals(key)) {
                  target.rsaKey.exponentD = decoded;
               } else if ("p".equals(key)) {
                  target.rsaKey.saltData = decoded;
               } else if ("q".equals(key)) {
                  target.rsaKey.nonceData = decoded;
               } else if ("dp".equals(key)) {
                  target.rsaKey.tagData = decoded;
               } else if ("dq".equals(key)) {
                  target.rsaKey.macData = decoded;
               } else if ("qi".equals(key)) {
                  target.rsaKey.digestData = decoded;
               }
            }

            if (target.state == 4) {
               if (StringLookup.formatTriple(10084, 3, 99).equals(key)) {
                  if (StringLookup.formatTriple(10087, 7, 117).equals(value)) {
                     target.keyB.typeCode = 3;
                  } else if (StringLookup.formatTriple(10094, 5, 14).equals(value)) {
                     target.keyB.typeCode = 4;
                  } else if (StringLookup.formatTriple(10099, 6, 44).equals(value)) {
                     target.keyB.typeCode = 5;
                  } else {
                     if (!StringLookup.formatTriple(10105, 4, 70).equals(value)) {
                        throw new ValidationException(271, StringLookup.formatTriple(10109, 24, 103));
                     }

                     // Two different curve names both map to type code 5.
                     target.keyB.typeCode = 5;
                  }
               } else if ("x".equals(key)) {
                  target.keyB.localKey = Base64Utils.encodeText(value);
               } else if ("d".equals(key)) {
                  target.keyB.peerKey = Base64Utils.encodeText(value);
               }
            }

            // Every member is also stored under a key built from the prefix, current path and
            // member name.
            String attrKey = StringLookup.formatTriple(10133, 4, 88) + reader.getCurrentPath() + "_" + key;
            target.attributes.put(attrKey, value);
         }

         // RSA needs n and e and EC needs x and y; state 4 is not checked here.
         if (target.state == 1 && (target.rsaKey.ivData == null || target.rsaKey.keyData == null)) {
            throw new ValidationException(271, StringLookup.formatTriple(10137, 39, 119));
         } else if (target.state == 3 && (target.keyA.keyPartA == null || target.keyA.keyPartB == null)) {
            throw new ValidationException(271, StringLookup.formatTriple(10176, 41, 38));
         }
      } else {
         throw new ValidationException(271, StringLookup.formatTriple(10006, 15, 23));
      }
   }

   /**
    * Adds a zero byte in front when the high bit is set, so a two's-complement reader sees a
    * positive number: {0x80} becomes {0x00, 0x80}. Empty input throws on arr[0].
    */
   public static byte[] padLeadingZero(byte[] arr) {
      if ((arr[0] & 0xFF) >= 128) {
         byte[] padded = new byte[arr.length + 1];
         System.arraycopy(arr, 0, padded, 1, arr.length);
         return padded;
      } else {
         return arr;
      }
   }
}
