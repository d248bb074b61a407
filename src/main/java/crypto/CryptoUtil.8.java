package crypto;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Vector;

public class CryptoUtil {

 public static final int[] BIT_MASKS = {128, 64, 32, 16, 8, 4, 2, 1};
 public static final String LONG_LABEL = StringLookup.formatTriple(137, 17, 23);
 public static final String SHORT_LABEL = StringLookup.formatTriple(171, 5, 22);

 /**
  * Builds either a private key structure (version, algorithm, octet string) or a public key
  * structure (algorithm, bit string) around the same inner sequence, chosen by whether private
  * material is present.
  */
 public static String encodeKeyBlob(KeyBundle key) {
  BerNode outer = new BerNode();
  outer.asSequence();
  // Private material is a private exponent or both primes; either one makes the output a private
  // key.
  boolean saltMode = false;
  if (key.privateExponent != null && key.privateExponent.length > 0) {
   saltMode = true;
  } else if (key.primeP != null && key.primeP.length > 0 && key.primeQ != null && key.primeQ.length > 0) {
   saltMode = true;
  }

  BerNode wrapper = new BerNode();
  wrapper.asSequence();
  // The version 0 goes at the head of the inner sequence only for private keys; public keys hold
  // only modulus and exponent.
  if (key.privateExponent != null && key.privateExponent.length > 0) {
   wrapper.writeInt(0);
  } else if (key.primeP != null && key.primeP.length > 0 && key.primeQ != null && key.primeQ.length > 0) {
   wrapper.writeInt(0);
  }

  // Fields are written in a fixed order and empty ones are skipped, so a partial key still encodes
  // but its fields do not sit at fixed positions.
  if (key.modulus != null && key.modulus.length > 0) wrapper.writeBigInteger(key.modulus);
  if (key.publicExponent != null && key.publicExponent.length > 0) wrapper.writeBigInteger(key.publicExponent);
  if (key.privateExponent != null && key.privateExponent.length > 0) wrapper.writeBigInteger(key.privateExponent);
  if (key.primeP != null && key.primeP.length > 0) wrapper.writeBigInteger(key.primeP);
  if (key.primeQ != null && key.primeQ.length > 0) wrapper.writeBigInteger(key.primeQ);
  if (key.primeExponentP != null && key.primeExponentP.length > 0) wrapper.writeBigInteger(key.primeExponentP);
  if (key.primeExponentQ != null && key.primeExponentQ.length > 0) wrapper.writeBigInteger(key.primeExponentQ);
  if (key.crtCoefficient != null && key.crtCoefficient.length > 0) wrapper.writeBigInteger(key.crtCoefficient);

  // Inner sequence is fully encoded first because it is embedded as the body of an octet or bit
  // string.
  byte[] wrapperData = wrapper.toByteArray();
  if (saltMode) {
   outer.writeInt(0);
  }

  BerNode info = new BerNode();
  info.asSequence();
  info.writeOid(StringConstants.rsaKeyOid);
  // algorithm parameters: ASN.1 NULL
  try {
   // Tag 5 with length 0 is the ASN.1 NULL that follows the algorithm OID.
   BerNode.writeHeader(info.out, 5, 0);
  } catch (IOException e) {
   throw new ValidationException(e);
  }
  outer.writeNode(info);
  if (saltMode) {
   outer.writeTagged(wrapperData, 4);
  } else {
   outer.writeBitString(wrapperData, 3);
  }

  byte[] raw = outer.toByteArray();
  String result;
  if (saltMode) {
   result = Base64Utils.asString(Base64Utils.toPem(raw, StringLookup.formatTriple(6540, 11, 73)));
  } else {
   result = Base64Utils.asString(Base64Utils.toPem(raw, StringLookup.formatTriple(6551, 10, 77)));
  }
  return result;
 }

