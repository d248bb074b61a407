package crypto;

import java.util.Vector;

/**
 * A container for certificates and private keys.
 */
public class CertificateStore {
   public Vector certificates = new Vector();
   public Vector subjects = new Vector();
   public Vector issuers = new Vector();
   public Vector privateKeys = new Vector();
   public Vector attrNames = new Vector();
   public Vector attrValues = new Vector();
   public SecureSession certPath;
   public KeyManager2 keyManager;
   public String password;
   public String contentType;

   public CertificateStore() {
      byte[] empty = CipherSettings.EMPTY_BYTES;
      this.certPath = null;
      this.keyManager = null;
      this.password = "";
      this.contentType = "";
   }

   public void load(byte[] pfx, String password) throws ValidationException {
      if (pfx != null && pfx.length != 0) {
         if (!Base64Utils.hasHighBytes(pfx)) {
            pfx = Base64Utils.decodeRange(1, pfx, 0, pfx.length);
         }

         this.password = password;
         ChainedDecoder pfxReader = new ChainedDecoder();
         pfxReader.decodeAll(pfx);
         SequenceNode pfxRoot = new SequenceNode();
         BerReader pfxContract = pfxReader.innerReader.content.nextCodec;
         if (pfxContract instanceof ChunkedDecoder) {
            pfxRoot.parse(((ChunkedDecoder) pfxContract).contents);
         }

         for (int i = 0; i < pfxRoot.size(); ++i) {
            BerReader contractItem = ((Asn1Element) pfxRoot.get(i)).content.nextCodec;
            if (contractItem instanceof ChunkedDecoder) {
               this.parseContentInfo(((ChunkedDecoder) contractItem).contents);
            } else if (contractItem instanceof CompositeCodec) {
               MixedCascadeCipher sec = ((CompositeCodec) contractItem).secondStage;
               BerSequenceStream algOid = sec.secondStage;
               String oid = algOid.header.oid;
               BerReader pars = algOid.content;
               this.parseContentInfo(this.decryptWithFallback(sec.thirdStage.value, oid, pars));
            }
         }

         this.certPath = this.certificates.size() == 0 ? null : new SecureSession((TlvDecoder) this.certificates.get(0));
         if (this.certPath == null) {
            throw new ValidationException(StringLookup.formatTriple(17730, 5, 48));
         } else {
            // Read private key from PFX
            for(int i = 0 ; i < this.subjects.size(); i++){
               if(!Base64Utils.isEmpty(this.getAttribute((String) this.subjects.get(i)))) {
                  this.keyManager = new KeyManager2();
                  CryptoUtil.loadKey(this.keyManager, this.getAttribute((String) this.subjects.get(i)));
                  break;
               }
            }

         }
      }
   }

   public final byte[] decryptWithFallback(byte[] d, String oid, BerReader s) {
      byte[] result = this.decrypt(d, oid, s);
      if (!this.password.equals("") && !this.password.equals("\u0000") || BerNode.isWellFormed(result)) {
         return result;
      } else {
         String savedPassword = this.password;

         try {
            // Retry with the other form of an empty password
            this.password = savedPassword.equals("") ? "\u0000" : "";
            byte[] retried = this.decrypt(d, oid, s);
            if (BerNode.isWellFormed(retried)) {
               result = retried;
            }
         } catch (Exception e) {
            ;
         } finally {
            this.password = savedPassword;
         }

         return result;
      }
   }

