package crypto;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class CryptoUtil {
   public static final int[] BIT_MASKS = {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
   public static final String CONST_TEXT_1 = StringLookup.formatTriple(123, 14, 42);
   public static final String CONST_TEXT_2 = StringLookup.formatTriple(137, 17, 23);
   public static final String CONST_TEXT_3 = StringLookup.formatTriple(154, 17, 72);
   public static final String CONST_TEXT_4 = StringLookup.formatTriple(176, 20, 42);
   public static final String ENCODED_5 = StringLookup.formatTriple(447, 19, 75);

   public static Hashtable ALIASES = new Hashtable();

   /**
    * Builds a certificate-like nested sequence for subjectDn and signs it. With KeyEntryCtx set,
    * the issuer name and signing key come from that entry; otherwise the certificate is
    * self-signed with key. Validity runs from nDaysBegin days from today to nDaysEnd days after
    * that start. The signAlg argument is only consulted for type 1; every other type replaces it.
    */
   public static CachedSequenceCodec buildTicket(KeyManager2 key, String subjectDn, int nVerIssued, int nDaysBegin, int nDaysEnd, KeyEntry KeyEntryCtx, Vector extensions, String signAlg) throws TlsException {

      // The key type comes from the issuer entry when there is one, otherwise from key.state; an
      // unknown type leaves signAlg empty.
      int typ;
      if (KeyEntryCtx == null) {
          typ = key.state;
      } else {
          typ = KeyEntryCtx.getTypeCode();
      }
      if (typ == 1) {
          if ((signAlg == null) ||  (signAlg.length() <= 0)) {
              signAlg = StringConstants.stringConstant06;
          } else {
              // Matching is case-insensitive and runs in a fixed order, so the first substring
              // found wins. Input that matches none of the tests keeps the caller's string
              // unchanged.
              String upper = signAlg.toUpperCase();
              int posHasDot = upper.indexOf(StringLookup.formatTriple(2189, 3, 12));
              if (posHasDot >= 0) {
                  signAlg = StringConstants.stringConstant04;
              } else {
                  posHasDot = upper.indexOf(StringLookup.formatTriple(2192, 3, 97));
                  if (posHasDot >= 0) {
                      signAlg = StringConstants.stringConstant05;
                  } else {
                      posHasDot = upper.indexOf(StringLookup.formatTriple(2195, 4, 61));
                      if (posHasDot < 0) {
                          posHasDot = upper.indexOf(StringLookup.formatTriple(2199, 5, 21));
                      }
                      if (posHasDot >= 0) {
                          signAlg = StringConstants.stringConstant06;
                      } else {
                          posHasDot = upper.indexOf(StringLookup.formatTriple(2204, 6, 38));
                          if (posHasDot < 0) {
                              posHasDot = upper.indexOf(StringLookup.formatTriple(2210, 7, 21));
                          }
                          if (posHasDot >= 0) {
                              signAlg = StringConstants.stringConstant10;
                          } else {
                              posHasDot = upper.indexOf(StringLookup.formatTriple(2217, 6, 26));
                              if (posHasDot < 0) {
                                  posHasDot = upper.indexOf(StringLookup.formatTriple(2223, 7, 89));
                              }
                              if (posHasDot >= 0) {
                                  signAlg = StringConstants.stringConstant11;
                              } else {
                                  posHasDot = upper.indexOf(StringLookup.formatTriple(2230, 6, 109));
                                  if (posHasDot < 0) {
                                      posHasDot = upper.indexOf(StringLookup.formatTriple(2236, 7, 41));
                                  }
                                  if (posHasDot >= 0) {
                                      signAlg = StringConstants.stringConstant12;
                                  } else {
                                      posHasDot = upper.indexOf(StringLookup.formatTriple(2243, 6, 25));
                                      if (posHasDot < 0) {
                                          posHasDot = upper.indexOf(StringLookup.formatTriple(2249, 7, 22));
                                      }
                                      if (posHasDot >= 0) {
                                          signAlg = StringConstants.stringConstant13;
                                      }
                                  }
                              }
                          }
                      }
                  }
              }
          }
      } else if (typ == 2) {
          signAlg = StringConstants.stringConstant02;
      } else if (typ == 3) {
          int alg = key.keyA.keyKind;
          // Kinds 0 and 7 through 10 share one algorithm; any kind not listed raises TlsException.
          if ((alg == 0) ||  (alg == 10) ||  (alg == 9) ||  (alg == 8) ||  (alg == 7)) {
              signAlg = StringConstants.stringConstant18;
          } else if (alg == 1) {
              signAlg = StringConstants.stringConstant19;
          } else if (alg == 2) {
              signAlg = StringConstants.stringConstant20;
          } else {
              throw new TlsException(StringLookup.formatTriple(2167, 22, 7));
          }
      } else if (typ == 4) {
         signAlg = key.keyB.getTypeName();
      } else {
          signAlg = "";
      }

      // build nested SEQUENCE
      IntField val1 = new TransferConfig();
      val1.value = 2;
      CachedSequenceCodec seq1 = new CachedSequenceCodec();
      PairSequenceCodec lev2 = seq1.header;
      lev2.branchConverter.first = val1;
      // The serial number is the four bytes of nVerIssued read as an unsigned value, so a negative
      // int still gives a positive serial.
      lev2.chunkFilter.bytes = new BigInteger(1, Base64Utils.intToBytes4(nVerIssued)).toByteArray();
      if (KeyEntryCtx == null) {
          NameNode arrSubj1 = CryptoUtil.parseAttributes(subjectDn);
          lev2.arrayFilter.second = arrSubj1;
      } else {
          CachedSequenceCodec certSeq2 = new CachedSequenceCodec();
          certSeq2.encodeTo(KeyEntryCtx.getRawData());
          NameNode arrSubj2 = certSeq2.header.secondArrayFilter.second;
          lev2.arrayFilter.second = arrSubj2;
      }
      int[] minutesSince2010 = new int[1];
        Calendar calendar = Calendar.getInstance();
        // The second add is applied to the already-shifted calendar, so nDaysEnd counts from the
        // start date rather than from today. For example, begin 0 and end 365 gives a span of one
        // year from now.
        calendar.add(Calendar.DATE, nDaysBegin);
        Date day1st = calendar.getTime();
        calendar.add(Calendar.DATE, nDaysEnd);
        Date day2end = calendar.getTime();
      ValidityPair pair1 = lev2.signFilter;
        // formatTime writes its offset into the shared one-element array, which must be read right
        // after each call, before the next call overwrites it.
        String strTime = CryptoUtil.formatTime(day1st, minutesSince2010);
        pair1.first.first = strTime;
      TimePoint time1 = lev2.signFilter.first;
      time1.offset = minutesSince2010[0];
        ValidityPair pair2 = lev2.signFilter;
        String strTime2 = CryptoUtil.formatTime(day2end, minutesSince2010);
        pair2.second.first = strTime2;
      TimePoint time2 = lev2.signFilter.second;
      time2.offset = minutesSince2010[0];
      // The subject name is always parsed from subjectDn, even when the issuer name is copied from
      // KeyEntryCtx.
      NameNode arrSubj1b = CryptoUtil.parseAttributes(subjectDn);
      lev2.secondArrayFilter.second = arrSubj1b;
      EncryptedContentDecoder encObj = new EncryptedContentDecoder();
      // padAdjust runs before exportKey so that the exported key bytes reflect the adjusted key.
      if (key.isRsaMode()) {
          SslUtil.padAdjust(key.rsaKey);
      }
      if (key.isCrtMode()) {
          SslUtil.padAdjust(key.crtKey);
      }
      String strEncrypt = Base64Utils.getBytesUtf8(exportKey(key));
      encObj.setContent(Base64Utils.loadContent(strEncrypt, StringLookup.formatTriple(8242, 10, 118)));
      lev2.offsetFilter = encObj;

      lev2.streamFilter.first.first = signAlg;
      // Set extentions
      if ((extensions != null) &&  (extensions.size() > 0)) {
          lev2.marker163.flag = true;
          Asn1SequenceBuilder pEncoder = new Asn1SequenceBuilder();
          KeyData2 vd1 = null;
          for (int i = 0; i < extensions.size(); i++) {
              vd1 = (KeyData2)extensions.get(i);
              String attValue = vd1.alias;
              TaggedSequenceCodec decoder = new TaggedSequenceCodec();
              decoder.header.first = attValue;
              decoder.trailer.bytes = vd1.data;
              if (vd1.critical) {
                  BerReader ber = decoder.flagged;
                  ber.definite = true;
                  ber.contents = new byte[1];
                  // A critical extension is written with a single 0xFF content byte; a
                  // non-critical one leaves the flag indefinite.
                  ber.contents[0] = (byte) 255;
              } else {
                  decoder.flagged.definite = false;
              }
              pEncoder.items.add(decoder);
          }
          byte[] arrBytes5 = pEncoder.getEncoded();
        lev2.marker163.bytes = arrBytes5;
      }
      byte[] arrRawData = null;

      if (KeyEntryCtx != null) {
          if (KeyEntryCtx.getTypeCode() == 1) {
              seq1.flagged.header.first = signAlg;
              KeyBundle jRsa1 = (KeyBundle)toRsaKeyInfo(KeyEntryCtx, false);
              // create signature
              arrRawData = SslUtil.encryptWithAlgorithm(jRsa1, lev2.getEncoded(), toJavaAlgorithm(signAlg));
          } else if (KeyEntryCtx.getTypeCode() == 2) {
              seq1.flagged.header.first = signAlg;
              CrtKeyData jDsa1 = (CrtKeyData)toDsaKeyInfo(KeyEntryCtx);
              // create signature
              final String strTmp = StringLookup.formatTriple(1882, 4, 51);
              byte[] arrSignature = SslUtil.encryptWithAlgorithm(jDsa1, lev2.getEncoded(), strTmp);
              SplitBlockCodec simpleSeq5 = new SplitBlockCodec();
              // The DSA signature from a key entry is split at fixed offsets into two 20-byte
              // halves, so this path expects a 40-byte signature; the key-manager path below
              // splits at half the actual length instead.
              simpleSeq5.first.bytes = Base64Utils.copyRange(arrSignature, 0, 20);
              simpleSeq5.second.bytes = Base64Utils.copyRange(arrSignature, 20, 20);
              arrRawData = simpleSeq5.getEncoded();
          } else if (KeyEntryCtx.getTypeCode() == 3) {
              // Types 3 and 4 cannot act as issuer key entries; an entry of any other type leaves
              // arrRawData null.
              throw new ValidationException(StringLookup.formatTriple(1886, 45, 75));
          } else if (KeyEntryCtx.getTypeCode() == 4) {
              throw new ValidationException(StringLookup.formatTriple(1931, 45, 62));
          }
      } else {
          if (key.isRsaMode()) {
              seq1.flagged.header.first = signAlg;
              KeyBundle jRsa1 = key.buildRsaKey();
              // create signature
              arrRawData = SslUtil.encryptWithAlgorithm(jRsa1, lev2.getEncoded(), toJavaAlgorithm(signAlg));
          } else if (key.isCrtMode()) {
              seq1.flagged.header.first = signAlg;
              CrtKeyData jDsa1 = key.buildCrtKey();
              // create signature
              final String strTmp = StringLookup.formatTriple(1976, 4, 96);
              byte[] arrSignature = SslUtil.encryptWithAlgorithm(jDsa1, lev2.getEncoded(), strTmp);
              SplitBlockCodec simpleSeq5 = new SplitBlockCodec();
              simpleSeq5.first.bytes = Base64Utils.copyRange(arrSignature, 0, arrSignature.length / 2);
              simpleSeq5.second.bytes = Base64Utils.copyRange(arrSignature, arrSignature.length / 2, arrSignature.length / 2);
              arrRawData = simpleSeq5.getEncoded();
          } else if (key.isKeyAMode()) {
              seq1.flagged.header.first = signAlg;
              String strAlg = CryptoUtil.resolve(signAlg);
              // create signature
              byte[] arrSignature = SslUtil.encryptWithAlgorithm(key.copyKeyA(), lev2.getEncoded(), strAlg);
              CompositeField simpleSeq4 = new CompositeField();
              // The first half of the signature becomes the first integer and the second half the
              // second, each passed through trimDerInteger before encoding. An odd length drops
              // the last byte, because both halves use length / 2.
              simpleSeq4.firstField.bytes = SslUtil.trimDerInteger(Base64Utils.copyRange(arrSignature, 0, arrSignature.length / 2));
              simpleSeq4.secondField.bytes = SslUtil.trimDerInteger(Base64Utils.copyRange(arrSignature, arrSignature.length / 2, arrSignature.length / 2));
              arrRawData = simpleSeq4.getEncoded();
          } else if (key.isKeyBMode()) {
              seq1.flagged.header.first = signAlg;
              seq1.flagged.content.flag = false;
              // create signature
              String strAlg = null;
              // The algorithm name is null on this path, so SslUtil chooses it from the key
              // itself.
              byte[] arrSignature = SslUtil.encryptWithAlgorithm(key.copyKeyB(), lev2.getEncoded(), strAlg);
              arrRawData = arrSignature;
          }
      }
      // Set raw-data
      byte[] arrRawData3 = new byte[arrRawData.length + 1];
      System.arraycopy(arrRawData, 0, arrRawData3, 1, arrRawData.length);
      seq1.trailer.bytes = arrRawData3;
      return seq1;
   }

   /**
    * Returns the value stored under key, or null when either marker prefix followed by key is
    * absent from text, when parseEntries fails, or when no parsed name equals key. Both prefixed
    * markers must be present before any parsing is attempted.
    */
   public static byte[] findBytes(String text, String key) {
       String firstPrefix = StringLookup.formatTriple(14246, 6, 64);
       String secondPrefix = StringLookup.formatTriple(14252, 4, 95);
      if (((text.contains(firstPrefix + key)) &&  (text.contains(secondPrefix + key)))) {
         Vector names = new Vector();
         Vector extra = new Vector();
         Vector values = new Vector();

         boolean bErr = !parseEntries(text, names, extra, values);
         if (bErr) {
            return null;
         } else {
            for (int i = 0; i < names.size(); ++i) {
               Object name = names.get(i);
               String iTag = key;
               if ((iTag).equals(name)) {
                  byte[] bytes = (byte[])values.get(i);
                  return bytes;
               }
            }
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Sorts entries in place by sortKey. Each element lands at the index of its key after sorting,
    * so duplicate keys map to the same slot, and one element overwrites another.
    */
   public static void sortByKey(Vector entries) {
      Vector copies = new Vector();
      Vector keys = new Vector();

      for (int i = 0; i < entries.size(); ++i) {
         keys.add(((CertEntry)entries.get(i)).sortKey);
         copies.add(entries.get(i));
      }

      sortChain(keys);

      for (int i = 0; i < entries.size(); ++i) {
         int index = keys.indexOf(((CertEntry)copies.get(i)).sortKey);
         entries.setElementAt(copies.get(i), index);
      }

   }

   /**
    * The signature is checked over the encoded header using the algorithm named in the certificate
    * itself, with keyData wrapped as an entry of type 9.
    */
   public static boolean verifySignature(byte[] certBytes, byte[] keyData) throws TlsException {
      TlvDecoder decNode = new TlvDecoder();
      decNode.encodeTo(certBytes);
      CachedSequenceCodec seqObj1 = decNode.sequenceDecoder;
      KeyEntry keyEntryCtx = new KeyEntry(9, keyData, "", "*", LineSeparators.EMPTY_BYTES);
      boolean bRet = verifyWithType(seqObj1.trailer.bytes, seqObj1.header.getEncoded(), seqObj1.flagged.header.first, keyEntryCtx);
      return bRet;
   }

   /**
    * Returns false for any key type other than 1 to 4.
    */
   public static boolean verifyWithType(byte[] sigBytes, byte[] rbBytes, String strSignAlg, KeyEntry keyEntryCtx) throws TlsException {
       if (keyEntryCtx.getTypeCode() == 1) {
           KeyBundle rsaVerifyObj = (KeyBundle) toRsaKeyInfo(keyEntryCtx, false);
           boolean bRet = SslUtil.verify(rsaVerifyObj, sigBytes, rbBytes, toJavaAlgorithm(strSignAlg));
           return bRet;
       } else if (keyEntryCtx.getTypeCode() == 2) {
           CrtKeyData dsa2 = (CrtKeyData) toDsaKeyInfo(keyEntryCtx);
           SplitBlockCodec simpleSeq = new SplitBlockCodec();
           // Decoding starts at offset 1 to skip the leading byte that buildTicket places in front
           // of every signature.
           simpleSeq.decodeFrom(sigBytes, 1);
           byte[] arrT11 = new byte[simpleSeq.first.bytes.length + simpleSeq.second.bytes.length];
           System.arraycopy(simpleSeq.first.bytes, 0, arrT11, 0, simpleSeq.first.bytes.length);
           System.arraycopy(simpleSeq.second.bytes, 0, arrT11, simpleSeq.first.bytes.length, simpleSeq.second.bytes.length);
           byte[] signBigEndian = arrT11;
           final String strSha6 = StringLookup.formatTriple(2067, 4, 96);
           boolean bRet = SslUtil.verify(dsa2, signBigEndian, rbBytes, strSha6);
           return bRet;
       } else if (keyEntryCtx.getTypeCode() == 3) {
           boolean bRet2 = false;
           PubKeyWrapper eccKeyCtx = (PubKeyWrapper) CryptoUtil.convertEcKey(keyEntryCtx);
           // The signature minus its first byte is copied out. For 100 signature bytes, nBytes is
           // 99 and the copy goes through the 256-byte buffer; for 300 bytes, nBytes is 299 and
           // copyRange is used. Either way arrTrimmed ends up exactly nBytes long. An empty
           // signature makes nBytes -1, and the array allocation then throws.
           int nChop = 256;
           byte[] arrChopped = new byte[nChop];
           int nOffset = 1;
           int nBytes = sigBytes.length - nOffset;
           if (nChop > nBytes) {
               System.arraycopy(sigBytes, nOffset, arrChopped, 0, nBytes);
           } else {
               arrChopped = Base64Utils.copyRange(sigBytes, nOffset, nBytes);
           }
           byte[] arrTrimmed = new byte[nBytes];
           System.arraycopy(arrChopped, 0, arrTrimmed, 0, nBytes);
           byte[] signBigEndianEcc = arrTrimmed;
           String strSign = CryptoUtil.resolve(strSignAlg);
           bRet2 = SslUtil.verify(eccKeyCtx, signBigEndianEcc, rbBytes, strSign);
           return bRet2;
       } else if (keyEntryCtx.getTypeCode() == 4) {
           boolean bRet2 = false;
           PubKeyWrapper piDhAg = (PubKeyWrapper) toKeyPair(keyEntryCtx);
           int nChop = 256;
           byte[] arrChopped = new byte[nChop];
           int nOffset = 1;
           int nBytes = sigBytes.length - nOffset;
           if (nChop > nBytes) {
               System.arraycopy(sigBytes, nOffset, arrChopped, 0, nBytes);
           } else {
               arrChopped = Base64Utils.copyRange(sigBytes, nOffset, nBytes);
           }
           byte[] arrTrimmed = new byte[nBytes];
           System.arraycopy(arrChopped, 0, arrTrimmed, 0, nBytes);
           byte[] signBigEndianDh = arrTrimmed;
           String strSignDh = null;
           bRet2 = SslUtil.verify(piDhAg, signBigEndianDh, rbBytes, strSignDh);
           return bRet2;
       }
      return false;
   }

   /**
    * Derives the key and an 8-byte IV from the password, then runs the selected cipher. Unknown
    * algorithms get a 40-bit key and an empty result. Every failure is rethrown as
    * ValidationException with code 271.
    */
   public static byte[] cipherData(byte[] data, String algorithm, byte[] salt, int iterations, String password) {
      byte[] result;
      int keylen;
      if (algorithm.equals(StringConstants.stringConstant34)) {
         keylen = 128;
      } else if (algorithm.equals(StringConstants.stringConstant35)) {
         keylen = 40;
      } else if (algorithm.equals(StringConstants.stringConstant36)) {
         keylen = 192;
      } else if (!algorithm.equals(StringConstants.stringConstant37) && !algorithm.equals(StringConstants.stringConstant38)) {
         if (algorithm.equals(StringConstants.stringConstant39)) {
            keylen = 40;
         } else {
            keylen = 40;
         }
      } else {
         keylen = 128;
      }

      SeedExpander reduce = new SeedExpander();
      reduce.salt = salt;
      reduce.algorithm = StringLookup.formatTriple(2256, 4, 0);
      reduce.password = password;

      try {
         // keylen is in bits, so 128 yields 16 key bytes and 40 yields 5.
         byte[] e = reduce.expandOnes(iterations, keylen / 8);
         byte[] iv = reduce.expandTwos(iterations, 8);
         // Several branches refuse to run when CipherSettings.providerSet is true, and throw
         // instead.
         if (!algorithm.equals(StringConstants.stringConstant34)) {
            if (!algorithm.equals(StringConstants.stringConstant35)) {
               if (!algorithm.equals(StringConstants.stringConstant36)) {
                  if (!algorithm.equals(StringConstants.stringConstant37)) {
                     if (!algorithm.equals(StringConstants.stringConstant38)) {
                        if (algorithm.equals(StringConstants.stringConstant39)) {
                           if (CipherSettings.providerSet) {
                              throw new ValidationException(271, StringLookup.formatTriple(2345, 76, 81));
                           }

                           result = ChallengeUtil.encryptRc2(data, e, iv, keylen);
                        } else {
                           result = CipherSettings.EMPTY_BYTES;
                        }
                     } else {
                        if ((CipherSettings.providerSet)) {
                            throw new ValidationException(271, StringLookup.formatTriple(2345, 76, 81));
                        } else {
                            result = ChallengeUtil.encryptRc2(data, e, iv, 128);
                        }
                     }
                  } else {
                     CipherBase cipher = SslUtil.parseSpec(StringLookup.formatTriple(2336, 9, 9));
                     cipher.mode = 1;
                     cipher.version = 2;
                     result = cipher.createDecryptor(e, iv).doFinal(data, 0, data.length);
                  }
               } else {
                  CipherBase cipher = SslUtil.parseSpec(StringLookup.formatTriple(2336, 9, 9));
                  cipher.mode = 1;
                  cipher.version = 2;
                  result = cipher.createDecryptor(e, iv).doFinal(data, 0, data.length);
               }
            } else {
               if (CipherSettings.providerSet) {
                  throw new ValidationException(271, StringLookup.formatTriple(2260, 76, 127));
               }

               result = ChallengeUtil.encryptAes(data, e);
            }
         } else {
            if (CipherSettings.providerSet) {
               throw new ValidationException(271, StringLookup.formatTriple(2260, 76, 127));
            }

            result = ChallengeUtil.encryptAes(data, e);
         }

         return result;
      } catch (ValidationException ex) {
         throw new ValidationException(271, ex.getMessage());
      } catch (Exception ex) {
         throw new ValidationException(271, StringLookup.formatTriple(2421, 69, 41));
      }
   }

   public static void addElement(SequenceNodes
                   target, StubWrapper decNode, TextValue str) {
      ChainedCodec3 adv = new ChainedCodec3();
      adv.header.first = StringConstants.stringConstant33;
      adv.body.first = str;
      DecryptingNode node = new DecryptingNode();
      node.reader.first = StringConstants.stringConstant42;
      node.filter.first = adv;
      if ((decNode != null)) {
         node.codec.items.add(decNode);
      }

      target.items.add(node);
   }

   /**
    * Removes and returns the next DN token from sb: a single '=' or ',', a quoted string including
    * its quotes, or plain text up to the next unescaped separator. Backslash skips the following
    * character. Returns null for empty input or an unterminated quote; in the unterminated case sb
    * is left unconsumed.
    */
   public static String nextToken(TextField sb) {
       TextField sb2 = new TextField();
       sb.trimLeading();

       if (sb.length() == 0) {
           return null;
       } else if ((sb.charAt(0) == '=') ||  (sb.charAt(0) == ',')) {
           sb2.append(sb);
           sb2.append(0, 1);
           sb.skip(1);
           return sb2.toString();
       } else if (sb.charAt(0) == '\"') {
           for (int i1 = 1; i1 < sb.length(); i1++) {
               if (sb.charAt(i1) == '\\') {
                   i1++;
               } else {
                   if (sb.charAt(i1) == '\"') {
                       sb2.append(sb);
                       sb2.append(0, i1 + 1);
                       sb.skip(i1 + 1);
                       return sb2.toString();
                   }
               }
           }
       } else {
           for (int i2 = 0; i2 < sb.length(); i2++) {
               if (sb.charAt(i2) == '\\') {
                   i2++;
               } else {
                   if ((sb.charAt(i2) == ',') || (sb.charAt(i2) == '=')) {
                       sb2.append(sb);
                       sb2.append(0, i2);
                       sb.skip(i2);
                       return sb2.toString();
                   }
               }
           }

           sb2.append(sb);
           sb.consumeAll();
           return sb2.toString();
       }
       return null;
   }

   /**
    * Canonicalizes a DN into sorted, upper-cased KEY=value pairs so that two equal names compare
    * as equal strings. Malformed input, or any exception, returns dn unchanged.
    */
   public static String normalizeParams(String dn) {
      try {
         Vector keys = new Vector();
         Vector values = new Vector();
         TextField buffer = new TextField();
         buffer.set(dn);

         while (buffer.length() > 0) {
            String name = nextToken(buffer);
            String tmpStr2 = nextToken(buffer);
            if (tmpStr2 == null ||  !tmpStr2.equals("=")) {
               return dn;
            }

            String strOrigValue = nextToken(buffer);
            tmpStr2 = name.toUpperCase();
            // Prefixed numeric keys lose their 4-character prefix, and numeric keys with a known
            // alias are mapped to that alias.
            if (tmpStr2.startsWith(StringLookup.formatTriple(2540, 4, 59)) && CryptoUtil.isDottedNumeric(name.substring(4))) {
               name = name.substring(4);
            }

            if (CryptoUtil.isDottedNumeric(name)) {
               if (CryptoUtil.ALIASES.containsKey(name)) {
                  name = CryptoUtil.lookup(name);
               }
            }

            keys.add(name.toUpperCase());
            values.add(strOrigValue);
            strOrigValue = nextToken(buffer);
            // A trailing separator with nothing after it makes nextToken return null while buffer
            // is empty, which ends the loop.
            if (strOrigValue == null && buffer.length() == 0) {
               break;
            }

            if (strOrigValue.equals(",") == false) {
               return dn;
            }
         }

         for (int i = 0; i < keys.size(); ++i) {
            if (((String)keys.get(i)).equals("S")) {
               keys.setElementAt("ST", i);
            }

            if (((String)keys.get(i)).equals(StringLookup.formatTriple(2544, 5, 16))) {
               keys.setElementAt("E", i);
            }

            if (((String)keys.get(i)).equals(StringLookup.formatTriple(2549, 12, 94))) {
               keys.setElementAt("E", i);
            }

            if (((String)keys.get(i)).equals(StringLookup.formatTriple(2561, 5, 112))) {
               keys.setElementAt("T", i);
            }

            // A value beginning with '#' is taken as encoded text, decoded, and parsed as BER
            // without a tag check.
            if (((String)values.get(i)).startsWith("#")) {
               String str4 = Base64Utils.substringFrom((String)values.get(i), 1);
               BerReader node3 = new BerReader();
               node3.checkTag = false;
               node3.encodeTo(Base64Utils.decodeText(str4));
               values.setElementAt(CryptoUtil.valueToString(node3), i);
            }
         }

         int i;
         int j;
         String newUpper0;
         String newUpper;
         // Bubble sort by key, then by value for equal keys, so the output order does not depend
         // on the input order.
         for (i = 0; i < keys.size(); ++i) {
            for (j = keys.size() - 1; j > i; --j) {
               newUpper0 = (String)keys.get(j - 1);
               newUpper = (String)keys.get(j);
               String member0 = (String)values.get(j - 1);
               String member1 = (String)values.get(j);
               if (newUpper0.compareTo(newUpper) > 0 || newUpper0.compareTo(newUpper) == 0 && member0.compareTo(member1) > 0) {
                  keys.setElementAt(newUpper, j - 1);
                  values.setElementAt(member1, j - 1);
                  keys.setElementAt(newUpper0, j);
                  values.setElementAt(member0, j);
               }
            }
         }

         String joined = "";
         for (i = 0; i < keys.size(); ++i) {
            if (joined.length() > 0) {
               joined = joined + ",";
            }

            joined = joined + keys.get(i) + "=" + values.get(i);
         }
         dn = joined;
         return dn;
      } catch (Exception e) {
         // input that cannot be parsed is returned unchanged
      }

      return dn;
   }

   /**
    * Tries a plain substring match first and normalizes both names only when that fails.
    */
   public static boolean containsParam(String seg, String subj) {
      return subj.indexOf(seg) >= 0 ? true : normalizeParams(subj).indexOf(normalizeParams(seg)) >= 0;
   }

}