 /**
  * Same layout as encodeKeyBlob: a present x gives the private form with x in an octet string,
  * otherwise y goes in a bit string. p, q and g are written as given, without null checks.
  */
 public static String encodePublicKeyBlob(CrtKeyData pubKey) {
  BerNode outer = new BerNode();
  outer.asSequence();
  boolean saltMode = false;
  if (pubKey.x != null && pubKey.x.length > 0) {
   saltMode = true;
  }

  if (saltMode) {
   outer.writeInt(0);
  }

  BerNode params = new BerNode();
  params.asSequence();
  params.writeOid(StringConstants.dsaKeyOid);
  BerNode keyParts = new BerNode();
  keyParts.asSequence();
  keyParts.writeBigInteger(pubKey.p);
  keyParts.writeBigInteger(pubKey.q);
  keyParts.writeBigInteger(pubKey.g);
  params.writeNode(keyParts);
  outer.writeNode(params);

  if (saltMode) {
   BerNode saltNode = new BerNode();
   saltNode.writeBigInteger(pubKey.x);
   outer.writeTagged(saltNode.toByteArray(), 4);
  } else {
   BerNode saltNode = new BerNode();
   saltNode.writeBigInteger(pubKey.y);
   outer.writeBitString(saltNode.toByteArray(), 3);
  }

  byte[] raw = outer.toByteArray();
  String result;
  if (saltMode) {
   result = Base64Utils.asString(Base64Utils.toPem(raw, StringLookup.formatTriple(6561, 11, 123)));
  } else {
   result = Base64Utils.asString(Base64Utils.toPem(raw, StringLookup.formatTriple(6572, 10, 103)));
  }
  return result;
 }

 public static String encodeEcKey(KeyContainer ecKey, boolean omitPrivate) {
  // Only these curve codes have an OID and coordinate length below; any other code yields an empty
  // string instead of an encoding.
  if (ecKey.curveType != 0
    && ecKey.curveType != 1
    && ecKey.curveType != 2
    && ecKey.curveType != 10
    && ecKey.curveType != 9
    && ecKey.curveType != 8
    && ecKey.curveType != 7) {
   return "";
  }
  // The private form is written only when a private value exists and the caller did not ask to
  // omit it; otherwise the public form is used.
  boolean includeParams = !omitPrivate && ecKey.privateValue != null && ecKey.privateValue.length > 0;
  BerNode outer = new BerNode();
  outer.startSequence();

  if (includeParams) {
   outer.writeInt(0);
  }
  outer.startSequence();
  outer.writeOid(EdSigner.ecPublicKeyOid);

  // coordinate length in bytes for the chosen curve
  int fieldBits = 32;
  if (ecKey.curveType == 0) {
   outer.writeOid(KeyContainer.oid256);
   fieldBits = 32;
  } else if (ecKey.curveType == 1) {
   outer.writeOid(KeyContainer.oid384);
   fieldBits = 48;
  } else if (ecKey.curveType == 2) {
   outer.writeOid(KeyContainer.oid521);
   fieldBits = 66;
  } else if (ecKey.curveType == 10) {
   outer.writeOid(KeyContainer.oid256Alt);
   fieldBits = 32;
  } else if (ecKey.curveType == 9) {
   outer.writeOid(KeyContainer.oid224);
   fieldBits = 28;
  } else if (ecKey.curveType == 8) {
   outer.writeOid(KeyContainer.oid192);
   fieldBits = 24;
  } else if (ecKey.curveType == 7) {
   outer.writeOid(KeyContainer.oid160);
   fieldBits = 20;
  }
  outer.endSequence();

  if (includeParams) {
   outer.startTag(4);
   outer.startSequence();
   outer.writeInt(1);
   outer.writeTagged(ecKey.privateValue, 4);
   if (ecKey.publicX != null
     && ecKey.publicX.length > 0
     && ecKey.publicY != null
     && ecKey.publicY.length > 0) {
    ByteArrayBuilder pubPoint = new ByteArrayBuilder();
    // Leading byte 4 marks an uncompressed point, X followed by Y.
    pubPoint.appendByte((byte) 4);
    pubPoint.appendBytes(KeyContainer.padToLength(ecKey.publicX, fieldBits));
    pubPoint.appendBytes(KeyContainer.padToLength(ecKey.publicY, fieldBits));
    // Public key is optional inside the private structure and goes under context tag [1], which is
    // 161 (0xA1).
    outer.startTag(161);
    outer.writeBitString(pubPoint.toByteArray(), 3);
    outer.endTag();
   }
   outer.endSequence();
   outer.endTag();
  } else {
   // The public form has no guard on the coordinates, so null or empty X or Y reach padToLength
   // unchecked.
   ByteArrayBuilder pubPoint = new ByteArrayBuilder();
   pubPoint.appendByte((byte) 4);
   pubPoint.appendBytes(KeyContainer.padToLength(ecKey.publicX, fieldBits));
   pubPoint.appendBytes(KeyContainer.padToLength(ecKey.publicY, fieldBits));
   outer.writeBitString(pubPoint.toByteArray(), 3);
  }
  outer.endSequence();

  byte[] raw = outer.toByteArray();
  String result;
  if (includeParams) {
   result = Base64Utils.asString(Base64Utils.toPem(raw, StringLookup.formatTriple(6582, 11, 84)));
  } else {
   result = Base64Utils.asString(Base64Utils.toPem(raw, StringLookup.formatTriple(6593, 10, 31)));
  }
  return result;
 }

