package crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one asymmetric key pair with the signature and cipher objects built for it. The signature
 * and cipher are cached in fields and reused across calls, so one instance should not be shared
 * between threads.
 */
public class RsaEcDsaKeyHolder
extends Section
{
   /**
    * SHA-1 object identifier prefix (ASN.1 encoded).
    */
   public static final byte[] sha1Prefix = new byte[]
   {
      0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A,
      0x05, 0x00, 0x04, 0x14
   };

   /**
    * SHA-256 object identifier prefix (ASN.1 encoded).
    */
   public static final byte[] sha256Prefix = new byte[]
   {
      0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01,
      0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20
   };

   /**
    * SHA-384 object identifier prefix (ASN.1 encoded).
    */
   public static final byte[] sha384Prefix = new byte[]
   {
      0x30, 0x41, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01,
      0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30
   };

   /**
    * SHA-512 object identifier prefix (ASN.1 encoded).
    */
   public static final byte[] sha512Prefix = new byte[]
   {
      0x30, 0x51, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01,
      0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40
   };

   /**
    * SHA-224 object identifier prefix (ASN.1 encoded).
    */
   public static final byte[] sha224Prefix = new byte[]
   {
      0x30, 0x2D, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01,
      0x65, 0x03, 0x04, 0x02, 0x04, 0x05, 0x00, 0x04, 0x1C
   };

   public Signature signature;
   public Cipher cipher;
   public String algorithm;
   public PublicKey publicKey;
   public PrivateKey privateKey;
   public int curveId;
   public int signatureFormat;

   /**
    ************************************************************************
    * Constructs a new instance of this class.
    *
    * @param algName The algorithm name.
    ************************************************************************
    */
   public RsaEcDsaKeyHolder(String algName)
   {
      // 1 is the default. signData converts its output only when this is 0.
      signatureFormat = 1;
      // Upper-casing here lets every later algorithm comparison match exactly, whatever case the
      // caller used.
      algorithm = algName
         .toUpperCase();

      if (algorithm.equals(StringLookup.formatIntTriple(74, 3, 77)))
      {
         // A single range of allowed key sizes for this algorithm, with 2048 set as the default
         // length below.
         items = new KeySizeRange[]
         {
            new KeySizeRange(
               384,
               4096,
               8)
         };

         length = 2048;
      }
      else if (algorithm.equals(StringLookup.formatIntTriple(77, 3, 71)))
      {
         items = new KeySizeRange[]
         {
            new KeySizeRange(
               512,
               4096,
               64)
         };

         length = 2048;
      }
   }

   /**
    ************************************************************************
    * Converts a binary object into an unsigned BigInteger.
    *
    * @param bin The binary object to import.
    *
    * @return Returns the BigInteger instance, or null if the array is
    * empty.
    ************************************************************************
    */
   public static BigInteger toUnsignedBigInteger(byte[] bin)
   {
      // Sign value 1 makes the bytes read as a positive magnitude. For example {0xFF} gives 255,
      // not -1. Callers pass the null result straight on, so an empty field yields a null number.
      return (isEmpty(bin)
         ? null
         : new BigInteger(1, bin));
   }

   /**
    ************************************************************************
    * Generates a key pair (if none is loaded yet) and returns its key
    * data.
    *
    * @param privateData true to export private data as well, false to
    * export only public data.
    *
    * @return Returns the data object.
    *
    * @throws TlsException if an error occurs.
    ************************************************************************
    */
   public Object exportKey(boolean privateData)
   throws TlsException
   {
      KeyPairGenerator keyGen = null;

      // A key pair is generated only once. Later calls export the same keys until publicKey is
      // cleared or replaced by an import.
      if (publicKey == null)
      {
         if ((algorithm.equals(StringLookup.formatIntTriple(199, 4, 90))) ||
             (algorithm.equals(StringLookup.formatIntTriple(203, 5, 73))))
         {
            // Curve ids not listed here produce an empty curve name, which the generator is
            // expected to reject during initialize.
            ECGenParameterSpec ecSpec = new ECGenParameterSpec(
               (curveId == 0) ? StringLookup.formatIntTriple(676, 9, 42) :
               (curveId == 1) ? StringLookup.formatIntTriple(685, 9, 102) :
               (curveId == 2) ? StringLookup.formatIntTriple(694, 9, 78) :
               (curveId == 10) ? StringLookup.formatIntTriple(703, 9, 41) :
               (curveId == 9) ? StringLookup.formatIntTriple(712, 9, 85) :
               (curveId == 8) ? StringLookup.formatIntTriple(721, 9, 88) :
               (curveId == 7) ? StringLookup.formatIntTriple(730, 9, 76) : "");

            try
            {
               keyGen = KeyPairGenerator.getInstance(
                  algorithm,
                  StringLookup.formatIntTriple(208, 6, 76));

               keyGen.initialize(
                  ecSpec,
                  SecureRandom.getInstance(
                     StringLookup.formatIntTriple(214, 7, 2),
                     StringLookup.formatIntTriple(221, 6, 94)));
            }
            catch (Exception ex)
            {
               // Only the message of the provider exception is kept; its type and cause are
               // dropped.
               throw new TlsException(ex.getMessage());
            }
         }
         else if (algorithm.equals(StringLookup.formatIntTriple(
            227, 3, 119)))
         {
            // The RSA modulus length comes from the length field, and the public exponent is fixed
            // to F4.
            RSAKeyGenParameterSpec rsaSpec = new RSAKeyGenParameterSpec(
               length,
               RSAKeyGenParameterSpec.F4);

            try
            {
               keyGen = KeyPairGenerator.getInstance(
                  algorithm,
                  StringLookup.formatIntTriple(230, 6, 9));

               keyGen.initialize(
                  rsaSpec,
                  SecureRandom.getInstance(
                     StringLookup.formatIntTriple(236, 7, 7),
                     StringLookup.formatIntTriple(243, 6, 60)));
            }
            catch (Exception ex)
            {
               throw new TlsException(ex.getMessage());
            }
         }
         else if (algorithm.equals(StringLookup.formatIntTriple(
            249, 3, 85)))
         {
            try
            {
               keyGen = KeyPairGenerator.getInstance(
                  algorithm,
                  StringLookup.formatIntTriple(252, 6, 121));

               keyGen.initialize(
                  length,
                  SecureRandom.getInstance(
                     StringLookup.formatIntTriple(258, 7, 117),
                     StringLookup.formatIntTriple(265, 6, 39)));
            }
            catch (Exception ex)
            {
               throw new TlsException(ex.getMessage());
            }
         }

         // keyGen is assigned only by the three branches above. Any other algorithm name reaches
         // this line with keyGen still null.
         KeyPair keyPair = keyGen.generateKeyPair();

         privateKey = keyPair.getPrivate();
         publicKey = keyPair.getPublic();
      }

      // The private key is left out unless privateData is true, so a plain export never exposes
      // it.
      return toKeyData(
         privateData ? privateKey : null,
         publicKey);
   }
   /**
    ************************************************************************
    * Imports the specified key data.
    *
    * @param keyData The key data object to import.
    *
    * @throws TlsException if the key could not be imported.
    ************************************************************************
    */
   public void importKey(
      Object keyData)
   throws TlsException
   {
      try
      {
         // Any failure, including unsupported key data, is rethrown as a TlsException carrying
         // only the message.
         fromKeyData(keyData);
      }
      catch (Exception ex)
      {
         throw new TlsException(ex.getMessage());
      }
   }

   /**
    ************************************************************************
    * Returns whether the specified byte array is null or has a length of 0.
    *
    * @param bin The byte array to check.
    *
    * @return Returns true or false.
    ************************************************************************
    */
   static public boolean isEmpty(byte[] bin)
   {
      return ((bin == null) || (bin.length == 0));
   }

   /**
    ************************************************************************
    * Replaces certain hash algorithm names with alternative names. Other
    * names are returned in upper case.
    *
    * @param algorithm The hash algorithm name.
    *
    * @return Returns the resulting algorithm name.
    ************************************************************************
    */
   public static String normalizeHashName(String algorithm)
   {
      // The input is upper-cased before matching. A name with no mapping is returned upper-cased
      // but otherwise unchanged.
      algorithm = algorithm.toUpperCase();

      if (algorithm.equals(StringLookup.formatIntTriple(
         739, 4, 86)))
      {
         algorithm = StringLookup.formatIntTriple(743, 5, 79);
      }
      else if (algorithm.equals(StringLookup.formatIntTriple(
         748, 6, 100)))
      {
         algorithm = StringLookup.formatIntTriple(754, 7, 7);
      }
      else if (algorithm.equals(StringLookup.formatIntTriple(
         761, 6, 83)))
      {
         algorithm = StringLookup.formatIntTriple(767, 7, 91);
      }
      else if (algorithm.equals(StringLookup.formatIntTriple(
         774, 6, 55)))
      {
         algorithm = StringLookup.formatIntTriple(780, 7, 80);
      }
      else if (algorithm.equals(StringLookup.formatIntTriple(
         787, 6, 61)))
      {
         algorithm = StringLookup.formatIntTriple(793, 7, 10);
      }

      return(algorithm);
   }

   /**
    ************************************************************************
    * Wraps (encrypts) the specified key.
    *
    * @param key The key to wrap.
    *
    * @param useOaep true to use OAEP padding, false to use the default
    * transformation.
    *
    * @param params The OAEP label.
    *
    * @param oaepHash The hash algorithm for OAEP.
    *
    * @param maskGenHash The hash algorithm for the mask generator
    * function.
    *
    * @return Returns the wrapped key.
    *
    * @throws TlsException if the key could not be wrapped.
    ************************************************************************
    */
   public byte[] wrapKey(
      byte[] key,
      boolean useOaep,
      byte[] params,
      Object oaepHash,
      String maskGenHash)
   throws TlsException
   {
      String transformation;
      SecretKeySpec encKey;
      Cipher cipher;

      // Key wrapping is accepted for one algorithm only. Every other holder fails here before any
      // cipher is created.
      if (!algorithm.equals(StringLookup.formatIntTriple(800, 3, 60)))
      {
         throw new TlsException(StringLookup.formatIntTriple(803, 25, 69));
      }

      if (useOaep)
      {
         try
         {
            transformation = StringLookup.formatIntTriple(
                  828, 17, 67) +
               maskGenHash +
               StringLookup.formatIntTriple(
               845, 14, 17);

            // The cipher is cached. A new one is created only when the transformation text differs
            // from the cached one, so switching the mask hash replaces it.
            if ((this.cipher == null) ||
                (!transformation.equals(this.cipher.getAlgorithm())))
            {
               this.cipher = Cipher.getInstance(
                  transformation,
                  StringLookup.formatIntTriple(859, 6, 9));
            }

            cipher = this.cipher;

            // With no OAEP hash, the cipher initialises with the defaults that its transformation
            // implies, and params and the label hash are ignored.
            if (oaepHash == null)
            {
               cipher.init(
                  Cipher.WRAP_MODE,
                  publicKey);
            }
            else
            {
               // Both the OAEP digest and the MGF1 digest go through normalizeHashName, so the
               // caller's spelling of the name does not matter.
               cipher.init(
                  Cipher.WRAP_MODE,
                  publicKey,
                  new OAEPParameterSpec(
                     normalizeHashName(oaepHash.toString()),
                     StringLookup.formatIntTriple(865, 4, 68),
                     new MGF1ParameterSpec(
                        normalizeHashName(maskGenHash)),
                        new PSource.PSpecified(params)));
            }

            // The raw key bytes are wrapped in a secret-key object only so that Cipher.wrap can
            // encrypt them.
            encKey = new SecretKeySpec(
               key,
               StringLookup.formatIntTriple(869, 3, 7));

            return(cipher.wrap(encKey));
         }
         catch (Exception ex)
         {
            throw new TlsException(ex.getMessage());
         }
      }

      try
      {
         // On the non-OAEP path, a cached cipher is reused only when it has the default
         // transformation.
         if ((this.cipher == null) ||
             (!StringLookup.formatIntTriple(872, 21, 85).equals(this.cipher.getAlgorithm())))
         {
            this.cipher = Cipher.getInstance(
               StringLookup.formatIntTriple(872, 21, 85),
               StringLookup.formatIntTriple(893, 6, 53));
         }

         cipher = this.cipher;

         cipher.init(
            Cipher.WRAP_MODE,
            publicKey);

         encKey = new SecretKeySpec(
            key,
            StringLookup.formatIntTriple(899, 3, 78));

         return(cipher.wrap(encKey));
      }
      catch (Exception ex)
      {
         throw new TlsException(ex.getMessage());
      }
   }

   /**
    ************************************************************************
    * Converts the specified keys into RSA, elliptic curve or DSA key data.
    *
    * @param privateKey The private key. Can be null.
    * @param publicKey The public key.
    *
    * @return Returns the key data object, or null if both keys are null
    * or the key type is not supported.
    ************************************************************************
    */
   public final Object toKeyData(
      PrivateKey privateKey,
      PublicKey publicKey)
   {
      // The three returned shapes are KeyContainer for EC, KeyBundle for RSA and CrtKeyData for
      // DSA. fromKeyData accepts the same three.
      KeyContainer ecParams;
      ECPublicKey ecPublicKey;
      KeyBundle rsaParams;
      RSAPublicKey rsaPublicKey;
      CrtKeyData crtParams;
      DSAPublicKey dsaPublicKey;
      DSAParams dsaParams;

      // Branches are chosen by the public key type. A private key given with a null public key of
      // another type falls through to null.
      if ((privateKey == null) && (publicKey == null))
      {
         return(null);
      }
      else if (publicKey instanceof ECPublicKey)
      {
         ecParams = new KeyContainer();

         if (privateKey != null)
         {
            // The private scalar is padded to the curve's key length. toByteArray can add a
            // leading sign byte or drop leading zeros, so its length varies.
            ecParams.thirdPart = KeyContainer.padKey(
               ((ECPrivateKey)privateKey).getS().toByteArray(),
               KeyContainer.keyLengthForCode(curveId));
         }

         ecPublicKey = (ECPublicKey)publicKey;

         // X and Y are padded to the same fixed length as the scalar, so every coordinate has the
         // width of the curve.
         ecParams.keyPartA = KeyContainer.padKey(
            ecPublicKey.getW().getAffineX().toByteArray(),
            KeyContainer.keyLengthForCode(curveId));

         ecParams.keyPartB = KeyContainer.padKey(
            ecPublicKey.getW().getAffineY().toByteArray(),
            KeyContainer.keyLengthForCode(curveId));

         // The curve id is recorded so that an import rebuilds the keys on the same curve.
         ecParams.typeCode = curveId;

         return(ecParams);
      }
      else if (publicKey instanceof RSAPublicKey)
      {
         rsaParams = new KeyBundle();

         if (privateKey != null)
         {
            rsaParams.privateExponent =
               ((RSAPrivateKey)privateKey).
                  getPrivateExponent().
                     toByteArray();
         }

         rsaPublicKey = (RSAPublicKey)publicKey;
         // The RSA fields are left as signed two's-complement bytes and may start with a 0x00 sign
         // byte. The import reads them back as unsigned, so that byte does no harm.
         rsaParams.keyData = rsaPublicKey.getPublicExponent().toByteArray();
         rsaParams.ivData = rsaPublicKey.getModulus().toByteArray();
         return(rsaParams);
      }
      else if (publicKey instanceof DSAPublicKey)
      {
         // DSA keys always export p, q, g and y. x is added only when a private key is present.
         crtParams = new CrtKeyData();

         dsaPublicKey = (DSAPublicKey)publicKey;
         dsaParams = dsaPublicKey.getParams();
         crtParams.p = dsaParams.getP().toByteArray();
         crtParams.q = dsaParams.getQ().toByteArray();
         crtParams.g = dsaParams.getG().toByteArray();
         crtParams.y = dsaPublicKey.getY().toByteArray();

         if (privateKey != null)
         {
            crtParams.x = ((DSAPrivateKey)privateKey).getX().toByteArray();
         }

         return(crtParams);
      }

      return(null);
   }

   /**
    ************************************************************************
    * Converts RSA, elliptic curve or DSA key data into Java keys.
    *
    * @param keyData The key data object to import.
    *
    * @throws Exception if the key could not be imported.
    ************************************************************************
    */
   public final void fromKeyData(Object keyData)
   throws Exception
   {
      BigInteger finalP, finalQ, finalD;
      KeyFactory keyFactory;
      KeySpec publicKeySpec;
      KeySpec privateKeySpec;
      KeyContainer ecParams;
      CrtKeyData crtParams;
      KeyBundle rsaParams;

      // Null key data is ignored, and the current keys stay in place.
      if (keyData == null)
      {
         return;
      }
      else if ((keyData instanceof KeyBundle) &&
               (rsaParams = (KeyBundle)keyData) != null)
      {
         keyFactory = KeyFactory.getInstance(
            StringLookup.formatIntTriple(271, 3, 12),
            StringLookup.formatIntTriple(274, 6, 88));

         // No public key is built without a public exponent. The modulus is read from ivData.
         publicKeySpec = (isEmpty(rsaParams.keyData) ? null :
            new RSAPublicKeySpec(
               toUnsignedBigInteger(rsaParams.ivData),
               toUnsignedBigInteger(rsaParams.keyData)));

         // A CRT private key is built only when e, p and q are all present. Otherwise a plain
         // modulus-plus-exponent key is used. The nulls in this first CRT spec are placeholders,
         // filled in just below.
         privateKeySpec = (isEmpty(rsaParams.privateExponent) ? null :
            ((isEmpty(rsaParams.keyData) ||
              isEmpty(rsaParams.saltData) ||
              isEmpty(rsaParams.digestData)) ?
             new RSAPrivateKeySpec(
                toUnsignedBigInteger(
                   rsaParams.ivData),
                toUnsignedBigInteger(
                   rsaParams.privateExponent)) :
             new RSAPrivateCrtKeySpec(
                toUnsignedBigInteger(rsaParams.ivData),
                toUnsignedBigInteger(rsaParams.keyData),
                toUnsignedBigInteger(rsaParams.privateExponent),
                toUnsignedBigInteger(rsaParams.saltData),
                toUnsignedBigInteger(rsaParams.digestData),
                null,
                null,
                null)));

         // The CRT spec is rebuilt with its three derived values. Each is taken from the key data
         // when supplied and computed otherwise.
         if ((privateKeySpec != null) &&
             (privateKeySpec instanceof RSAPrivateCrtKeySpec))
         {
            finalP = toUnsignedBigInteger(
               rsaParams.saltData);

            finalQ = toUnsignedBigInteger(
               rsaParams.digestData);

            finalD = toUnsignedBigInteger(
               rsaParams.privateExponent);

            // The computed values are dP = d mod (p-1), dQ = d mod (q-1) and qInv = q^-1 mod p.
            // For example, with p=11, q=13 and d=103 this gives dP=3, dQ=7 and qInv=6.
            privateKeySpec = new RSAPrivateCrtKeySpec(
               toUnsignedBigInteger(
                  rsaParams.ivData),
               toUnsignedBigInteger(
                  rsaParams.keyData),
               finalD,
               finalP,
               finalQ,
               (!isEmpty(rsaParams.tagData) ?
                  toUnsignedBigInteger(rsaParams.tagData) :
                  finalD.mod(finalP.subtract(BigInteger.ONE))),
               (!isEmpty(rsaParams.macData) ?
                  toUnsignedBigInteger(rsaParams.macData) :
                  finalD.mod(finalQ.subtract(BigInteger.ONE))),
               (!isEmpty(rsaParams.nonceData) ?
                  toUnsignedBigInteger(rsaParams.nonceData) :
                  finalQ.modInverse(finalP)));
         }
      }
      else if ((keyData instanceof KeyContainer) &&
               (ecParams = (KeyContainer)keyData) != null)
      {
         keyFactory = KeyFactory.getInstance(
            StringLookup.formatIntTriple(280, 5, 58),
            StringLookup.formatIntTriple(285, 6, 118));

         BigInteger finalKeyA, finalKeyB, finalKeyC;

         // A coordinate pair counts only when both halves are present. If one half is empty, the
         // other is discarded too.
         finalKeyA = ((isEmpty(ecParams.keyPartA) ||
                       isEmpty(ecParams.keyPartB)) ?
                      null :
                      (toUnsignedBigInteger(ecParams.keyPartA)));

         finalKeyB = ((isEmpty(ecParams.keyPartA) ||
                       isEmpty(ecParams.keyPartB)) ?
                      null :
                      (toUnsignedBigInteger(ecParams.keyPartB)));

         finalKeyC = !isEmpty(ecParams.thirdPart) ?
            toUnsignedBigInteger(ecParams.thirdPart) :
            null;

         // At least a full public point or a private scalar is required. Either one alone is
         // enough.
         if (((finalKeyA == null) || (finalKeyB == null)) &&
             (finalKeyC == null))
         {
            throw new TlsException(StringLookup.formatIntTriple(
               291, 50, 8));
         }

         // The curve parameters come from the type code inside the key data, not from the current
         // curveId.
         ECParameterSpec params =
            ECCurveParams.getCurveSpec(ecParams.typeCode);

         publicKeySpec = ((finalKeyA == null) || (finalKeyB == null)) ?
            null :
            new ECPublicKeySpec(
               new ECPoint(
                  finalKeyA,
                  finalKeyB),
               params);

         privateKeySpec = (finalKeyC == null) ? null :
            new ECPrivateKeySpec(
               finalKeyC,
               params);

         // curveId is updated only after both specs have been built, so later exports pad to the
         // imported curve's length.
         curveId = ecParams.typeCode;
      }
      else if ((keyData instanceof CrtKeyData) &&
         (crtParams = (CrtKeyData)keyData) != null)
      {
         BigInteger finalG, finalX, finalY;

         finalP = (!isEmpty(crtParams.p)) ?
            toUnsignedBigInteger(crtParams.p) :
            null;

         finalQ = (!isEmpty(crtParams.q)) ?
            toUnsignedBigInteger(crtParams.q) :
            null;

         finalG = (!isEmpty(crtParams.g)) ?
            toUnsignedBigInteger(crtParams.g) :
            null;

         finalY = (!isEmpty(crtParams.y)) ?
            toUnsignedBigInteger(crtParams.y) :
            null;

         finalX = (!isEmpty(crtParams.x)) ?
            toUnsignedBigInteger(crtParams.x) :
            null;

         // p, q and g are mandatory. Without them, neither the public nor the private DSA key can
         // be formed.
         if ((finalP == null)
              || (finalQ == null)
              || (finalG == null))
         {
            throw new TlsException(StringLookup.formatIntTriple(
               341, 47, 44));
         }
         else if ((finalY == null) && (finalX == null))
         {
            throw new TlsException(StringLookup.formatIntTriple(
               388, 51, 91));
         }
         else if (finalY == null)
         {
            // A missing public value is recomputed as y = g^x mod p. For example, g=2, x=3 and
            // p=11 give y=8.
            finalY = finalG.modPow(
               finalX,
               finalP);
         }

         keyFactory = KeyFactory.getInstance(
            StringLookup.formatIntTriple(439, 3, 50),
            StringLookup.formatIntTriple(442, 6, 25));

         publicKeySpec = new DSAPublicKeySpec(
            finalY,
            finalP,
            finalQ,
            finalG);

         privateKeySpec = (finalX == null) ? null :
            new DSAPrivateKeySpec(
               finalX,
               finalP,
               finalQ,
               finalG);
      }
      else
      {
         // Unknown key data types leave both specs null. The factory below is never used in that
         // case, so its null value is never dereferenced.
         keyFactory = null;
         privateKeySpec = null;
         publicKeySpec = null;
      }

      // Only the keys whose specs were built are replaced. An import of only a public key keeps
      // any earlier private key.
      if (publicKeySpec != null)
      {
         publicKey = keyFactory.generatePublic(
            publicKeySpec);
      }

      if (privateKeySpec != null)
      {
         // The private key is generated through the same factory as the public key, so both keys
         // share one provider.
         privateKey = keyFactory.generatePrivate(
            privateKeySpec);
      }
   }

   /**
    ************************************************************************
    * Initializes the signature context.
    *
    * @param digestName The digest name.
    *
    * @param sign Whether to initialize the signature context for
    * generating a signature.
    *
    * @param isPss Whether to use PSS as the signature method.
    *
    * @param saltLength The salt length for PSS; a negative value selects
    * the digest size in bytes.
    *
    * @throws TlsException if the signature context could not be initialized.
    ************************************************************************
    */
   public void initSignature(
      String digestName,
      boolean sign,
      boolean isPss,
      int saltLength)
   throws TlsException
   {
      String sigName;

      try
      {
         if (isPss)
         {
            sigName = digestName + StringLookup.formatIntTriple(
               448, 14, 122);

            // The cached signature is replaced only when the algorithm name changes. Otherwise it
            // is reused and re-initialised below.
            if ((signature == null) ||
                (!sigName.equals(signature.getAlgorithm())))
            {
               signature = Signature.getInstance(
                  sigName,
                  StringLookup.formatIntTriple(462, 6, 30));
            }

            // A negative salt length selects the digest size in bytes. For example, a 256-bit
            // digest gives 256 / 8 = 32.
            if (saltLength < 0)
            {
               saltLength = SslUtil.sizeOfDigest(digestName) / 8;
            }

            // The same digest name is used for the message hash and for MGF1. The trailer field is
            // the standard PSS default.
            signature.setParameter(
               new PSSParameterSpec(
                  digestName,
                  StringLookup.formatIntTriple(468, 4, 91),
                  new MGF1ParameterSpec(
                     digestName),
                     saltLength,
                     PSSParameterSpec.DEFAULT.getTrailerField()));
         }
         else
         {
            // The non-PSS name joins the digest name, a fixed separator and the key algorithm.
            sigName = digestName + StringLookup.formatIntTriple(472, 4, 105) +
               algorithm;

            if ((signature == null) ||
                (!sigName.equals(signature.getAlgorithm())))
            {
               signature = Signature.getInstance(
                  sigName,
                  StringLookup.formatIntTriple(476, 6, 11));
            }
         }

         // Signing uses the private key and verification uses the public key. The matching key
         // must already be loaded or imported.
         if (sign)
         {
            signature.initSign(privateKey);
         }
         else
         {
            signature.initVerify(publicKey);
         }
      }
      catch (Exception ex)
      {
         throw new TlsException(ex.getMessage());
      }
   }
   /**
    ************************************************************************
    * Updates the signature with the specified bin array.
    *
    * @param data The bin array.
    *
    * @param offset The offset within the bin array.
    *
    * @param size The number of bytes to use.
    *
    * @throws TlsException if an error occurs.
    ************************************************************************
    */
   public void updateSignature(
      byte[] data,
      int offset,
      int size)
   throws TlsException
   {
      try
      {
         // initSignature must run first. Otherwise the signature field is null or still set up for
         // an earlier operation.
         signature.update(
            data,
            offset,
            size);
      }
      catch (SignatureException ex)
      {
         throw new TlsException(ex.getMessage());
      }
   }

   /**
    ************************************************************************
    * Generates the signature over the data passed so far.
    *
    * @return Returns the generated signature. For one of the algorithms,
    * when the signature format is 0, the signature is converted using
    * the curve id.
    *
    * @throws TlsException if an error occurs.
    ************************************************************************
    */
   public byte[] signData()
   throws TlsException
   {
      byte[] signatureData;

      try
      {
         // sign() also resets the signature object, so the next message needs fresh update calls
         // but no new init.
         signatureData = signature.sign();

         // For one algorithm, when the format is 0, the raw output is cut down by
         // EdSigner.truncateToBits using the curve id.
         return(algorithm.equals(StringLookup.formatIntTriple(
            482, 5, 123)) &&
            (signatureFormat == 0) ?
            EdSigner.truncateToBits(signatureData, curveId) :
               signatureData);
      }
      catch (SignatureException ex)
      {
         throw new TlsException(ex.getMessage());
      }
   }

   /**
    ************************************************************************
    * Checks the provided signature.
    *
    * @param sigData The signature to check.
    *
    * @return Returns true or false.
    *
    * @throws TlsException if an error occurs.
    ************************************************************************
    */
   public boolean verifySignature(byte[] sigData)
   throws TlsException
   {
      // For the two listed algorithms, a signature that does not parse as a DER sequence goes
      // through EdSigner.combineHalves before it is checked.
      if (((algorithm.equals(StringLookup.formatIntTriple(
         487, 5, 120))) ||
         (algorithm.equals(StringLookup.formatIntTriple(492, 3, 2)))) &&
         !SslUtil.parseDerSequence(sigData, new BytePair()))
      {
         sigData = EdSigner.combineHalves(sigData);
      }

      try
      {
         return(signature.verify(sigData));
      }
      catch (SignatureException ex)
      {
         throw new TlsException(ex.getMessage());
      }
   }

   /**
    ************************************************************************
    * Checks the provided signature.
    *
    * @param message The message to check.
    *
    * @param digestName The name of the hash function. Only used for
    * adding the hash prefix.
    *
    * @param sigData The signature to check.
    *
    * @param prehash Whether the message is pre-hashed. Not supported for
    * the algorithm that uses the hash prefix.
    *
    * @return Returns true or false.
    *
    * @throws TlsException if an error occurs.
    ************************************************************************
    */
   public boolean verifyMessage(
      byte[] message,
      String digestName,
      byte[] sigData,
      boolean prehash)
   throws TlsException
   {
      try
      {
         String sigName = StringLookup.formatIntTriple(563, 8, 112) + algorithm;

         // The signature object is built when none is cached or the cached one has another
         // algorithm name.
         if ((signature == null) ||
             (!sigName.equals(signature.getAlgorithm())))
         {
            signature = Signature.getInstance(
               sigName,
               StringLookup.formatIntTriple(571, 6, 61));
         }

         signature.initVerify(publicKey);

         // For this algorithm the hash prefix is fed in before the message, so message must
         // already be the digest bytes. That is why prehash is refused.
         if (algorithm.equals(StringLookup.formatIntTriple(
            577, 3, 122)))
         {
            if (prehash)
            {
               throw new TlsException(StringLookup.formatIntTriple(
                  580, 43, 57));
            }

            signature.update(getHashPrefix(digestName));
         }

         if (((algorithm.equals(StringLookup.formatIntTriple(
            623, 5, 25))) ||
            (algorithm.equals(StringLookup.formatIntTriple(628, 3, 103)))) &&
            !SslUtil.parseDerSequence(sigData, new BytePair()))
         {
            sigData = EdSigner.combineHalves(sigData);
         }

         // The message goes in after any prefix. Reversing the order changes the signed input.
         signature.update(message);
         // Any leading zero byte is stripped from the signature before the check.
         return(signature.verify(SslUtil.stripLeadingZero(sigData)));
      }
      catch (Exception ex)
      {
         throw new TlsException(ex.getMessage());
      }
   }

   /**
    ************************************************************************
    * Returns the hash prefix value for the given hash algorithm name.
    *
    * @param hash The hash/digest algorithm name.
    *
    * @return Returns the hash prefix object array.
    *
    * @throws TlsException if an error occurs.
    ************************************************************************
    */
   public final byte[] getHashPrefix(String hash)
   throws TlsException
   {
      // A null hash name selects the SHA-1 prefix. An unrecognised name throws instead of
      // returning a prefix.
      String hashName = ((!Base64Utils.isEmpty(hash)) ?
         hash.toUpperCase() :
         hash);

      if ((hashName == null) ||
         hashName.equals(StringLookup.formatIntTriple(
         631, 4, 81)))
      {
         return(sha1Prefix);
      }
      else if (hashName.equals(StringLookup.formatIntTriple(
         635, 6, 102)))
      {
         return(sha256Prefix);
      }
      else if (hashName.equals(StringLookup.formatIntTriple(
         641, 6, 75)))
      {
         return(sha384Prefix);
      }
      else if (hashName.equals(StringLookup.formatIntTriple(
         647, 6, 17)))
      {
         return(sha512Prefix);
      }
      else if (hashName.equals(StringLookup.formatIntTriple(
         653, 6, 55)))
      {
         return(sha224Prefix);
      }

      throw new TlsException(StringLookup.formatIntTriple(
         659, 17, 3));
   }

   /**
    ************************************************************************
    * Unwraps (decrypts) the specified key.
    *
    * @param key The key to unwrap.
    *
    * @param useOaep true to use OAEP padding, false to use the default
    * transformation.
    *
    * @param params The OAEP label.
    *
    * @param oaepHash The hash algorithm for OAEP.
    *
    * @param maskGenHash The hash algorithm for the mask generator
    * function.
    *
    * @return Returns the unwrapped key.
    *
    * @throws TlsException if the key could not be unwrapped.
    ************************************************************************
    */
   public byte[] unwrapKey(
      byte[] key,
      boolean useOaep,
      byte[] params,
      Object oaepHash,
      String maskGenHash)
   throws TlsException
   {
      byte[] resultKey;
      String transformation;
      Cipher cipher;

      // Unwrapping has the same single-algorithm restriction as wrapKey, and the same cipher cache
      // is shared with it.
      if (!algorithm.equals(StringLookup.formatIntTriple(902, 3, 104)))
      {
         throw new TlsException(StringLookup.formatIntTriple(905, 25, 83));
      }

      if (useOaep)
      {
         try
         {
            transformation = StringLookup.formatIntTriple(
                  930, 17, 84) +
               maskGenHash +
               StringLookup.formatIntTriple(
               947, 14, 83);

            if ((this.cipher == null) ||
                (!transformation.equals(this.cipher.getAlgorithm())))
            {
               this.cipher = Cipher.getInstance(
                  transformation,
                  StringLookup.formatIntTriple(961, 6, 4));
            }

            cipher = this.cipher;

            // With no OAEP hash, the cipher runs with its transformation defaults, and params and
            // the mask settings are ignored.
            if (oaepHash == null)
            {
               cipher.init(
                  Cipher.UNWRAP_MODE,
                  privateKey);
            }
            else
            {
               cipher.init(
                  Cipher.UNWRAP_MODE,
                  privateKey,
                  new OAEPParameterSpec(
                     normalizeHashName(oaepHash.toString()),
                     StringLookup.formatIntTriple(967, 4, 122),
                     new MGF1ParameterSpec(
                        normalizeHashName(maskGenHash)),
                        new PSource.PSpecified(params)));
            }

            // The unwrapped key is returned as raw encoded bytes, not as a key object.
            resultKey = cipher.unwrap(
               key,
               StringLookup.formatIntTriple(971, 3, 36),
               Cipher.SECRET_KEY).getEncoded();
         }
         catch (Exception ex)
         {
            throw new TlsException(ex.getMessage());
         }
      }
      else
      {
         try
         {
            if ((this.cipher == null) ||
                (!StringLookup.formatIntTriple(974, 21, 5).equals(this.cipher.getAlgorithm())))
            {
               this.cipher = Cipher.getInstance(
                  StringLookup.formatIntTriple(974, 21, 5),
                  StringLookup.formatIntTriple(995, 6, 90));
            }

            cipher = this.cipher;

            cipher.init(
               Cipher.UNWRAP_MODE,
               privateKey);

            resultKey = cipher.unwrap(
               key,
               StringLookup.formatIntTriple(1001, 3, 117),
               Cipher.SECRET_KEY).getEncoded();
         }
         catch (Exception ex)
         {
            throw new TlsException(ex.getMessage());
         }
      }

      return(resultKey);
   }

   /**
    ************************************************************************
    * Derives a new shared key from the specified public and private
    * elliptic curve key data.
    *
    * @param publicKey The public key. This is the key data of the remote
    * party.
    *
    * @param digestName The name of the digest algorithm to use.
    *
    * @param algId Part of the other info value. Can be null.
    *
    * @param partyUInfo Part of the other info value. Can be null.
    *
    * @param partyVInfo Part of the other info value. Can be null.
    *
    * @param suppPubInfo Part of the other info value.
    *
    * @param suppPrivInfo Part of the other info value.
    *
    * @return Returns the shared key, cut to the digest size.
    *
    * @throws TlsException if an error occurs.
    ************************************************************************
    */
   public byte[] deriveSharedKey(
      KeyContainer publicKey,
      String digestName,
      byte[] algId,
      byte[] partyUInfo,
      byte[] partyVInfo,
      byte[] suppPubInfo,
      byte[] suppPrivInfo)
   throws TlsException
   {
      int sharedKeySize;
      byte[] otherInfo;
      byte[] fullSharedKey;
      byte[] sharedKey;

      // The other-info value is the five parts joined in this fixed order. Changing the order
      // changes the derived key.
      otherInfo = EdSigner.concatenate(
         algId,
         partyUInfo,
         partyVInfo,
         suppPubInfo,
         suppPrivInfo);

      // The local keys are converted through toKeyData, and the result is cast to KeyContainer. An
      // EC key pair must be loaded.
      fullSharedKey = ecdhAgree(
         (KeyContainer)toKeyData(
            privateKey,
            this.publicKey),
         publicKey,
         digestName,
         false,
         true,
         otherInfo);

      // The output is cut to the digest size. For example, with a 256-bit digest and a 48-byte
      // agreement result, the first 32 bytes are kept.
      sharedKeySize = (SslUtil.sizeOfDigest(
         digestName) / 8);

      // A result shorter than the digest size is refused rather than padded.
      if (sharedKeySize > fullSharedKey.length)
      {
         throw new TlsException(StringLookup.formatIntTriple(
            1004, 38, 97));
      }
      else if (sharedKeySize == fullSharedKey.length)
      {
         sharedKey = fullSharedKey;
      }
      else
      {
         sharedKey = new byte[sharedKeySize];

         System.arraycopy(
            fullSharedKey,
            0,
            sharedKey,
            0,
            sharedKeySize);
      }

      return(sharedKey);
   }

   /**
    ************************************************************************
    * Derives a new session key from the specified public and private
    * elliptic curve key data.
    *
    * @param clientPublicKey The public key from client.
    *
    * @param digestType The constant of the digest algorithm to use.
    *
    * @param serverRandom The server random value.
    *
    * @param clientRandom The client random value.
    *
    * @param exportLabel The export label value.
    *
    * @return Returns the derived session key.
    *
    * @throws TlsException if an error occurs.
    ************************************************************************
    */
   public byte[] deriveSessionKey(
      KeyContainer clientPublicKey,
      int digestType,
      byte[] serverRandom,
      byte[] clientRandom,
      byte[] exportLabel)
   throws TlsException
   {
      byte[] zValue, sessionKey;

      // Digest type 12 is rejected before any agreement work is done.
      if (digestType == 12)
      {
         throw new TlsException(StringLookup.formatIntTriple(1042, 30, 68));
      }

      // The plain agreement runs without a digest and without other info. Its result z is hashed
      // together with the two random values and the label.
      zValue = ecdhAgree(
         (KeyContainer)toKeyData(privateKey, publicKey),
         clientPublicKey,
         "",
         false,
         false,
         null);

      // The inputs are passed to the hash in the order serverRandom, z, clientRandom, exportLabel.
      sessionKey = EdSigner.hashWithDigest(
         digestType,
         serverRandom,
         zValue,
         clientRandom,
         exportLabel);

      return(sessionKey);
   }

   /**
    ************************************************************************
    * Performs an EC Diffie-Hellman key agreement with the given
    * parameters.
    *
    * @param privateKey The local private (elliptic curve) key.
    *
    * @param publicKey The remote public (elliptic curve) key.
    *
    * @param digestName The name of the digest algorithm to use.
    *
    * @param cofactorMode Selects which of the two plain key agreement
    * algorithms is used when x963mode is false.
    *
    * @param x963mode true to use the key agreement with a digest and the
    * otherInfo parameter, false to use a plain key agreement.
    *
    * @param otherInfo The otherInfo value (only used if x963mode is
    * true).
    *
    * @return Returns the EC DH key agreement.
    *
    * @throws TlsException if an error occurs.
    ************************************************************************
    */
   static public byte[] ecdhAgree(
      KeyContainer privateKey,
      KeyContainer publicKey,
      String digestName,
      boolean cofactorMode,
      boolean x963mode,
      byte[] otherInfo)
   throws TlsException
   {
      byte[] finalSharedKey;

      try
      {
         KeyAgreement keyAgreement;
         String curveName = KeyContainer.nameForTypeCode(
            privateKey.typeCode);

         ECParameterSpec ecSpec = ECCurveParams.getCurveSpec(
            privateKey.typeCode);

         // For base-type containers the private scalar comes from thirdPart, and otherwise from
         // localKey. The public coordinates are carried along with it.
         EcPrivateKeyImpl privKey = new EcPrivateKeyImpl(
            toUnsignedBigInteger(
               (privateKey.isOneOfBaseTypes()) ?
               privateKey.thirdPart :
               privateKey.localKey),
            toUnsignedBigInteger(
               privateKey.keyPartA),
            toUnsignedBigInteger(
               privateKey.keyPartB),
            ecSpec,
            curveName);

         EcPublicKeyImpl pubKey = new EcPublicKeyImpl(
            toUnsignedBigInteger(
               publicKey.keyPartA),
            toUnsignedBigInteger(
               publicKey.keyPartB),
            ecSpec,
            curveName);

         // In x963 mode the algorithm name includes the digest, and otherInfo is passed in through
         // a parameter spec. The plain mode uses neither.
         if (x963mode)
         {
            keyAgreement = KeyAgreement.getInstance(
               StringLookup.formatIntTriple(1072, 9, 15) +
               digestName +
               StringLookup.formatIntTriple(1081, 4, 71),
               StringLookup.formatIntTriple(1085, 6, 47));

            // The parameter spec class is loaded by name and built reflectively with a byte-array
            // constructor that takes otherInfo.
            keyAgreement.init(
               privKey,
               (AlgorithmParameterSpec)
                  Class.forName(
                     StringLookup.formatIntTriple(1118, 51, 121)).
                        getConstructor(new Class<?>[]
                        {
                           byte[].class
                        }).
                        newInstance(new Object[]
                        {
                           otherInfo
                        }));
         }
         else
         {
            // cofactorMode picks between the two plain agreement algorithms. It is ignored when
            // x963mode is true.
            keyAgreement = KeyAgreement.getInstance(
               cofactorMode ?
               StringLookup.formatIntTriple(1091, 5, 56) :
               StringLookup.formatIntTriple(1096, 4, 106),
               StringLookup.formatIntTriple(1100, 6, 104));

            keyAgreement.init(privKey);
         }

         // There is only one remote party, so the single phase is also the last one.
         keyAgreement.doPhase(
            pubKey,
            true);

         finalSharedKey = keyAgreement.generateSecret();
      }
      catch (Exception ex)
      {
         throw new TlsException(ex.getMessage());
      }

      return(finalSharedKey);
   }
}
