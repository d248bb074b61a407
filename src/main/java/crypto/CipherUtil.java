/*
 * Produces a byte string of a requested length from an input and a seed. By default it splits the
 * input into two halves, expands each half with its own DataHolder digest loop and XORs the
 * results. When CipherSettings.providerSet is true, it instead calls classes whose names are built
 * at run time through reflection, and the static variant field picks the path.
 */
package crypto;

import java.lang.reflect.Method;

public class CipherUtil
{
 // Splits the input into two halves, derives a stream from each half and XORs the two streams.
 static public byte[] transformHalves(byte[] data, byte[] user, int type) throws TlsException
 {
  if (CipherSettings.providerSet)
    return (invokeReflective(data, user, type, variant));
  int len = data.length;
  // For odd lengths the halves overlap by one byte: with 5 bytes, half is 3, dataA takes bytes
  // 0..2 and dataB takes bytes 2..4.
  int half = (int)Math.ceil((double)len / 2);
  byte[] dataA = new byte[half];
  byte[] dataB = new byte[half];
  System.arraycopy(data, 0, dataA, 0, half);
  System.arraycopy(data, len - half, dataB, 0, half);
  CipherProvider holder1 = new CipherProvider(dataA);
  CipherHalf holder2 = new CipherHalf(dataB);
  byte[] encrypted1 = generateHalf(holder1, user, type);
  byte[] encrypted2 = generateHalf(holder2, user, type);
  // Both expansions return exactly type bytes, so the XOR covers the whole output.
  byte[] result = new byte[encrypted1.length];
  for (int i = 0; i < result.length; i++)
  {
   result[i] = (byte)(encrypted1[i] ^ encrypted2[i]);
  }
  return (result);
 }

 public static byte[] invokeReflective(byte[] data, byte[] user, int type, int variant)
   throws TlsException
 {
  Class twoD = byte[][].class;
  Class oneD = byte[].class;
  // The output length equals type, and the final reflective call fills this buffer.
  byte[] result = new byte[type];
  try
  {
   Class mainCipher = Class.forName(IntTextJoiner.joinInts(64, 55, 49));
   Object main = mainCipher.getConstructor().newInstance();
   Class bcElement = Class.forName(IntTextJoiner.joinInts(119, 36, 28));
   Class digestClass = Class.forName(IntTextJoiner.joinInts(0x9B, 0x32, 0x26));
   Method processor = mainCipher.getDeclaredMethod(IntTextJoiner.joinInts(0xCD, 0x13, 0x3F), digestClass);
   Object engine = new Object();
   Method encrypter;
   // Variant 0 reads a static field directly. Variants 1 and 2 pass the first or second enum
   // constant to a mapper method.
   if (variant == 0)
   {
    engine = bcElement.getDeclaredField(IntTextJoiner.joinInts(0xE0, 0x06, 0x14)).get(null);
    Class keyClass = Class.forName(IntTextJoiner.joinInts(0xE6, 0x39, 0x34));
    encrypter = keyClass.getMethod(IntTextJoiner.joinInts(0x011F, 0x05, 0x29), oneD, String.class, twoD);
   }
   else
   {
    Object blockEngine = bcElement.getDeclaredField(IntTextJoiner.joinInts(0x0124, 0x06, 0x7A)).get(null);
    Class directClass = Class.forName(IntTextJoiner.joinInts(0x012A, 0x2B, 0x2B));
    Object[] fields = directClass.getEnumConstants();
    Class keyClass = Class.forName(IntTextJoiner.joinInts(0x0155, 0x40, 0x3B));
    Method paramMapper = keyClass.getMethod(IntTextJoiner.joinInts(0x0195, 0x07, 0x25), directClass);
    encrypter = keyClass.getMethod(IntTextJoiner.joinInts(0x019C, 0x05, 0x4D), oneD, String.class, twoD);
    if (variant == 1)
    {
     engine = paramMapper.invoke(blockEngine, fields[0]);
    }
    else if (variant == 2)
    {
     engine = paramMapper.invoke(blockEngine, fields[1]);
    }
   }
   Object encrypted = processor.invoke(main, encrypter.invoke(engine, new Object[]{data, "", new byte[][]{user}}));
   Method processor3 = Class.forName(IntTextJoiner.joinInts(417, 37, 1)).getMethod(IntTextJoiner.joinInts(454, 0x0D, 0x47), oneD);
   processor3.invoke(encrypted, new Object[]{result});
   return (result);
  }
  catch (Exception e)
  {
   // Every reflective failure is rethrown as a TlsException carrying only the original message.
   throw new TlsException(e.getMessage());
  }
 }

 /**
  * Expands the seed in rounds. Each round digests the running value, writes it in front of the
  * seed inside current, digests that block and appends the result to the key stream. current
  * reserves count/8 bytes at the front for the running value.
  */
 public static byte[] generateHalf(DataHolder hasher, byte[] data, int length) throws TlsException
 {
  byte[] keyStream = new byte[length];
  int keyLimit = hasher.count / 8;
  byte[] current = new byte[data.length + keyLimit];
  System.arraycopy(data, 0, current, keyLimit, data.length);
  int limit = length;
  for (int place = 0; limit > 0; )
  {
   // data is reassigned to the digest of its previous value, so from here on the original seed
   // survives only inside current.
   data = (hasher.digest(data)).clone();
   System.arraycopy(data, 0, current, 0, data.length);
   byte[] result = (hasher.digest(current)).clone();
   // The last round copies only what is still needed: with 20-byte digests and a length of 48, the
   // rounds copy 20, 20, then 8 bytes.
   int copy = Math.min(result.length, limit);
   System.arraycopy(result, 0, keyStream, place, copy);
   place += copy;
   limit -= copy;
  }
  return (keyStream);
 }

 /**
  * Selects the reflective path in transformHalves. It is read only when CipherSettings.providerSet
  * is true.
  */
 public static int variant;
}