 /**
  * Joins the address entries with commas, putting a type prefix on every type but 0. Entries with
  * a null address are skipped, and a type not listed throws.
  */
 public static String formatUsageNames(byte[] extData) {
  SequenceEncoder fields = new SequenceEncoder();
  fields.parse(extData);
  String result = "";
  for (int i = 0; i < fields.size(); i++) {
   NetworkAddressField field = (NetworkAddressField) fields.get(i);
   if (field.address != null) {
    if (result.length() > 0) result = TextUtil.concat(result, ",");
    switch (field.type) {
     case 0 :
      result = TextUtil.newBuilder(result).append(field.address).toString();
      break;
     case 1 :
      result = TextUtil.newBuilder(result)
       .append(StringLookup.formatTriple(6728, 6, 30))
       .toString();
      result = TextUtil.newBuilder(result).append(field.address).toString();
      break;
     case 2 :
      result = TextUtil.newBuilder(result)
       .append(StringLookup.formatTriple(6734, 4, 15))
       .toString();
      result = TextUtil.newBuilder(result).append(field.address).toString();
      break;
     case 4 :
      result = TextUtil.newBuilder(result)
       .append(StringLookup.formatTriple(6738, 8, 78))
       .toString();
      result = TextUtil.newBuilder(result).append(field.address).toString();
      break;
     case 6 :
      result = TextUtil.newBuilder(result)
       .append(StringLookup.formatTriple(6746, 4, 123))
       .toString();
      result = TextUtil.newBuilder(result).append(field.address).toString();
      break;
     case 7 :
      result = TextUtil.newBuilder(result)
       .append(StringLookup.formatTriple(6750, 3, 86))
       .toString();
      result = TextUtil.newBuilder(result).append(field.address).toString();
      break;
     case 8 :
      result = TextUtil.newBuilder(result)
       .append(StringLookup.formatTriple(6753, 4, 104))
       .toString();
      result = TextUtil.newBuilder(result).append(field.address).toString();
      break;
     default :
      throw new ValidationException(StringLookup.formatTriple(6757, 37, 63));
    }
   }
  }
  return result;
 }

 public static String encodeToString(EncryptedContentDecoder ecd) {
  return Base64Utils.asString(
    Base64Utils.toPem(ecd.getEncoded(), StringLookup.formatTriple(6921, 10, 91)));
 }

 public static void loadFromEncoded(KeyManager2 km, EncryptedContentDecoder ecd) {
  String text =
   Base64Utils.asString(
     Base64Utils.toPem(
       ecd.getEncoded(),
       StringLookup.formatTriple(8252, 10, 66)));
  loadKeyEntry(km, text);
 }

 public static Vector toAttributeList(Asn1SequenceBuilder seq) {
  Vector result = new Vector();
  for (int i = 0; i < seq.size(); i++) {
   TaggedSequenceCodec attr = (TaggedSequenceCodec) seq.get(i);
   KeyData2 info =
    new KeyData2(
     attr.header.address,
     attr.trailer.value,
     attr.flagged.definite && attr.flagged.contents[0] != 0);
   result.add(info);
  }
  return result;
 }

