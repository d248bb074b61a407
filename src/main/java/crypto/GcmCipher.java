/*
 * Wraps a javax.crypto Cipher in encryptor and decryptor engines that createEngine and
 * createEngineWithTag build from raw key bytes, a nonce and additional data. Each engine creates
 * its Cipher lazily on the first process or finish call and feeds data through update. In finish
 * it calls doFinal and drops the Cipher, so the next message gets a fresh one. The engines are
 * inner classes sharing the outer instance's iv and keySize: the encryptor leaves its computed tag
 * in iv, and the decryptor reads the expected tag from it.
 */
package crypto;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

public class GcmCipher extends KeyedCipherSpec {

  public class GcmEncryptor extends FeedbackModeCipher2 implements DataHolder2 {

    public byte[] nonce = null;
    public byte[] aad = null;

    public javax.crypto.SecretKey key = null;

    public String providerName;

    public Cipher cipher;

    public GcmEncryptor(javax.crypto.SecretKey key, byte nonce[], byte[] aad, int keySize,
                 int tagSize, String provider) throws TlsException {

      super(nonce, 16, 16, 1, 1,tagSize);

      // Encrypts bytes with the session key and nonce through an AEAD cipher.
      // After finish has been called, getData returns the authentication tag.

      ctr = true;

      finished = true;

      this.key = key;
      this.nonce = nonce;
      this.aad = aad;

      this.providerName = provider;

      // This writes the outer instance's keySize, so it affects every engine of this GcmCipher.
      GcmCipher.this.setKeySize(keySize);

      cipher = null;

    }

    /**
     * The new nonce and aad take effect only when updateCipher next builds a Cipher, which happens
     * after finish has cleared the current one.
     */
    @Override
    public void initialize(byte[] nonce, byte[] aad, int keySize) throws TlsException {

      this.nonce = nonce;
      this.aad = aad;

      GcmCipher.this.setKeySize(keySize);

    }

    public int updateCipher(byte[] in, int in_pos, int length,
                            byte[] out, int out_pos)
            throws Exception {

      // During lazy setup, comparing algorithm with a looked-up label selects the Cipher family
      // and a parameter spec class name. A null providerName falls back to the default provider
      // lookup of Cipher.getInstance.
      if (cipher == null) {
        String family, className;
        // Create and initialise the cipher on first use.

        if (GcmCipher.this.algorithm.equals(StringLookup.encodeLabel(344,7, 101)))
        {
          family = StringLookup.encodeLabel(351, 17, 118);
          className = StringLookup.encodeLabel(368, 34, 42);
        }
        else
        {
          family = StringLookup.encodeLabel(402, 17, 73);
          className = StringLookup.encodeLabel(419, 34, 60);
        }

        if (providerName == null) {
          cipher = Cipher.getInstance(family);
        } else {
          cipher = Cipher.getInstance(family, providerName);

        }

        // The spec is built reflectively through a public (int, byte[]) constructor from keySize
        // and the nonce; reflection failures surface as exceptions from this method.
        Class<?> clazz = Class.forName(className);
        Constructor<?> constructor = clazz.getConstructor(new Class[]{Integer.TYPE, byte[].class});
        Object param = constructor.newInstance(new Object[]{GcmCipher.this.keySize, nonce});
        cipher.init(Cipher.ENCRYPT_MODE, key, (AlgorithmParameterSpec) param);

        // The aad goes to the Cipher through a byte[] method found by name, once per Cipher and
        // before any data.
        Method m = Cipher.class.getMethod(StringLookup.encodeLabel(453, 9, 65), byte[].class);

        m.invoke(cipher, new Object[]{aad});

      }

      return cipher.update(in, in_pos, length, out, out_pos);

    }

    @Override
    public void encryptBlock()
            throws Exception {

      // Block-wise encryption is never available here; all data must pass through process or
      // finish.
      throw new TlsException(StringLookup.encodeLabel(315, 29, 125));

    }


    @Override
    public byte[] finish(byte in[], int in_pos, int length)
            throws Exception {

      // A range that runs past the end of in is rejected before the Cipher is touched.
      if (in_pos + length > in.length) {
        throw new Exception(StringLookup.encodeLabel(462, 58, 11));

      }

      byte[] output = new byte[length];

      int written = updateCipher(in, in_pos, length, output, 0);

      // The doFinal result must consist of the length - written bytes that update has not yet
      // output plus keySize/8 more bytes; any other size makes finish throw.
      GcmCipher.this.iv = cipher.doFinal();

      // After the doFinal() method is called on a Cipher, you need to call
      // updateAAD() again before making any further encrypt()/decrypt()
      // calls.
      cipher = null;

      // set the IV to the value we just received - this is the tag

      if (GcmCipher.this.iv.length -
              (GcmCipher.this.keySize / 8) == (length - written)) {

        // Example: with length 20, update writing 16 bytes and keySize 128, doFinal must return 20
        // bytes; the first 4 complete output, and the last 16 remain in iv.
        if (written < length) {
          //put the overflow back into the output array
          System.arraycopy(GcmCipher.this.iv, 0, output, written, (length - written));

          byte[] gcmTag = GcmCipher.this.iv;

          GcmCipher.this.iv = Base64Utils.copyRange(gcmTag, length - written, gcmTag.length
                  - (length - written));
        }

      } else {
        throw new Exception(StringLookup.encodeLabel(520, 17, 104));

      }

      return output;

    }


