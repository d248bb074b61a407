/*
 * Describes a block cipher configuration. The constructor fixes the key, block, IV and nonce sizes
 * in bits. The generate methods fill the key and IV with random bytes of those sizes. The factory
 * methods build an encrypting or decrypting engine, but only when CipherSettings.verifyEnabled is
 * set.
 */
package crypto;

public class BlockCipherSpec extends CipherSpecBase
{
 public BlockCipherSpec()
 {
  // The minimum key size depends on keepAlive: 0x08 bits when it is set, otherwise 0x70. Both
  // ranges step by 8 bits up to 0x0800.
  keySizeRanges = new KeySizeRange[] {new KeySizeRange(CipherSettings.keepAlive ? 0x08 : 0x70, 0x0800, 0x08)};
  blockSizeRanges = new KeySizeRange[] {new KeySizeRange(0x08, 0x0800, 0x08)};
  ivSize = 0x40;
  nonceSize = 0x40;
  keyBits = 0x80;
  version = 1;
 }

 @Override
 public void generateKey() throws TlsException
 {
  // keyBits is counted in bits, so the default 0x80 yields 16 random bytes.
  setKey(SslUtil.randomBytes(keyBits / 8));
 }

 @Override
 public void generateIv()
 {
  setIv(SslUtil.randomBytes(ivSize / 8));
 }

 @Override
 public CipherEngine createEncryptor(byte[] key, byte[] iv) throws TlsException
 {
  if (!CipherSettings.verifyEnabled)
    throw new TlsException(TripleFormatter.formatTripleFifth(0x12, 0x12, 0x08));
  return (new BlockEngine(key, iv, tagLength, version));
 }

 @Override
 public CipherEngine createDecryptor(byte[] key, byte[] iv) throws TlsException
 {
  if (!CipherSettings.verifyEnabled)
    throw new TlsException(TripleFormatter.formatTripleFifth(0x00, 0x12, 0x2A));
  return (new OcbEngine(key, iv, tagLength, version));
 }

 /**
  * Runs a zero-filled buffer of the same length through the stream and XORs the output into
  * checked in place.
  */
 public static void xorWithStream(byte[] checked, Rc4Cipher stream)
 {
  byte[] temp = new byte[checked.length];
  stream.process(temp);
  for (int i = 0; i < checked.length; i++)
  {
   checked[i] ^= temp[i];
  }
 }
}