 /**
  * Builds platform key objects from the raw unsigned big-endian fields of km. Returns null for a
  * key type not handled below.
  */
 public static KeyData createKey(KeyManager2 km, String provider) {
  KeyData result = null;
  if (km.keyType == 1) {
   RsaPrivateKey key = new RsaPrivateKey();
   result = key;
   if (km.rsaKey.modulus != null && km.rsaKey.modulus.length > 0)
    key.modulus = new BigInteger(1, km.rsaKey.modulus);
   if (km.rsaKey.publicExponent != null && km.rsaKey.publicExponent.length > 0)
    key.publicExponent = new BigInteger(1, km.rsaKey.publicExponent);
   if (km.rsaKey.privateExponent != null && km.rsaKey.privateExponent.length > 0)
    key.privateExponent = new BigInteger(1, km.rsaKey.privateExponent);
   if (km.rsaKey.primeP != null && km.rsaKey.primeP.length > 0)
    key.primeP = new BigInteger(1, km.rsaKey.primeP);
   if (km.rsaKey.primeQ != null && km.rsaKey.primeQ.length > 0)
    key.primeQ = new BigInteger(1, km.rsaKey.primeQ);
   if (km.rsaKey.primeExponentP != null && km.rsaKey.primeExponentP.length > 0)
    key.primeExponentP = new BigInteger(1, km.rsaKey.primeExponentP);
   if (km.rsaKey.primeExponentQ != null && km.rsaKey.primeExponentQ.length > 0)
    key.primeExponentQ = new BigInteger(1, km.rsaKey.primeExponentQ);
   if (km.rsaKey.crtCoefficient != null && km.rsaKey.crtCoefficient.length > 0)
    key.crtCoefficient = new BigInteger(1, km.rsaKey.crtCoefficient);
   // A modulus plus at least one exponent is required; which of the public and private keys get
   // built depends on which exponents exist.
   if (key.modulus == null) {
    throw new ValidationException(
     280,
     StringLookup.formatTriple(
      19498,
      34,
      55));
   } else if (key.publicExponent == null && key.privateExponent == null)
    throw new ValidationException(
     280,
     StringLookup.formatTriple(
      19532,
      51,
      115));
   else {
    try {
     KeyFactory factory = KeyData.keyFactory(
       StringLookup.formatTriple(19583, 3, 26), provider);
     if (key.publicExponent != null)
      result.publicKey = factory.generatePublic(
        new RSAPublicKeySpec(key.modulus, key.publicExponent));
     // With primes and public exponent present, any missing dP, dQ and qInv are derived so the
     // full CRT spec is used; otherwise only modulus and private exponent are given, and the key
     // lacks the CRT values.
     if (key.privateExponent != null) {
      if (key.publicExponent != null
        && key.primeP != null
        && key.primeQ != null) {
       // derive missing CRT values from the primes
       if (key.primeExponentP == null)
        key.primeExponentP = key.privateExponent.mod(
          key.primeP.subtract(
            BigInteger.ONE));
       if (key.primeExponentQ == null)
        key.primeExponentQ = key.privateExponent.mod(
          key.primeQ.subtract(
            BigInteger.ONE));
       if (key.crtCoefficient == null)
        key.crtCoefficient = key.primeQ.modInverse(key.primeP);
       result.privateKey = factory.generatePrivate(
         new RSAPrivateCrtKeySpec(
           key.modulus,
           key.publicExponent,
           key.privateExponent,
           key.primeP,
           key.primeQ,
           key.primeExponentP,
           key.primeExponentQ,
           key.crtCoefficient));
      } else {
       result.privateKey = factory.generatePrivate(
         new RSAPrivateKeySpec(key.modulus, key.privateExponent));
      }
     }
    } catch (Exception ex) {
     throw new ValidationException(
      280,
      StringLookup.formatTriple(
       19586,
       32,
       42));
    }
   }
  } else if (km.keyType == 3) {
   ECCurveParams key = new ECCurveParams();
   result = key;
   if (km.ecKey.publicX != null
     && km.ecKey.publicY != null
     && km.ecKey.publicX.length > 0
     && km.ecKey.publicY.length > 0) {
    key.x = new BigInteger(1, km.ecKey.publicX);
    key.y = new BigInteger(1, km.ecKey.publicY);
    key.curveType = km.ecKey.curveType;
   }
   if (km.ecKey.privateValue != null && km.ecKey.privateValue.length > 0)
    key.privateValue = new BigInteger(1, km.ecKey.privateValue);
   // curveType is copied only when both public coordinates are present, so a key with only a
   // private value fails here if the ECCurveParams default is -1.
   if (key.curveType == -1) {
    throw new ValidationException(
     280,
     StringLookup.formatTriple(
      19867,
      38,
      51));
   } else if ((key.x == null || key.y == null) && key.privateValue == null) {
    throw new ValidationException(
     280,
     StringLookup.formatTriple(
      19905,
      50,
      65));
   } else {
    try {
     String curveName = KeyContainer.nameForTypeCode(key.curveType);
     ECParameterSpec spec = ECCurveParams.getCurveSpecUnchecked(
       key.curveType);
     if (key.x != null && key.y != null) {
      result.publicKey = new EcPublicKeyImpl(key.x, key.y, spec, curveName);
     }
     if (key.privateValue != null) {
      // key.x and key.y may still be null here when only the private value was supplied.
      result.privateKey = new EcPrivateKeyImpl(key.privateValue, key.x, key.y, spec, curveName);
     }
    } catch (Exception ex) {
     throw new ValidationException(
      280,
      StringLookup.formatTriple(
       19955,
       31,
       87));
    }
   }
  } else if (km.keyType == 4) {
   String attributeValue = (String) km.attributes.get(
     StringLookup.formatTriple(8262, 7, 96));
   result = new KeyMaterial2(
     km.keyMaterial.curveType,
     km.keyMaterial.publicKeyData,
     km.keyMaterial.privateKeyData,
     attributeValue == null ? "" : attributeValue,
     provider);
  } else if (km.keyType == 2) {
   BigIntegerParams key = new BigIntegerParams();
   result = key;
   if (km.crtKey.p != null && km.crtKey.p.length > 0)
    key.p = new BigInteger(1, km.crtKey.p);
   if (km.crtKey.q != null && km.crtKey.q.length > 0)
    key.q = new BigInteger(1, km.crtKey.q);
   if (km.crtKey.g != null && km.crtKey.g.length > 0)
    key.g = new BigInteger(1, km.crtKey.g);
   if (km.crtKey.y != null && km.crtKey.y.length > 0)
    key.y = new BigInteger(1, km.crtKey.y);
   if (km.crtKey.x != null && km.crtKey.x.length > 0)
    key.x = new BigInteger(1, km.crtKey.x);
   // Domain parameters p, q and g are all required, and at least one of y and x.
   if (key.p == null
     || key.q == null
     || key.g == null) {
    throw new ValidationException(
     280,
     StringLookup.formatTriple(
      19618,
      47,
      126));
   } else if (key.y == null && key.x == null) {
    throw new ValidationException(
     280,
     StringLookup.formatTriple(
      19665,
      51,
      66));
   } else {
    // public value y = g^x mod p when only the private value is known
    if (key.y == null)
     key.y = key.g.modPow(key.x, key.p);
    try {
     KeyFactory factory = KeyData.keyFactory(
       StringLookup.formatTriple(19716, 3, 103), provider);
     if (key.y != null)
      result.publicKey = factory.generatePublic(
        new DSAPublicKeySpec(
          key.y,
          key.p,
          key.q,
          key.g));
     if (key.x != null)
      result.privateKey = factory.generatePrivate(
        new DSAPrivateKeySpec(
          key.x,
          key.p,
          key.q,
          key.g));
    } catch (Exception ex) {
     throw new ValidationException(
      280,
      StringLookup.formatTriple(
       19719,
       32,
       51));
    }
   }
  }
  return result;
 }

 public static String toText(KeyManager2 km) {
  // Keys with a private part go through the protected export with an empty string argument.
  return km.hasPrivateKey()
    ? exportKeyProtected(km, "")
    : exportKey(km);
 }
}