    @Override
    public byte[] getData() {
      // This holds the tag only after finish; before that it is whatever the shared iv last held.
      return GcmCipher.this.iv;
    }

    @Override
    public void setData(byte[] tag) {

    }

    @Override
    public int process(byte[] in, int in_offset, int len,
                        byte[] out, int out_offset) throws Exception {
      return updateCipher(in, in_offset, len, out, out_offset);
    }

  }

  public class GcmDecryptor extends FeedbackModeCipher implements DataHolder2 {

    public byte[] nonce = null;
    public byte[] aad = null;

    public javax.crypto.SecretKey key = null;

    public String providerName;

    public Cipher cipher;

    public GcmDecryptor(javax.crypto.SecretKey key, byte nonce[], byte[] aad, byte[] tag,
                  int keySize, int tagSize, String provider) throws TlsException {

      super(nonce, 16, 16, 1, 1,tagSize);

      // Decrypts bytes with the session key and nonce through an AEAD cipher.
      // The expected authentication tag is held as the IV and checked by finish.

      ctr = true;

      finished = true;

      this.key = key;
      this.nonce = nonce;
      this.aad = aad;
      // The expected tag is stored in the shared outer iv, replacing anything an encryptor left
      // there.
      GcmCipher.this.iv = tag;

      this.providerName = provider;

      GcmCipher.this.setKeySize(keySize);

      cipher = null;

    }

    @Override
    public void checkParams(byte[] nonce, byte[] aad, byte[] tag, int keySize)
            throws TlsException {

      this.nonce = nonce;
      this.aad = aad;
      GcmCipher.this.iv = tag;

      GcmCipher.this.setKeySize(keySize);

    }

    public int updateCipher(byte[] in, int in_pos, int length,
                            byte[] out, int out_pos)
            throws Exception {

      if (cipher == null) {
        String family, className;
        // Create and initialise the cipher on first use.

        if (GcmCipher.this.algorithm.equals(StringLookup.encodeLabel(566,7, 94)))
        {
          family = StringLookup.encodeLabel(573, 17, 71);
          className = StringLookup.encodeLabel(590, 34, 46);
        }
        else
        {
          family =StringLookup.encodeLabel(624, 17, 113);
          className =StringLookup.encodeLabel(641, 34, 79);
        }

        if (providerName == null) {
          cipher = Cipher.getInstance(family);
        } else {
          cipher = Cipher.getInstance(family, providerName);

        }

        Class<?> clazz = Class.forName(className);
        Constructor<?> constructor = clazz.getConstructor(new Class[]{Integer.TYPE, byte[].class});
        Object param = constructor.newInstance(new Object[]{GcmCipher.this.keySize, nonce});

        cipher.init(Cipher.DECRYPT_MODE, key, (AlgorithmParameterSpec) param);

        Method m = Cipher.class.getMethod(StringLookup.encodeLabel(675, 9, 40), byte[].class);

        m.invoke(cipher, new Object[]{aad});

      }

      return cipher.update(in, in_pos, length, out, out_pos);

    }

    @Override
    public void transformBlock()
            throws Exception {

      throw new TlsException(StringLookup.encodeLabel(537, 29, 75));

    }

    @Override
    public byte[] finish(byte in[], int in_pos, int length)
            throws Exception {

      if (in_pos + length > in.length) {
        throw new Exception(StringLookup.encodeLabel(684, 58, 34));

      }

      String wrongSize=StringLookup.encodeLabel(764, 38, 49);

      // The expected tag must be non-empty when keySize is non-zero and exactly keySize/8 bytes
      // long, e.g. 16 bytes for keySize 128; a mismatch raises a ValidationException, code 2001
      // for a wrong size.
      if (GcmCipher.this.iv.length <= 0 && GcmCipher.this.keySize != 0) {
        throw new ValidationException(StringLookup.encodeLabel(742, 22, 71));

      } else if ((GcmCipher.this.keySize / 8) != GcmCipher.this.iv.length) {

        throw new ValidationException(2001, wrongSize);


      }

      byte[] plaintext = new byte[length];

      int produced = updateCipher(in, in_pos, length, plaintext, 0);

      // The expected tag is passed as doFinal's last input, and what doFinal returns forms the end
      // of the result.
      byte[] gcmTag = cipher.doFinal(GcmCipher.this.iv);

      cipher = null;

      // Example: with length 40, if update produced 32 bytes and doFinal returned 8, the result is
      // those 32 followed by the 8; when update produced nothing, the doFinal result is returned
      // alone.
      if (produced != 0) {
        // if we took some blocks from the buffer, then copy these into
        // the resulting block to be returned.

        byte[] hold = new byte[produced + gcmTag.length];

        System.arraycopy(plaintext, 0, hold, 0, produced);

        System.arraycopy(gcmTag, 0, hold, produced, gcmTag.length);

        gcmTag = hold;

      }

      return gcmTag;

    }



