package crypto;

/**
 * Parameter set with fixed sizes: a 128-bit key, a 64-bit MAC key, a 64-bit IV and a 64-bit MAC.
 */
public class KeyGenParams extends CipherSpecBase {

   //number of bits in the mac
   public int macBits = 0;
   @Override
   public void generateKey() throws CipherException {
      // Key length in bytes is keyBits / 8, e.g. 128 / 8 = 16 random bytes.
      setKey(CryptoUtils.randomBytes(keyBits / 8));
   }

   /**
    *  Creates an encryption engine
    *  @param key the encryption key
    *  @param iv the initialization vector
    */
   @Override
   public CipherEngine createEncryptor(byte[] key, byte[] iv) throws CipherException {
      return new XteaEngine(key, iv, cipherMode, padMode, macBits, ivBits);
   }

   /**
    *  Creates a decryption engine
    *  @param key the encryption key
    *  @param iv the initialization vector
    */
   @Override
   public CipherEngine createDecryptor(byte[] key, byte[] iv) throws CipherException {
      // Encryption and decryption use different engine classes; both receive the same mode,
      // padding, MAC and IV sizes so their settings stay matched.
      return new CbcDecryptor(key, iv, cipherMode, padMode, macBits, ivBits);
   }

   /**
    *  Creates a random initialization vector
    */
   @Override
   public void generateIv() throws CipherException {
      // 64-bit IV gives 64 / 8 = 8 random bytes.
      setIv(CryptoUtils.randomBytes(ivBits / 8));
   }

   /**
    *  Creates a new KeyGenParams object
    */
   public KeyGenParams() {
      // Each range allows exactly one size, so no other key length is advertised.
      keySizes = new KeySizeRange[] {
         new KeySizeRange(128, 128, 0)
      };
      macKeySizes = new KeySizeRange[] {
         new KeySizeRange(64, 64, 0)
      };
      macBits = 64;
      cipherMode = 1;
      padMode = 1;
      macKeyBits = 64;
      ivBits = 64;
      keyBits = 128;
   }

}
