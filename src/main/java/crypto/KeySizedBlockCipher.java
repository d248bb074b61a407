/*
 * Describes a 64-bit block cipher with a 64-bit IV and a 128-bit default key. It creates
 * BlockEncryptor and BlockDecryptor engines from its mode, padding and block size.
 */
package crypto;

public class KeySizedBlockCipher extends CipherSpecBase
{
  public KeySizedBlockCipher()
  {
    keySizes = new KeySizeRange[1];
    // Allowed keys run from 112 to 128 bits in steps of 8; the lower bound drops to 40 when
    // CipherSettings.keepAlive is set.
    int minKeyBits = 112;
    
    if (CipherSettings.keepAlive)
    {
      minKeyBits = 40;
    }
    
    keySizes[0] = new KeySizeRange(minKeyBits, 128, 8);
    
    ivSizes = new KeySizeRange[1];
    ivSizes[0] = new KeySizeRange(64, 64, 0);
    
    ivBits = 64;
    blockBits = 64;
    keyBits = 128;
    mode = 1;
    padding = 1;
  }
  
  @Override
  public void generateKey() throws TlsException
  {
    super.setKey(SslUtil.randomBytes(keyBits / 8));
  }

  @Override
  public CipherEngine createEncryptor(byte[] key, byte[] iv) throws TlsException
  {
    return new BlockEncryptor(key, iv, mode, padding, blockBits);
  }

  @Override
  public CipherEngine createDecryptor(byte[] key, byte[] iv) throws TlsException
  {
    return new BlockDecryptor(key, iv, mode, padding, blockBits);
  }
  
  @Override
  public void generateIv() throws TlsException
  {
    setIv(SslUtil.randomBytes(ivBits / 8));
  }

  @Override
  public void setKey(byte[] keyBytes)
  {
    super.setKey(keyBytes);
  }

}
