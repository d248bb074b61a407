/*
 * Carries optional key material as public byte arrays, each null until it is filled: a symmetric
 * key with its IV, salt, nonce, tag, MAC, digest and extra bytes, plus the parts of an RSA private
 * key.
 */
package crypto;

public class KeyBundle {
   public byte[] keyData = null;
   public byte[] ivData = null;
   public byte[] saltData = null;
   public byte[] nonceData = null;
   public byte[] tagData = null;
   public byte[] macData = null;
   public byte[] digestData = null;
   public byte[] extraData = null;
   // An RSA key's parts (PKCS #1 order), unsigned big-endian.
   public byte[] modulus = null;
   public byte[] publicExponent = null;
   public byte[] privateExponent = null;
   public byte[] primeP = null;
   public byte[] primeQ = null;
   public byte[] primeExponentP = null;
   public byte[] primeExponentQ = null;
   public byte[] coefficient = null;
}