   public final void parseContentInfo(byte[] data ) {
      NodeList contents = new NodeList();
      contents.parse(data);

      for(int i = 0; i < contents.size(); ++i) {
         DecryptingNode node = (DecryptingNode)contents.get(i);
         BerReader s = node.filter.nextCodec;
         if (s instanceof ChainedCodec3) {
            ChainedCodec3 aux = (ChainedCodec3)s;
            if (aux.header.oid.equals(StringConstants.CERT_TYPE)) {
               TlvDecoder cer = new TlvDecoder();
               cer.readAll(((OctetString)aux.body.nextCodec).value);
               this.subjects.add(this.findAttribute(node.codec.filters, StringConstants.KEY_ID_ATTR ));
               this.issuers.add(this.findAttribute(node.codec.filters, StringConstants.NAME_ATTR ));
               this.certificates.add(cer);
            }
         } else if (s instanceof PairCodec) {
            this.attrNames.add(this.findAttribute(node.codec.filters, StringConstants.KEY_ID_ATTR ));
            this.attrValues.add(this.findAttribute(node.codec.filters, StringConstants.NAME_ATTR ));
            Vector keys = this.privateKeys;
            PairCodec pair = (PairCodec)s;
            byte[] encoded = null;
            byte[] contentType;
            if (pair != null) {
               BerSequenceStream s2=   pair.firstStage ;
               String oid =s2.header.oid;
                BerReader body = s2.content;
               contentType = this.decryptWithFallback((pair.secondStage).value, oid, body);
            } else {
               contentType = null;
            }

            ContentInfo ci = new ContentInfo();

            try {
               ci.parse(contentType);
            } catch (Exception e) {
               throw new ValidationException(500, StringLookup.formatTriple(18170, 32, 77));
            }

            this.contentType = ci.algorithm.header.oid;
            if (this.contentType.equals(StringConstants.KEY_OID_NO_PARAMS)) {
               byte[] temp = Base64Utils.copyBytes((ci.content).value);
               ContentInfo tempConInfo = new ContentInfo();
               tempConInfo.version.value = 0;
               tempConInfo.algorithm.header.oid = this.contentType;
               tempConInfo.content.value = temp;
               encoded = Base64Utils.copyBytes(tempConInfo.encode());
            } else if (this.contentType.equals(StringConstants.KEY_OID_PARAMS)) {
               contentType = Base64Utils.copyBytes((ci.content).value);
               ContentInfo fc = new ContentInfo();
               fc.version.value = 0;
               fc.algorithm = ci.algorithm;
               fc.content.value = contentType;
               encoded = Base64Utils.copyBytes(fc.encode());
            } else if (this.contentType.equals(StringConstants.KEY_OID_PARAMS_ALT)) {
               contentType = Base64Utils.copyBytes((ci.content).value);
               ContentInfo fc = new ContentInfo();
               fc.version.value = 0;
               fc.algorithm = ci.algorithm;
               fc.content.value = contentType;
               encoded = Base64Utils.copyBytes(fc.encode());
            } else if (this.contentType.equals(StringConstants.KEY_OID_PUBLIC) || this.contentType .equals(StringConstants.KEY_OID_PUBLIC_ALT)) {
               contentType = Base64Utils.copyBytes(ci.content.value);
               ContentInfo fc = new ContentInfo();
               fc.version.value = 1;
               fc.algorithm = ci.algorithm;
               fc.content.value = contentType;
               if (ci.mac == null || ci.mac.length == 0) {
                  // Derive the missing value from the key itself
                  KeyContainer keyContainer = new KeyContainer();
                  keyContainer.setTypeName(ci.algorithm.header.oid);
                  keyContainer.peerKey = (new BerNode(contentType)).getContents();
                  keyContainer.generateKeys();
                  BerNode id = new BerNode();
                  id.parseBody(keyContainer.localKey, 129);
                  ci.mac = id.toBytes();
               }

               fc.mac = ci.mac;
               encoded = Base64Utils.copyBytes(fc.encode());
            }

            keys.add(Base64Utils.newStringDefault(Base64Utils.encodePemBlock(encoded,
                    StringLookup.formatTriple(17735, 11, 54))));
         }
      }

   }

   public final String findAttribute(Vector attrs, String name) {
      for(int i = 0; i < attrs.size(); ++i) {
         ChainedTransform attr = (ChainedTransform)attrs.get(i);
         if ((attr.baseRecord).oid.equals(name)) {
            BerReader value = ((BerReader)(attr.setElement).get(0));
            byte[] data = value.contents;
            if (name.equals(StringConstants.KEY_ID_ATTR) && value.tag == 4) {
               return TextUtil.newBuilder("").append(Base64Utils.readInt(data, 0, data.length)).toString();
            }

            if (name.equals(StringConstants.NAME_ATTR) && value.tag == 30) {

               String forData = Base64Utils.newStringCharset(data, StringLookup.formatTriple(17746, 8, 53));
               while(forData.length() > 0 && forData.charAt(forData.length() - 1) == 0) {
                  forData = forData.substring(0, forData.length() - 1);
               }

               return forData;
            }
         }
      }

      return "";
   }