    @Override
    public byte[] getData() {
      return GcmCipher.this.iv;
    }

    @Override
    public void setData(byte[] tag) {
      GcmCipher.this.iv = tag;
    }

    @Override
    public int process(byte[] in, int in_offset, int len,
                        byte[] out, int out_offset) throws Exception {
      return updateCipher(in, in_offset, len, out, out_offset);
    }

  }

  public String algorithm;
  public String provider;

  /**
   * Fixes the allowed tag, key and keySize ranges, a 256-bit maximum key and 128-bit ivSize and
   * tagSize, then starts keySize at 96.
   */
  public GcmCipher(String algname, String provider) throws TlsException {

    tagSizeRanges = new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
    keyRanges = new KeySizeRange[]{new KeySizeRange(128, 256, 8)};
    keySizeRanges = new KeySizeRange[]{new KeySizeRange(96, 128, 8)};

    maxKeySize = 256;

    ivSize = 128;
    tagSize = 128;
    algorithm = algname;
    this.provider = provider;

    setKeySize(96);

  }

  /**
   * Reads a system property whose name is looked up, drops a leading "1." and parses the digits
   * before the first '.', otherwise before the first '-', otherwise the whole string; the number
   * must exceed 6. Examples: "1.8.0_292" gives 8, "11.0.2" gives 11, "17" gives 17, and "1.6.0"
   * gives 6 and throws. A non-numeric leading part makes Integer.parseInt throw
   * NumberFormatException.
   */
  public static void checkJavaVersion() throws TlsException {

    String version = java.lang.System.getProperty(StringLookup.encodeLabel(262,12, 96));
    if (version.startsWith("1.")) {
      version = Base64Utils.substring(version, 2);
    }

    int decPos = version.indexOf('.');
    int dash = version.indexOf('-');

    if (decPos > -1) {

      // do nothing...

    } else if (dash > -1) {
      decPos = dash;

    } else {
      decPos = version.length();

    }


    if ((Integer.parseInt(version.substring(0, decPos))) > 6) {

    } else {
      throw new TlsException(StringLookup.encodeLabel(274, 41, 104));

    }

  }

  @Override
  public void generateKey() throws TlsException {

    // maxKeySize is in bits, so 256 gives a 32-byte key; the shared default random is created from
    // a looked-up name on first use.
    int size = maxKeySize / 8;

    if (SecureRandomSource2.defaultRandom == null) {
      SecureRandomSource2.defaultRandom = SecureRandomSource2.createRandom(StringPool.lookup(10, 7, 117));
    }

    byte[] key = new byte[size];

    SecureRandomSource2.defaultRandom.nextBytes(key);

    setKeyChecked(key);

  }

  @Override
  public DataHolder2 createEngine(byte[] keyBytes, byte[] nonce, byte[] aad)
          throws TlsException {


    checkJavaVersion();

    javax.crypto.SecretKey key;

    // The algorithm name for SecretKeySpec depends on whether algorithm matches any of three
    // looked-up labels.
    if (algorithm.equals(StringLookup.encodeLabel(204,6, 60))

            || algorithm.equals(StringLookup.encodeLabel(210, 7,5))

            || algorithm.equals(StringLookup.encodeLabel(217, 7, 64))) {

      key = new javax.crypto.spec.SecretKeySpec(keyBytes, StringLookup.encodeLabel(224,3, 120));

    } else {
      key = new javax.crypto.spec.SecretKeySpec(keyBytes, StringLookup.encodeLabel(227,6, 3));

    }

    return new GcmEncryptor(key, nonce, aad, keySize, tagSize, provider);

  }

  @Override
  public void generateIv() throws TlsException {

    // Each call produces a fresh 12-byte random value.
    setIv(SecureRandomSource2.randomBytes(12));

  }

  @Override
  public DataHolder2 createEngineWithTag(byte[] key, byte[] nonce, byte[] aad, byte[] tag)
          throws TlsException {

    checkJavaVersion();

    javax.crypto.SecretKey k;

    if (algorithm.equals(StringLookup.encodeLabel(233,6, 53))

            || algorithm.equals(StringLookup.encodeLabel(239, 7,98))

            || algorithm.equals(StringLookup.encodeLabel(246, 7, 20))) {

      k = new javax.crypto.spec.SecretKeySpec(key, StringLookup.encodeLabel(253,3, 112));

    } else {

      k = new javax.crypto.spec.SecretKeySpec(key, StringLookup.encodeLabel(256,6, 4));

    }

    return new GcmDecryptor(k, nonce, aad, tag, keySize, tagSize, provider);

  }

}
