/*
 * Static helpers that route algorithm lookups, key generation and export, signing, verification,
 * RSA-style encryption, password-based key derivation, random filling and DER packing of
 * two-integer signatures through the shared CryptoProvider.instance. Many operations branch on
 * CryptoProvider.isAlternateProvider(). One branch hands work to RsaEcDsaKeyHolder and JCA classes
 * such as Signature and SecretKeyFactory; the other hands it to the in-package engines RsaEngine,
 * RsaKey and EdSigner. Key objects are dispatched by runtime type (KeyBundle, CrtKeyData,
 * KeyContainer). exportKey generates any missing parameters before copying them out, and the
 * padding helpers later resize the exported byte fields to fixed widths.
 */
package crypto;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Random;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SslUtil {
  /**
   * Mutable static shared by parseSpec and parseSpecWithSize; capture group 1 of its match is the
   * name handed to the provider, so changing the pattern changes both parsers.
   */
  public static RegexPattern parser = new RegexPattern(u22a.ߧ(0, 239, 30), 4);

  /**
   * A spec that does not match the pattern fails with a TlsException whose message embeds the
   * spec; otherwise only group 1 of the match reaches getSignature on the shared provider.
   */
  public static CipherBase parseSpec(String spec) throws TlsException {
    PatternScanner matcher = new PatternScanner(spec, parser.pattern.matcher(spec));
    if (!matcher.found) {
      throw new TlsException(u11d6.ᇖ(375, 19, 82, u11d6.ᇖ(354, 21, 91, new StringBuilder(), spec)));
    }
    return CryptoProvider.instance.getSignature(matcher.group(1));
  }

  /**
   * Goes to the provider's getKeyFactory, whereas lookupCipher goes to getKeyPairGenerator; both
   * return a StreamDigest, so callers must pick the one whose provider method they need.
   */
  public static StreamDigest lookupDigest(String spec) throws TlsException {
    return CryptoProvider.instance.getKeyFactory(spec);
  }

  /**
   * Maps an algorithm name case-insensitively to a bit count, testing names in order: 160, 256,
   * 224, 384, 512 or 128. Four of the sizes accept two spellings, and any unmatched name gives -1,
   * so callers must check for a negative result.
   */
  public static int sizeOfDigest(String algorithm) {
    if (IoHelper.equalsIgnoreCaseStr(algorithm, u22a.ߧ(295, 4, 70))) {
      return 160;
    } else if (algorithm.equalsIgnoreCase(u22a.ߧ(299, 6, 99)) || algorithm.equalsIgnoreCase(u22a.ߧ(305, 7, 105))) {
      return 256;
    } else if (algorithm.equalsIgnoreCase(u22a.ߧ(312, 6, 116)) || algorithm.equalsIgnoreCase(u22a.ߧ(318, 7, 7))) {
      return 224;
    } else if (algorithm.equalsIgnoreCase(u22a.ߧ(325, 6, 107)) || algorithm.equalsIgnoreCase(u22a.ߧ(331, 7, 93))) {
      return 384;
    } else if (algorithm.equalsIgnoreCase(u22a.ߧ(338, 6, 111)) || algorithm.equalsIgnoreCase(u22a.ߧ(344, 7, 1))) {
      return 512;
    } else if (algorithm.equalsIgnoreCase(u22a.ߧ(351, 3, 70))) {
      return 128;
    }
    return -1;
  }

  public static int getSpecValue(CipherBase spec) {
    return spec.keySize;
  }

  public static int getDigestBits(StreamDigest digest) {
    return digest.count;
  }

  /**
   * Reads blockSize, not keySize; getSpecValue is the accessor for keySize.
   */
  public static int getSpecKeyLength(CipherBase spec) throws TlsException {
    return spec.blockSize;
  }

  /**
   * A null algorithm selects a fixed default name. When CipherSettings.providerSet is true, a
   * fixed provider name is also requested. Any failure, such as an unknown algorithm or provider,
   * becomes an unchecked ValidationException that keeps only the message.
   */
  public static SecureRandom newSecureRandom(String algorithm) {
    try {
      SecureRandom result;
      if (CipherSettings.providerSet) {
        result = SecureRandom.getInstance(algorithm == null ? u22a.ߧ(446, 7, 29) : algorithm, u22a.ߧ(453, 6, 113));
      } else {
        result = SecureRandom.getInstance(algorithm == null ? u22a.ߧ(459, 8, 21) : algorithm);
      }
      return result;
    } catch (Exception e) {
      throw new ValidationException(e.getMessage());
    }
  }

  /**
   * Both branches pass the same bytes to setKey; the cast lets a setKey declared on CipherSpecBase
   * be chosen at compile time.
   */
  public static void setValueBytes(CipherBase spec, byte[] value) throws TlsException {
    if (spec instanceof CipherSpecBase) {
      ((CipherSpecBase) spec).setKey(value);
    } else {
      spec.setKey(value);
    }
  }

  public static byte[] getSpecBytes(CipherBase spec) throws TlsException {
    return spec.iv;
  }

  /**
   * Removes at most one leading zero byte, the sign byte BigInteger.toByteArray adds when the top
   * bit is set: {0x00,0x80} becomes {0x80}, and {0x00} becomes an empty array. An empty input
   * throws ArrayIndexOutOfBoundsException, and an input without a leading zero is returned as the
   * same array.
   */
  public static byte[] stripLeadingZero(byte[] value) {
    if (value[0] == 0) {
      byte[] tmp = new byte[value.length - 1];
      System.arraycopy(value, 1, tmp, 0, tmp.length);
      value = tmp;
    }
    return value;
  }

  public static void setRawBytes(CipherBase spec, byte[] buffer) throws TlsException {
    if (spec instanceof CipherSpecBase) {
      ((CipherSpecBase) spec).setIv(buffer);
    } else {
      spec.setIv(buffer);
    }
  }

  public static StreamDigest lookupCipher(String spec) throws TlsException {
    return CryptoProvider.instance.getKeyPairGenerator(spec);
  }

  public static byte[] getDigestBytes(StreamDigest digest) {
    return digest.buffer;
  }

  public static int getKeySize(Section section) throws TlsException {
    return section.length;
  }

  public static void setFieldOne(CipherBase spec, int x) {
    spec.version = x;
  }

  public static void setFieldTwo(CipherBase spec, int x) {
    spec.mode = x;
  }

  /**
   * Same match and error path as parseSpec, but the signature comes from a provider created for
   * keyLength instead of the shared instance.
   */
  public static CipherBase parseSpecWithSize(String spec, int keyLength) throws TlsException {
    PatternScanner matcher = new PatternScanner(spec, parser.pattern.matcher(spec));
    if (!matcher.found) {
      throw new TlsException(u11d6.ᇖ(415, 19, 65, u11d6.ᇖ(394, 21, 64, new StringBuilder(), spec)));
    }
    return CryptoProvider.createProvider(keyLength).getSignature(matcher.group(1));
  }

  /**
   * Dispatches on the key object's type. For RsaEngine, RsaKey and DomainParams, parameters that
   * are still null are generated and stored back into the object before being copied into a new
   * holder. Private material is included only when writePrivateKey is true, and any other type
   * throws TlsException.
   */
  public static Object exportKey(Section keyObj, boolean writePrivateKey) throws TlsException {
    Object value = null;
    if (keyObj instanceof RsaEcDsaKeyHolder) {
      value = ((RsaEcDsaKeyHolder) keyObj).exportKey(writePrivateKey);
    } else if (keyObj instanceof RsaEngine) {
      RsaEngine key = (RsaEngine) keyObj;
      if (key.modulus == null) {
        // The public exponent is parsed from a fixed decimal string before any primes are drawn.
        key.publicExponent = new BigInteger(u195c.ᇖ(1257, 5, 117));
        SecureRandom secureRandom = new SecureRandom();
        // Retries until the modulus has exactly key.length bits and the private exponent fills
        // key.length/8 bytes; each prime has key.length/2 bits and is drawn with certainty 100.
        while (true) {
          key.primeP = new BigInteger(key.length / 2, 100, secureRandom);
          key.primeQ = new BigInteger(key.length / 2, 100, secureRandom);

          // Keeping primeP as the larger prime makes crtCoefficient = q^-1 mod p match the CRT
          // convention with p first.
          if (key.primeP.compareTo(key.primeQ) < 0) {
            BigInteger hold = key.primeP;
            key.primeP = key.primeQ;
            key.primeQ = hold;
          }
          key.modulus = key.primeP.multiply(key.primeQ);
          // Two n/2-bit primes multiply to n-1 or n bits; for example, two 1024-bit primes give
          // 2047 or 2048 bits, and only the n-bit product is kept.
          if (key.modulus.bitLength() == key.length) {
            BigInteger p1 = key.primeP.subtract(BigInteger.ONE);
            BigInteger q1 = key.primeQ.subtract(BigInteger.ONE);
            BigInteger phi = p1.multiply(q1);
            // The private values are computed only when e is invertible modulo phi = (p-1)(q-1).
            if (key.publicExponent.gcd(phi).equals(BigInteger.ONE)) {
              key.privateExponent =
                  key.publicExponent.modInverse(phi);
              key.dP = key.publicExponent.modInverse(p1);
              key.dQ = key.publicExponent.modInverse(q1);
              key.crtCoefficient = key.primeQ.modInverse(key.primeP);
            }
            // For a 2048-bit key, d must be 2041 to 2048 bits long so that (bitLength + 7) / 8
            // equals 256.
            if ((key.privateExponent.bitLength() + 7) / 8 == key.length / 8) {
              break;
            }
          }
        }
      }
      KeyBundle xKey = new KeyBundle();
      // Field mapping: ivData holds the modulus (kept with any sign byte), keyData e, saltData p,
      // nonceData q, tagData dP, macData dQ, digestData the CRT coefficient; padRsaKeyFields
      // relies on this layout.
      xKey.ivData = key.modulus.toByteArray();
      xKey.keyData = toUnsignedBytes(key.publicExponent);
      xKey.saltData = toUnsignedBytes(key.primeP);
      xKey.nonceData = toUnsignedBytes(key.primeQ);
      xKey.tagData = toUnsignedBytes(key.dP);
      xKey.macData = toUnsignedBytes(key.dQ);
      xKey.digestData = toUnsignedBytes(key.crtCoefficient);
      if (writePrivateKey) {
        xKey.privateExponent = toUnsignedBytes(key.privateExponent);
      }
      value = xKey;
    } else if (keyObj instanceof RsaKey) {
      // Builds DSA-style domain values: order q of pinLength bits, element p of key.length bits
      // with p ≡ 1 mod q, base g of order q, private n3 in (0, q) and public n2 = g^n3 mod p.
      RsaKey key = (RsaKey) keyObj;
      if (key.base == null) {
        int pinLength = 0;
        Random random = new SecureRandom();
        int keyLength = key.length;
        // Lengths from 512 to 2047 in steps of 64 give a 160-bit order, and 2048 to 4096 give 256
        // bits. Any other length leaves pinLength at 0, and TWO.pow(-1) then throws
        // ArithmeticException.
        if (keyLength >= 512 && keyLength <= 4096 && keyLength % 64 == 0) {
          if (keyLength < 2048) {
            pinLength = 160;
          } else {
            pinLength = 256;
          }
        }
        // Both search ranges are [2^(L-1), 2^L - 1], so each result has exactly L bits.
        BigInteger p = RsaKey.TWO.pow(pinLength - 1);
        BigInteger q = RsaKey.TWO.pow(pinLength).subtract(BigInteger.ONE);
        BigInteger minP = RsaKey.TWO.pow(key.length - 1);
        BigInteger maxP = RsaKey.TWO.pow(key.length).subtract(BigInteger.ONE);
        while (true) {
          // Residue 0 modulo 1 puts no congruence restriction on q; findPrime turns it into "odd".
          key.order = findPrimeRandom(p, q, BigInteger.ZERO, BigInteger.ONE, random);
          key.element = findPrimeRandom(minP, maxP, BigInteger.ONE, key.order, random);
          // A null element means no prime ≡ 1 mod q was found in range, so the loop starts over
          // with a fresh q.
          if (key.element == null) {
            continue;
          }
          BigInteger hStart = RsaKey.TWO;
          BigInteger hLimit = key.element.subtract(BigInteger.ONE);
          BigInteger hDiff = key.element.subtract(BigInteger.ONE).divide(key.order);
          BigInteger x = hStart;
          // Tries h = 2, 3, … and keeps the first h^((p-1)/q) mod p above 1; such a value has
          // order q because q is prime and divides p-1.
          while (x.compareTo(hLimit) < 0) {
            key.base = x.modPow(hDiff, key.element);
            if (key.base.compareTo(BigInteger.ONE) > 0) {
              break;
            }
            x = x.add(BigInteger.ONE);
          }
          // Redrawn until 0 < n3 < q, giving a uniform private value in that interval.
          key.n3 = new BigInteger(pinLength, random);
          // Generate x
          while (key.n3.compareTo(BigInteger.ZERO) <= 0 || key.n3.compareTo(key.order) >= 0) {
            key.n3 = new BigInteger(pinLength, random);
          }
          key.n2 = key.base.modPow(key.n3, key.element);
          break;
        }
      }
      CrtKeyData sKey = new CrtKeyData();
      sKey.p = toUnsignedBytes(key.element);
      sKey.q = toUnsignedBytes(key.order);
      sKey.g = toUnsignedBytes(key.base);
      // n2 can be null only when base and element were supplied without it; the public field y is
      // then left unset.
      if (key.n2 != null) {
        sKey.y = toUnsignedBytes(key.n2);
      }
      if (writePrivateKey) {
        sKey.x = toUnsignedBytes(key.n3);
      }
      value = sKey;
    } else if (keyObj instanceof DomainParams) {
      // The prime has length bits, and the generator candidate has length/2 random bits. A
      // candidate is accepted once both g^e mod p (e a random 2-bit number) and g^phi mod p (phi a
      // random probable prime of length-1 bits) have an intValue other than 1.
      DomainParams dtkey = (DomainParams) keyObj;
      if (dtkey.generatorBase == null) {
        Random random = new SecureRandom();
        int pinLength = dtkey.length - 1;
        BigInteger phi = new BigInteger(pinLength, 100, random);
        dtkey.prime = new BigInteger(dtkey.length, 100, random);
        while (true) {
          dtkey.generatorBase = new BigInteger(dtkey.length / 2, random);
          BigInteger testA1 = dtkey.generatorBase.modPow(new BigInteger(2, random), dtkey.prime);
          BigInteger testA2 = dtkey.generatorBase.modPow(phi, dtkey.prime);
          if (testA1.intValue() != 1 && testA2.intValue() != 1) {
            while (true) {
              // The private value is redrawn until it lies below prime - 1.
              dtkey.subgroupOrder = new BigInteger(dtkey.length, random);
              if (dtkey.subgroupOrder.compareTo(dtkey.prime.subtract(BigInteger.ONE)) < 0) {
                break;
              }
            }
            dtkey.cofactorValue = dtkey.generatorBase.modPow(dtkey.subgroupOrder, dtkey.prime);
            break;
          }
        }
      }
      // The private value subgroupOrder is exported as x, and the public g^x mod p held in
      // cofactorValue as y.
      DomainKey dKey = new DomainKey();
      dKey.p = toUnsignedBytes(dtkey.prime);
      dKey.g = toUnsignedBytes(dtkey.generatorBase);
      dKey.y = toUnsignedBytes(dtkey.cofactorValue);
      if (writePrivateKey) {
        dKey.x = toUnsignedBytes(dtkey.subgroupOrder);
      }
      value = dKey;
    } else if (keyObj instanceof EdSigner) {
      EdSigner ecKey = (EdSigner) keyObj;
      value = ecKey.exportKey(writePrivateKey);
    } else {
      throw new TlsException(u22a.ߧ(267, 28, 95));
    }
    return value;
  }

  /**
   * Allocates exactly length bytes and fills all of them through fillRandomRange.
   */
  public static byte[] fillRandom(int length) {
    byte[] buffer = new byte[length];
    fillRandomRange(buffer, 0, length);
    return buffer;
  }

  // The name some callers use for fillRandom(int).
  public static byte[] randomBytes(int length) {
    return fillRandom(length);
  }

  public static void fillRandom(byte[] buffer) {
    fillRandomRange(buffer, 0, buffer.length);
  }

  /**
   * Only a KeyBundle is accepted. The error message uses one type label for CrtKeyData and a
   * default label for everything else. Under the alternate provider, the returned spec is used as
   * an RsaEcDsaKeyHolder with wrapKey; otherwise it is used as an RsaEngine with encodeBlock, with
   * oaep passed through unchanged.
   */
  public static byte[] encrypt(Object keyObj, byte[] input, boolean oaep) throws TlsException {
    byte[] result;
    String def = u22a.ߧ(589, 7, 62);
    if (!(keyObj instanceof KeyBundle)) {
      String keyType = keyObj instanceof CrtKeyData ? u22a.ߧ(599, 3, 112) : def;
      throw new TlsException(u11d6.ᇖ(613, 51, 15, u11d6.ᇖ(602, 11, 31, new StringBuilder(), keyType)));
    }
    Section csObj = getCipherSpec(u22a.ߧ(596, 3, 89));
    if (CryptoProvider.isAlternateProvider()) {
      RsaEcDsaKeyHolder spec = (RsaEcDsaKeyHolder) csObj;
      spec.importKey(keyObj);
      result = spec.wrapKey(input, oaep, null, null, null);
    } else {
      RsaEngine spec = (RsaEngine) csObj;
      spec.initKeyParams((KeyBundle) keyObj);
      result = spec.encodeBlock(input, oaep, null, null, null);
    }
    return result;
  }

  /**
   * Under the alternate provider, the password bytes must pass IoHelper.isPlainText and lose
   * trailing NULs before going to the JCA pbkdf2, which also requires at least 14 characters.
   * Otherwise the raw bytes go to the in-package kdf.
   */
  public static byte[] deriveKeyFromPassword(int iterations, String algorithm, byte[] password, byte[] salt, int keyLength) throws TlsException {
    byte[] result;
    if (CryptoProvider.isAlternateProvider()) {
      if (!IoHelper.isPlainText(password)) {
        throw new TlsException(u22a.ߧ(739, 39, 79));
      }
      char[] passwordChr = IoHelper.stripTrailingNul(password).toCharArray();
      result = pbkdf2(iterations, algorithm, passwordChr, salt, keyLength);
    } else {
      result = kdf(iterations, algorithm, password, salt, keyLength);
    }
    return result;
  }

  public static DataHolder getHashFunction(String algorithm) throws TlsException {
    return CryptoProvider.instance.getAlgorithmParameters(algorithm);
  }

  public static void updateHash(DataHolder obj, byte[] toBeHashed) throws TlsException {
    obj.setData(toBeHashed);
  }

  /**
   * The generator is looked up on every call, so CipherSettings.level is read afresh each time.
   */
  public static void fillRandomRange(byte[] buffer, int offset, int length) {
    BlockProcessor engine = null;
    try {
      engine = getRandom();
    } catch (TlsException ignored) {
    }
    copyRandom(engine, buffer, offset, length);
  }

  public static StreamDigest getDigestWithSize(String spec, int keySize) throws TlsException {
    return CryptoProvider.createProvider(keySize).getKeyPairGenerator(spec);
  }

  /**
   * Hashes the whole message with the object from lookupCipher.
   */
  public static byte[] hashWith(String algorithm, byte[] message) throws TlsException {
    int count = message.length;
    StreamDigest digest = lookupCipher(algorithm);
    return digest.digest(message, 0, count);
  }

  /**
   * Copies at most the room left after offset: with a 10-byte buffer, offset 4 and length 10,
   * count is 6. An offset beyond the buffer makes count negative and the allocation throws
   * NegativeArraySizeException.
   */
  public static void copyRandom(BlockProcessor engine, byte[] buffer, int offset, int length) {
    int count = Math.min(length, buffer.length - offset);
    byte[] destiny = new byte[count];
    engine.process(destiny);
    System.arraycopy(destiny, 0, buffer, offset, count);
  }

  /**
   * Signs the message. Under the alternate provider, the spec name depends on the key type
   * (CrtKeyData, KeyContainer or default) and the whole message is fed to the JCA-style signer.
   * Otherwise, a special-type KeyContainer with an empty algorithm goes straight to EdSigner, and
   * every other key has its message hashed here before encryptWithFlag.
   */
  public static byte[] encryptWithAlgorithm(Object keyObj, byte[] toBeSigned, String algorithm) throws TlsException {
    byte[] result;
    if (CryptoProvider.isAlternateProvider()) {
      String def = u22a.ߧ(467, 3, 77);
      if (keyObj instanceof CrtKeyData) {
        def = u22a.ߧ(470, 3, 64);
      } else if (keyObj instanceof KeyContainer) {
        def = u22a.ߧ(473, 5, 107);
      }
      RsaEcDsaKeyHolder spec = (RsaEcDsaKeyHolder) getCipherSpec(def);
      spec.importKey(keyObj);
      try {
        spec.initSignature(algorithm, true, false, -1);
        spec.updateSignature(toBeSigned, 0, toBeSigned.length);
        result = spec.signData();
      } catch (TlsException e) {
        throw new TlsException(e.getMessage());
      }
    } else {
      if (keyObj instanceof KeyContainer && ((KeyContainer) keyObj).isSpecialType() && IoHelper.isEmpty(algorithm)) {
        EdSigner spec = (EdSigner) getCipherSpec(u22a.ߧ(478, 5, 43));
        // closed is cleared before the key is loaded so the spec accepts the sign call.
        spec.closed = false;
        spec.setKey((KeyContainer) keyObj);
        // spec.key.isSpecialType() after setKey decides between signing the raw message and
        // signing a RandomSource digest of it.
        return spec.key.isSpecialType() ? spec.signRaw(toBeSigned) : spec.sign(new RandomSource().digest(toBeSigned));
      } else {
        result = encryptWithFlag(keyObj, lookupCipher(algorithm).digest(toBeSigned), algorithm, false);
      }
    }
    return result;
  }

  /**
   * Uses digestAlg both as the digest name and as the PSS-style algorithm, with salt length -1,
   * DER output off and PKCS padding on.
   */
  public static byte[] encryptWithFlag(Object keyObj, byte[] digest, String digestAlg, boolean realSign) throws TlsException {
    return sign(keyObj, digest, digestAlg, realSign, digestAlg, -1, false, true);
  }

  /**
   * Signs an already computed digest, dispatching first on provider and then on key type. The
   * in-package branches are KeyBundle to RsaEngine, CrtKeyData to RsaKey with a DSA-style
   * signature, and KeyContainer to EdSigner. derFormat selects DER output for the last two.
   */
  public static byte[] sign(Object keyObj, byte[] digest, String digestAlg, boolean rawSig, String pssAlg, int saltLength, boolean derFormat, boolean pkcsPadding) throws TlsException {
    byte[] value;
    if (CryptoProvider.isAlternateProvider()) {
      String def = u22a.ߧ(483, 3, 68);
      if (keyObj instanceof CrtKeyData) {
        def = u22a.ߧ(486, 3, 43);
      } else if (keyObj instanceof KeyContainer) {
        def = u22a.ߧ(489, 5, 70);
      }
      RsaEcDsaKeyHolder spec = (RsaEcDsaKeyHolder) getCipherSpec(def);
      spec.importKey(keyObj);
      try {
        // The JCA Signature is created on first use from a fixed prefix plus spec.algorithm and a
        // fixed provider, then reused; initSign runs on every call.
        if (spec.signature == null) {
          spec.signature = Signature.getInstance(ua2e.ᯗ(500, 8, 113) + spec.algorithm, ua2e.ᯗ(508, 6, 55));
        }
        spec.signature.initSign(spec.privateKey);
        // For one algorithm, an encoding prefix for digestAlg is fed before the digest, and raw
        // signing is refused.
        if (spec.algorithm.equals(ua2e.ᯗ(514, 3, 60))) {
          if (rawSig) {
            throw new TlsException(ua2e.ᯗ(517, 41, 77));
          }
          spec.signature.update(spec.getHashPrefix(digestAlg));
        }
        spec.signature.update(digest);
        value = spec.signature.sign();
        // For another algorithm with signatureFormat 0, the result is cut to the bit size given by
        // curveId.
        if (spec.algorithm.equals(ua2e.ᯗ(558, 5, 59))) {
          if (spec.signatureFormat == 0) {
            value = EdSigner.truncateToBits(value, spec.curveId);
          }
        }
      } catch (Exception e) {
        throw new TlsException(e.getMessage());
      }
    } else if (keyObj instanceof KeyBundle) {
      RsaEngine spec = (RsaEngine) getCipherSpec(u22a.ߧ(494, 3, 102));
      spec.initKeyParams((KeyBundle) keyObj);
      // pkcsPadding chooses whether the digest name or empty bytes go to the encoder; rawSig
      // chooses oaepEncode over padSignature.
      if (pkcsPadding) {
        value = rawSig ? spec.oaepEncode(digest, digestAlg, pssAlg, saltLength) :
            spec.padSignature(digest, RsaEngine.getDigestInfo(digestAlg));
      } else {
        value = rawSig ? spec.oaepEncode(digest, RsaEngine.EMPTY_BYTES, pssAlg, saltLength) :
            spec.padSignature(digest, RsaEngine.EMPTY_BYTES);
      }
    } else if (keyObj instanceof CrtKeyData) {
      RsaKey spec = (RsaKey) getCipherSpec(u22a.ߧ(497, 3, 73));
      spec.setKeyParams((CrtKeyData) keyObj);

      // derFormat forces mode 1. Otherwise mode keeps whatever setKeyParams or earlier use left; 0
      // concatenates r and s, and any other value fails after signing.
      if (derFormat) {
        spec.mode = 1;
      }

      // The mode check and the loop below need a digest, so null is refused first as a
      // CodecArgumentException.
      if (digest == null) {
        throw new CodecArgumentException(u22a.ʧ(125, 7, 125));
      }
      // digestAlg must equal one of eleven fixed names exactly (case-sensitive); null is rejected
      // too.
      if (digestAlg == null || (!digestAlg.equals(u22a.ʧ(132, 4, 14)) && !digestAlg.equals(u22a.ʧ(136, 13, 88)) &&
          !digestAlg.equals(u22a.ʧ(149, 6, 33)) && !digestAlg.equals(u22a.ʧ(155, 22, 106)) &&
          !digestAlg.equals(u22a.ʧ(177, 6, 82)) && !digestAlg.equals(u22a.ʧ(183, 22, 65)) &&
          !digestAlg.equals(u22a.ʧ(205, 6, 41)) && !digestAlg.equals(u22a.ʧ(211, 22, 27)) &&
          !digestAlg.equals(u22a.ʧ(233, 6, 35)) && !digestAlg.equals(u22a.ʧ(239, 22, 108)) &&
          !digestAlg.equals(u22a.ʧ(261, 9, 120)))) {
        throw new TlsException(u22a.ʧ(270, 74, 91));
      }
      if (spec.base == null) {
        throw new TlsException(u22a.ʧ(7, 23, 62));
      }
      if (spec.n3 == null) {
        throw new TlsException(u22a.ʧ(30, 34, 119));
      }
      // Draws a nonce k of order.bitLength()/8 bytes, for example 20 bytes for a 160-bit q. A
      // nonce that is 0 or not below q is redrawn.
      while (true) {
        int keyLength = spec.order.bitLength() / 8;
        byte[] kBytes = fillRandom(keyLength);
        BigInteger kInt = new BigInteger(1, kBytes);
        if (kInt.equals(BigInteger.ZERO) || kInt.compareTo(spec.order) >= 0) {
          continue;
        }
        BigInteger zInt = digestToInteger(digest, spec.order);
        // r = (g^k mod p) mod q and s = k^-1 * (z + x*r) mod q, where z is the leftmost bits of the
        // digest, up to the bit length of q, read as an unsigned integer.
        BigInteger r = spec.base.modPow(kInt, spec.element).mod(spec.order);
        BigInteger s = (kInt.modInverse(spec.order)).multiply(zInt.add(spec.n3.multiply(r))).mod(spec.order);
        byte[] rBytes = toUnsignedBytes(r);
        byte[] sBytes = toUnsignedBytes(s);
        // Restarts with a fresh k unless r and s each strip to exactly keyLength bytes, so the
        // mode 0 output is always 2*keyLength bytes (40 for a 160-bit q).
        if (rBytes.length != keyLength || sBytes.length != keyLength) {
          continue;
        }
        int code = spec.mode;
        if (code == 0) {
          value = new byte[rBytes.length + sBytes.length];
          System.arraycopy(rBytes, 0, value, 0, rBytes.length);
          System.arraycopy(sBytes, 0, value, rBytes.length, sBytes.length);
        } else if (code == 1) {
          value = encodeDerSequence(rBytes, sBytes);
        } else {
          throw new TlsException(u22a.ʧ(64, 24, 21));
        }
        break;
      }
    } else if (keyObj instanceof KeyContainer) {
      KeyContainer ecKey = (KeyContainer) keyObj;
      EdSigner spec;
      // The spec name depends on whether the container is the special type; derFormat switches the
      // signer to variant 1.
      if (ecKey.isSpecialType()) {
        spec = (EdSigner) getCipherSpec(u22a.ߧ(500, 5, 68));
      } else {
        spec = (EdSigner) getCipherSpec(u22a.ߧ(505, 5, 51));
      }
      spec.setKey(ecKey);
      if (derFormat) {
        spec.variant = 1;
      }
      value = spec.sign(digest);
    } else {
      // The message appends keyObj.toString(), so this path expects a non-null key.
      throw new TlsException(u11d6.ᇖ(522, 29, 23,
          new StringBuilder().append(u22a.ߧ(510, 12, 101)).append(keyObj.toString())));
    }
    return value;
  }

  /**
   * Same as verifyWithFlag with realSignature false.
   */
  public static boolean verify(Object keyObj, byte[] signature, byte[] message, String digestAlg) {
    return verifyWithFlag(keyObj, signature, message, digestAlg, false);
  }

  /**
   * Mirror of encryptWithAlgorithm for checking. A TlsException anywhere, including one converted
   * from any exception on the alternate path, yields false rather than propagating.
   */
  public static boolean verifyWithFlag(Object keyObj, byte[] signature, byte[] message, String digestAlg, boolean realSignature) {
    boolean value = false;
    try {
      if (CryptoProvider.isAlternateProvider()) {
        String def = u22a.ߧ(551, 3, 90);
        if (keyObj instanceof CrtKeyData) {
          def = u22a.ߧ(554, 3, 109);
        } else if (keyObj instanceof KeyContainer) {
          def = u22a.ߧ(557, 5, 16);
        }
        RsaEcDsaKeyHolder spec = (RsaEcDsaKeyHolder) getCipherSpec(def);
        spec.importKey(keyObj);
        try {
          spec.initSignature(digestAlg, false, realSignature, -1);
          spec.updateSignature(message, 0, message.length);
          // The leading zero byte is stripped from the signature for every algorithm except one,
          // which receives it unchanged.
          value = !spec.algorithm.equals(ua2e.ᯗ(495, 5, 44)) ? spec.verifySignature(stripLeadingZero(signature)) :
              spec.verifySignature(signature);
        } catch (Exception e) {
          throw new TlsException(e.getMessage());
        }
      } else {
        if (keyObj instanceof KeyContainer && ((KeyContainer) keyObj).isSpecialType() && IoHelper.isEmpty(digestAlg)) {
          EdSigner spec = (EdSigner) getCipherSpec(u22a.ߧ(562, 5, 124));
          spec.closed = false;
          spec.setKey((KeyContainer) keyObj);
          return spec.key.isSpecialType() ? spec.verifyRaw(message, signature)
              : spec.verify(new RandomSource().digest(message), signature);
        }
        // The message is hashed here, then checked by verifyFull with PKCS padding on and salt
        // length -1.
        value = verifyFull(keyObj, signature, lookupCipher(digestAlg).digest(message), digestAlg, realSignature,
            digestAlg, -1, true);
      }
    } catch (TlsException ignored) {
    }
    return value;
  }

  /**
   * Checks a signature over an already computed digest. The alternate-provider spec name keys on
   * KeyBundle here, where the signing side keys on CrtKeyData. On the other path, any key that is
   * neither KeyBundle nor KeyContainer reaches the CrtKeyData cast, whose ClassCastException is
   * not turned into false, unlike TlsException.
   */
  public static boolean verifyFull(Object keyObj, byte[] signature, byte[] digest, String digestAlg,
                                   boolean realSignature, String pssAlg, int saltLength, boolean pkcsPadding) {
    boolean value = false;
    try {
      if (CryptoProvider.isAlternateProvider()) {
        String def = u22a.ߧ(567, 3, 120);
        if (keyObj instanceof KeyBundle) {
          def = u22a.ߧ(570, 3, 109);
        } else if (keyObj instanceof KeyContainer) {
          def = u22a.ߧ(573, 5, 50);
        }
        RsaEcDsaKeyHolder spec = (RsaEcDsaKeyHolder) getCipherSpec(def);
        spec.importKey(keyObj);
        value = spec.verifyMessage(digest, digestAlg, signature, false);
      }
      else if (keyObj instanceof KeyBundle) {
        RsaEngine spec = (RsaEngine) getCipherSpec(u22a.ߧ(578, 3, 22));
        spec.initKeyParams((KeyBundle) keyObj);
        value = spec.verifyPadded(digest, digestAlg, signature, realSignature, pssAlg, saltLength, pkcsPadding);
      }
      else if (keyObj instanceof KeyContainer) {
        EdSigner spec = (EdSigner) getCipherSpec(u22a.ߧ(581, 5, 38));
        spec.setKey((KeyContainer) keyObj);
        value = spec.verify(digest, signature);
      }
      else {
        RsaKey spec = (RsaKey) getCipherSpec(u22a.ߧ(586, 3, 82));
        spec.setKeyParams((CrtKeyData) keyObj);
        value = spec.verifySignature(digest, digestAlg, signature);
      }
    } catch (TlsException ignored) {
    }
    return value;
  }

  /**
   * Mirror of encrypt, but the engine is chosen by the runtime type of the returned spec rather
   * than by isAlternateProvider.
   */
  public static byte[] decryptWithKey(Object keyObj, byte[] encrypted, boolean oaep) throws TlsException {
    byte[] result;
    String def = u22a.ߧ(664, 7, 83);
    if (!(keyObj instanceof KeyBundle)) {
      String keyType = keyObj instanceof CrtKeyData ? u22a.ߧ(674, 3, 119) : def;
      throw new TlsException(u11d6.ᇖ(688, 51, 106, u11d6.ᇖ(677, 11, 127, new StringBuilder(), keyType)));
    }
    Section csObj = getCipherSpec(u22a.ߧ(671, 3, 109));
    if (csObj instanceof RsaEcDsaKeyHolder) {
      RsaEcDsaKeyHolder spec = (RsaEcDsaKeyHolder) csObj;
      spec.importKey(keyObj);
      result = spec.unwrapKey(encrypted, oaep, null, null, null);
    } else {
      RsaEngine spec = (RsaEngine) csObj;
      spec.initKeyParams((KeyBundle) keyObj);
      result = spec.decodeBlock(encrypted, oaep, null, null, null);
    }
    return result;
  }

  /**
   * Both branches end in the JCA pbkdf2 and differ only in how the string becomes a char array.
   */
  public static byte[] pbkdf2FromString(int iterations, String algorithm, String localAuthKey, byte[] salt, int keyLength) throws TlsException {
    byte[] secretKey;
    if (CryptoProvider.isAlternateProvider()) {
      secretKey = pbkdf2(iterations, algorithm, localAuthKey.toCharArray(), salt, keyLength);
    } else {
      char[] passwordChr = IoHelper.stringToChars(localAuthKey);
      secretKey = pbkdf2(iterations, algorithm, passwordChr, salt, keyLength);
    }
    return secretKey;
  }

  /**
   * Passwords shorter than 14 characters are refused with a message that includes the length. The
   * factory name is a fixed prefix plus macAlgorithm with a fixed provider. keyLength is in bytes
   * and is turned into bits, so 32 requests 256 bits, and any JCA exception becomes a TlsException
   * keeping only the message.
   */
  public static byte[] pbkdf2(int iteartionCount, String macAlgorithm, char[] password, byte[] salt, int keyLength) throws TlsException {
    if (password.length < 14) {
      throw new TlsException(u11d6.ᇖ(895, 7, 30, new StringBuilder().append(u22a.ߧ(778, 117, 85)).append(password.length)));
    }
    try {
      SecretKeyFactory skf = SecretKeyFactory.getInstance(u22a.ߧ(902, 10, 25) + macAlgorithm, u22a.ߧ(912, 6, 108));
      PBEKeySpec spec = new PBEKeySpec(password, salt, iteartionCount, keyLength * 8);
      byte[] derived = skf.generateSecret(spec).getEncoded();
      return derived;
    } catch (Exception e) {
      throw new TlsException(e.getMessage());
    }
  }

  /**
   * In-package block-chaining derivation. Block i (counting from 1) starts from salt followed by i
   * as four big-endian bytes. Each round resets the hash object, loads userKey, finishes over the
   * previous output and XORs that output into the block, and the blocks are joined and cut to
   * keyLength bytes.
   */
  public static byte[] kdf(int iterationCount, String algorithm, byte[] userKey, byte[] salt, int keyLength) throws TlsException {
    PacketBuffer spec = new PacketBuffer();
    spec.label = algorithm;
    spec.length = keyLength * 8;
    spec.header = userKey;
    spec.offset = iterationCount;
    spec.trailer = salt;

    DataHolder md = getHashFunction(spec.label);
    byte[] k_0 = spec.header;
    byte[] salta = spec.trailer;
    int iter = spec.offset;
    // spec.length holds keyLength*8, so this is keyLength again in bytes.
    int digestLengthInBytes = spec.length / 8; // requested length
    int hashByteLength = getDigestBits(md) / 8;

    spec.data = new byte[digestLengthInBytes];
    // Caps the output at (2^32 - 1) hash blocks, computed in double so the product cannot overflow
    // int.
    if (digestLengthInBytes > (Math.pow(2d, 32d) - 1) * (double) hashByteLength) {
      throw new ValidationException(200, u12d9.ϣ(8, 20, 115));
    }
    if (k_0 == null) {
      k_0 = PacketBuffer.EMPTY;
    }
    if (salta == null) {
      salta = PacketBuffer.EMPTY;
    }
    // n is the ceiling of the output length over the hash length: 40 bytes with a 32-byte hash
    // gives r = 8 and n = 2, so temp holds 64 bytes and the first 40 are returned.
    int r = digestLengthInBytes % hashByteLength;
    int n = digestLengthInBytes / hashByteLength + (r > 0 ? 1 : 0);
    byte[] temp = new byte[n * hashByteLength];
    int ti_pos = 0;
    for (int i = 0; i < n; i++) {
      int i1 = i + 1;
      byte[] ti = new byte[4 + salta.length];
      System.arraycopy(salta, 0, ti, 0, salta.length);
      // big-endian block index
      ti[salta.length + 0] = (byte) ((i1 & 0xff000000) >> 24);
      ti[salta.length + 1] = (byte) ((i1 & 0xff0000) >> 16);
      ti[salta.length + 2] = (byte) ((i1 & 0xff00) >> 8);
      ti[salta.length + 3] = (byte) (i1 & 0xff);

      // After the first round, u_prev refers to md.buffer itself, which the next round then reads
      // as input.
      byte[] u_prev = ti;
      int digLenBytes = getDigestBits(md) / 8;
      // A fresh zeroed accumulator per block; with an iteration count of 0, the block stays all
      // zeros.
      byte[] u_cur = new byte[digLenBytes];
      for (int k = 0; k < iter; k++) {
        md.reset();
        md.setData(k_0);
        md.finish(u_prev, 0, u_prev.length);
        u_prev = md.buffer;
        for (int j = 0; j < digLenBytes; j++) {
          u_cur[j] ^= u_prev[j];
        }
      }
      System.arraycopy(u_cur, 0, temp, ti_pos, digLenBytes);
      ti_pos += hashByteLength;
    }
    System.arraycopy(temp, 0, spec.data, 0, digestLengthInBytes);
    return spec.data;
  }

  /**
   * A null private key is refused, and the two keys must share a typeCode. On the in-package path,
   * the private part is thirdPart for base types and peerKey otherwise.
   */
  public static byte[] agree(KeyContainer priv, KeyContainer pub) throws TlsException {
    if (priv == null) {
      throw new TlsException(u22a.ߧ(918, 42, 106));
    }
    if (priv.typeCode != pub.typeCode) {
      throw new TlsException(u22a.ߧ(960, 41, 4));
    }
    if (CryptoProvider.isAlternateProvider()) {
      return RsaEcDsaKeyHolder.ecdhAgree(priv, pub, null, false, false, null);
    } else {
      byte[] key1 = priv.isOneOfBaseTypes() ? priv.thirdPart : priv.peerKey;
      return EdSigner.deriveSignatureKey(key1, pub, false);
    }
  }

  /**
   * type becomes curveId or key.typeCode on the spec, and the export always includes private
   * material.
   */
  public static Object generateKey(int type) throws TlsException {
    Object value = null;
    Section csObj = getCipherSpec(u22a.ߧ(1001, 4, 110));
    if (CryptoProvider.isAlternateProvider()) {
      RsaEcDsaKeyHolder spec = (RsaEcDsaKeyHolder) csObj;
      spec.curveId = type;
      value = spec.exportKey(true);
    } else {
      EdSigner spec = (EdSigner) csObj;
      spec.closed = false;
      spec.key.typeCode = type;
      value = spec.exportKey(true);
    }
    return value;
  }

  /** A DSA digest as an unsigned integer, cut to its leftmost bits up to the bit length of q (FIPS 186). */
  public static BigInteger digestToInteger(byte[] digest, BigInteger order) {
    BigInteger z = new BigInteger(1, digest);
    int excessBits = digest.length * 8 - order.bitLength();
    return excessBits > 0 ? z.shiftRight(excessBits) : z;
  }

  /**
   * Zero becomes an empty array. A negative value keeps its leading 0xFF, because only a leading
   * zero is removed.
   */
  public static byte[] toUnsignedBytes(java.math.BigInteger content) {
    return stripLeadingZero(content.toByteArray());
  }

  // The name some callers use for padDsaKeyFields and padRsaKeyFields.
  public static void padAdjust(CrtKeyData key) {
    padDsaKeyFields(key);
  }

  public static void padAdjust(KeyBundle key) {
    padRsaKeyFields(key);
  }

  /**
   * Rounds p's bit length to a multiple of 64 after adding 8, so a p of 127, 128 or 129 bytes
   * gives 1024 bits and y, g and p all become 128 bytes. q and x become 20 bytes below 2048 bits.
   * From 2048 to 3071 bits they become 32 bytes if q is 31 to 33 bytes long, otherwise 28. From
   * 3072 bits up they become 32 bytes.
   */
  public static void padDsaKeyFields(CrtKeyData key) {
    int keyLength = key.p.length * 8;
    keyLength += 8;
    keyLength /= 64;
    keyLength *= 64;
    int byteLen = keyLength / 8;
    key.y = SslUtil.padLeft(byteLen, key.y);
    key.g = SslUtil.padLeft(byteLen, key.g);
    key.p = SslUtil.padLeft(byteLen, key.p);
    int order_len = 0;
    if (keyLength < 2048) {
      order_len = 160;
    } else if (keyLength < 3072) {
      if (key.q.length > 33 || key.q.length < 31) {
        order_len = 224;
      } else {
        order_len = 256;
      }
    } else {
      order_len = 256;
    }
    byteLen = order_len / 8;
    key.q = SslUtil.padLeft(byteLen, key.q);
    key.x = SslUtil.padLeft(byteLen, key.x);
    return;
  }

  /**
   * The modulus byte length is rounded to the nearest multiple of 8, with remainders 4 to 7
   * rounding up: 255 and 252 become 256, and 257 becomes 256. The modulus and d get that width,
   * and the five half-size fields get half of it, for example 128 bytes. A null modulus leaves
   * everything untouched.
   */
  public static void padRsaKeyFields(KeyBundle key) {
    if (key.ivData == null) {
      return;
    }
    int keyLength = key.ivData.length;
    keyLength = keyLength - (keyLength % 8) + (keyLength % 8 < 4 ? 0 : 8);
    keyLength *= 8;
    int byteLen = keyLength / 8;
    key.ivData = SslUtil.padLeft(byteLen, key.ivData);
    key.privateExponent = SslUtil.padLeft(byteLen, key.privateExponent);
    byteLen = keyLength / 16;
    key.saltData = SslUtil.padLeft(byteLen, key.saltData);
    key.nonceData = SslUtil.padLeft(byteLen, key.nonceData);
    key.macData = SslUtil.padLeft(byteLen, key.macData);
    key.digestData = SslUtil.padLeft(byteLen, key.digestData);
    key.tagData = SslUtil.padLeft(byteLen, key.tagData);
  }

  /**
   * Null stays null. Shorter content gets leading zeros ({1,2,3} to width 5 gives {0,0,1,2,3}),
   * and longer content loses leading bytes ({1,2,3} to width 2 gives {2,3}). Equal length returns
   * the same array.
   */
  public static byte[] padLeft(int byteLength, byte[] content) {
    byte[] out = null;
    if (content == null) {
      return null;
    }
    int diff = byteLength - content.length;
    if (diff != 0) {
      out = new byte[diff + content.length];
      if (diff > 0) {
        System.arraycopy(content, 0, out, diff, content.length);
      }
      else {
        System.arraycopy(content, -diff, out, 0, out.length);
      }
    }
    else {
      out = content;
    }
    return out;
  }

  /**
   * True when keySize lies in some [min, max] and sits on that range's step grid counted from min:
   * with 512..4096 step 64, 1024 matches and 1000 does not. A step of 0 throws ArithmeticException
   * for any size inside the range.
   */
  public static boolean matchesAnyRange(KeySizeRange[] ranges, int keySize) {
    boolean match = false;
    for (int i = 0; i < ranges.length; i++) {
      KeySizeRange r = ranges[i];
      if (keySize >= r.min && keySize <= r.max) {
        if ((keySize - r.min) % r.step == 0) {
          match = true;
          break;
        }
      }
    }
    return match;
  }

  /**
   * Always throws. The message reports the smallest min, the largest max and the first non-zero
   * step across the ranges; an empty array reports zeros.
   */
  public static void throwInvalidRange(KeySizeRange[] ranges) throws TlsException {
    int step = 0;
    int min = 0;
    int max = 0;
    for (int i = 0; i < ranges.length; i++) {
      KeySizeRange r = ranges[i];
      if (min == 0 || r.min < min) {
        min = r.min;
      }
      if (max == 0 || r.max > max) {
        max = r.max;
      }
      if (step == 0) {
        step = r.step;
      }
    }
    throw new TlsException(u22a.ߧ(1005, 40, 63) + step + u22a.ߧ(1045, 14, 113) +
        min + u22a.ߧ(1059, 5, 114) + max + ".");
  }

  /**
   * Searches for a prime in [p_min, p_max] congruent to p_r mod p_u. When p_r and p_u share a
   * factor, the gcd is returned if it lies in range, otherwise null. An odd p_u is first doubled
   * so that only odd candidates are scanned: residue 0 mod 1 becomes 1 mod 2, and 1 mod q becomes
   * 1 mod 2q.
   */
  public static BigInteger findPrime(BigInteger p_min, BigInteger p_max,
                              BigInteger p_r, BigInteger p_u) throws TlsException {

    BigInteger two = BigInteger.valueOf(2);
    BigInteger h = p_r.gcd(p_u);
    if (!h.equals(BigInteger.ONE)) {
      if (p_min.compareTo(h) <= 0 && h.compareTo(p_max) <= 0) {
        return h;
      }
      return null;
    }
    if (p_u.testBit(0)) {
      return findPrime(p_min, p_max,
          BigInteger.ONE.subtract(p_r).multiply(p_u).mod(two).add(p_r), p_u.multiply(two));
    }
    else {
      // smallest value >= p_min congruent to p_r modulo p_u
      BigInteger A;
      A = p_r.subtract(p_min);
      A = A.mod(p_u);
      A = p_min.add(A);
      if (A.compareTo(p_max) == 1) {
        return null;
      }
      boolean isPrime = false;
      // PrimeSieve yields candidates from A up to p_max stepping by p_u; each is checked with
      // isProbablePrime(20), and the first to pass is returned.
      PrimeSieve sv = new PrimeSieve(A, p_max, p_u);
      BigInteger v = null;
      if ((v = sv.nextCandidate()) != null) {

        while (v != null) {
          isPrime = v.isProbablePrime(20);
          if (isPrime) {
            return v;
          }
          v = sv.nextCandidate();
        }
      }
    }
    return null;
  }

  /**
   * Each round picks a random start in [p_min, p_max] and searches a window of p_u *
   * bitLength(p_max) above it, clamped to p_max. For example, a 160-bit q search with p_u = 1
   * scans 160 values, that is 80 odd ones. Only the 16th round scans from p_min instead; a null
   * from that scan is returned, and exportKey's RsaKey loop treats null as a retry.
   */
  public static BigInteger findPrimeRandom(BigInteger p_min, BigInteger p_max,
                                    BigInteger p_r, BigInteger p_u, Random p_rnd) throws TlsException {

    BigInteger h;
    int count = 0;
    while (true) {
      count++;
      // on the 16th round, search the whole range sequentially instead
      if (count == 16) {
        h = findPrime(p_min, p_max, p_r, p_u);
        if (h == null) {
          return null;
        }
        else {
          if (findPrime(h, p_max, p_r, p_u) == null) {
            return h;
          }
        }
      }

      BigInteger max_min_diff = p_max.subtract(p_min);
      BigInteger two_max_min_diff = null;
      // Rejection sampling: draws bitLength random bits and redraws while the value exceeds the
      // range width, giving a uniform offset in [0, max - min].
      do {
        two_max_min_diff = new BigInteger(max_min_diff.bitLength(), p_rnd);
      }
      while (two_max_min_diff.compareTo(max_min_diff) > 0);
      two_max_min_diff = two_max_min_diff.add(p_min);

      h = two_max_min_diff.add(p_u.multiply( BigInteger.valueOf(p_max.bitLength()) ));
      if (h.compareTo(p_max) > 0) {
        h = p_max;
      }
      h = findPrime(two_max_min_diff, h, p_r, p_u);
      if (h != null) {
        return h;
      }
    }
  }

  /**
   * Reads SEQUENCE { INTEGER, INTEGER } into sig.first and sig.second and returns false on any
   * layout it cannot follow. The sequence length may use the short form or up to four long-form
   * bytes and must fit the array. Each integer length is taken as one byte, and bytes after the
   * second integer are ignored.
   */
  public static boolean parseDerSequence(byte[] der, BytePair sig) {

    int len = (der == null ? 0 : der.length);
    if (len < 6) {
      return false;
    }

    // sequence tag
    if (der[0] != 0x30) {
      return false;
    }

    int x = der[1] & 0xFF;
    int i;
    if ((x & 0x80) > 0) {
      int t = x & ~0x80;
      if (t > 4) {
        return false;
      }

      x = 0;
      i = 2;
      for (int k = 0; k < t; k++, i++) {
        if (i >= len) {
          return false;
        }
        x = (x << 8) | (der[i] & 0xFF);
      }
    }
    else {
      i = 2;
    }
    if (x + i > len) {
      return false;
    }

    // integer tag
    if (der[i++] != 0x02) {
      return false;
    }
    int b = der[i++] & 0xFF;
    if (i + b > len) {
      return false;
    }
    sig.first = new byte[b];
    System.arraycopy(der, i, sig.first, 0, b);
    i += b;

    if (i >= len) {
      return false;
    }
    // integer tag
    if (der[i++] != 0x02) {
      return false;
    }
    b = der[i++] & 0xFF;
    if (i + b > len) {
      return false;
    }
    sig.second = new byte[b];
    System.arraycopy(der, i, sig.second, 0, b);
    return true;
  }

  /**
   * Makes a big-endian magnitude a minimal positive DER integer. A leading zero is added when the
   * top bit is set and the array has more than one byte, so {0x80,0x01} becomes {0x00,0x80,0x01}.
   * One redundant leading zero is dropped when the array has more than two bytes, so
   * {0x00,0x12,0x34} becomes {0x12,0x34}.
   */
  public static byte[] trimDerInteger(byte[] posit) {
    int len = posit.length;
    boolean pad = len > 1 && (posit[0] & 0xFF) >= 0x80;
    if (pad) {
      byte[] bres = new byte[len + 1];
      System.arraycopy(posit, 0, bres, 1, len);
      return bres;
    }

    pad = len > 2 && posit[0] == 0 && (posit[1] & 0xFF) < 0x80;
    if (pad) {
      byte[] bres = new byte[len - 1];
      System.arraycopy(posit, 1, bres, 0, len - 1);
      return bres;
    }

    return posit;
  }

  /**
   * Writes the first argument as the first INTEGER, whatever the parameter names; sign passes r
   * first. Two 20-byte values without padding give content length 44 and 46 bytes in all: 30 2C 02
   * 14 … 02 14 …. Content of 128 bytes or more uses the 0x81 long form, and integer lengths are
   * written as single bytes.
   */
  public static byte[] encodeDerSequence(byte[] s, byte[] r) {

    int i = 0;

    byte[] bres = null;
    s = trimDerInteger(s);
    r = trimDerInteger(r);

    int reslen = s.length + r.length + 4; // 2 - tags, 2 - length bytes
    if ((reslen & 0x80) > 0) {
      bres = new byte[reslen + 3];
      bres[i++] = 0x30; // sequence
      bres[i++] = (byte) 0x81;
    }
    else {
      bres = new byte[reslen + 2];
      bres[i++] = 0x30; // sequence
    }
    bres[i++] = (byte) (reslen & 0xFF);

    bres[i++] = 0x02; // integer
    bres[i++] = (byte) (s.length & 0xFF);
    System.arraycopy(s, 0, bres, i, s.length);
    i += s.length;

    bres[i++] = 0x02; // integer
    bres[i++] = (byte) (r.length & 0xFF);
    System.arraycopy(r, 0, bres, i, r.length);
    return bres;
  }

  /**
   * Despite the getDigest call, the returned Section is cast by callers to RsaEcDsaKeyHolder,
   * RsaEngine, RsaKey or EdSigner depending on provider and key type.
   */
  public static Section getCipherSpec(String spec) throws TlsException {
    return CryptoProvider.instance.getDigest(spec);
  }

  /**
   * CipherSettings.level 2 selects one generator name and every other level the second one.
   */
  public static BlockProcessor getRandom() throws TlsException {
    String randAlg;
    if (CipherSettings.level == 2) {
      randAlg = u22a.ߧ(434, 9, 2);
    } else {
      randAlg = u22a.ߧ(443, 3, 108);
    }
    return CryptoProvider.instance.getStreamCipher(randAlg);
  }
}