   public final byte[] decrypt(byte[] d, String oid, BerReader s) {
      if (oid.equals(StringLookup.formatTriple(17754, 21, 113))) {
         BerNode secretOid = new BerNode(s.contents);
         BerNode pars1 = secretOid.getChild(0).getChild(1);
         byte[] prf = pars1.getContents();
         int iterationCount = pars1.getInt();
         String prfOid = pars1.getFirst().getOid();
         BerNode pars2 = secretOid.getChild(1);
         String secretOid1 = pars2.getOid();
         byte[] initVec = pars2.getContents();
         if (!prfOid.equals(StringLookup.formatTriple(17775, 18, 47))) {
            throw new ValidationException(271, StringLookup.formatTriple(17803, 92, 118) + prfOid);
         } else {
            String prfName = StringLookup.formatTriple(17793, 10, 108);
            String cipherName;

            if (secretOid1.equals(StringLookup.formatTriple(17895, 23, 30))) {
               cipherName = StringLookup.formatTriple(17918, 11, 79);
            } else if (secretOid1.equals(StringLookup.formatTriple(17929, 22, 67))) {
               cipherName = StringLookup.formatTriple(17951, 11, 123);
            } else {
               if (!secretOid1.equals(StringLookup.formatTriple(17962, 18, 101))) {
                  throw new ValidationException(271, StringLookup.formatTriple(17992, 98, 96) + secretOid1);
               }

               cipherName = StringLookup.formatTriple(17980, 12, 100);
            }

            return CryptoUtil.cipherData2(d, this.password, cipherName, prf, false, prfName, iterationCount, initVec);
         }
      } else {
         int keySize = 0;
         if (oid.equals(StringConstants.PBE_DIRECT_128)) {
            keySize = 128;
         } else if (oid.equals(StringConstants.PBE_DIRECT_40)) {
            keySize = 40;
         } else if (oid.equals(StringConstants.PBE_FIXED_192)) {
            keySize = 192;
         } else if (oid.equals(StringConstants.PBE_FIXED_128) || oid.equals(StringConstants.PBE_SIZED_128)) {
            keySize = 128;
         } else if (oid.equals(StringConstants.PBE_SIZED_40)) {
            keySize = 40;
         }

         byte[] encodedS = s.getEncoded();
         SequenceWithPair pair = new SequenceWithPair();
         pair.parse(encodedS);
         SeedExpander expander = new SeedExpander();
         expander.salt = pair.header.value;
         expander.algorithm = StringLookup.formatTriple(18090, 4, 20);
         expander.password = this.password;

         try {
            byte[] key = expander.expandOnes(pair.body.value, keySize / 8);
            byte[] iv = expander.expandTwos(pair.body.value, 8);
            if (!oid.equals(StringConstants.PBE_DIRECT_128) && !oid.equals(StringConstants.PBE_DIRECT_40)) {
               if (!oid.equals(StringConstants.PBE_FIXED_192) && !oid.equals(StringConstants.PBE_FIXED_128)) {
                  if (oid.equals(StringConstants.PBE_SIZED_128) || oid.equals(StringConstants.PBE_SIZED_40)) {
                     CipherSpecBase engine = (CipherSpecBase) SslUtil.parseSpec(StringLookup.formatTriple(18098, 3, 52));
                     engine.version = 2;
                     engine.padding = 1;
                     engine.setKeySize(keySize);
                     CipherEngine encryptor = engine.createEncryptor(key, iv);
                     return encryptor.finish(d, 0, d.length);
                  } else {
                     return CipherSettings.EMPTY_BYTES;
                  }
               } else {
                  CipherSpecBase engine = (CipherSpecBase) SslUtil.parseSpec(StringLookup.formatTriple(18094, 4, 34));
                  engine.version = 2;
                  engine.padding = 1;
                  CipherEngine encryptor = engine.createEncryptor(key, iv);
                  return encryptor.finish(d, 0, d.length);
               }
            } else {
               return ChallengeUtil.decryptBytes(d, key);
            }
         } catch (Exception e) {
            throw new ValidationException(e, 271, StringLookup.formatTriple(18101, 69, 46));
         }
      }
   }

   public String getAttribute(String name) {
      for(int i = 0; i < this.attrNames.size(); ++i) {
         if (((String)this.attrNames.get(i)).equals(name)) {
            return (String)this.privateKeys.get(i);
         }
      }

      return "";
   }
}
