/*
 * parse first checks a keyed digest over the first child of the structure against a stored tag,
 * using a key derived from its own parameters. It then decrypts the content and walks its entries,
 * turning key bags into PEM strings and attribute records. decryptContent and deriveKeyBytes serve
 * both stages. label, set by parse, forms part of every derivation input. Results land in entries,
 * keys, keyInfo and session, which parse refills on each call with non-empty input.
 */
package crypto;

import java.util.Vector;

/*
 * Parses a password-protected key container: verifies its integrity tag,
 * decrypts the content and collects the private keys and their entries.
*/

public class PkiParser
{
 /**
  * keyInfo and session stay null until a parse call succeeds.
  */
 public PkiParser()
 {
  entries = new Vector();
  keys = new Vector();
  byte[] constant = CipherSettings.EMPTY_BYTES;
  keyInfo = null;
  session = null;
  label = "";
 }

 public void parse(byte[] pkiCert, String currentLabel) throws ValidationException
 {
  // Null or empty input returns at once and leaves the results of any earlier call in place.
  if (pkiCert == null || pkiCert.length == 0)
    return;
  entries.clear();
  keys.clear();
  label = currentLabel;
  BerNode pfxNode = new BerNode(pkiCert);
  pfxNode.decode();
  // Child 0 must hold an algorithm header and the encrypted bytes. Child 1 must hold an algorithm
  // name, the derivation parameters and the expected tag.
  if (pfxNode.childCount() < 0x0002)
    throw new ValidationException(0x01BF, StringLookup.formatTriple(0x471A, 0x0D, 0x24));
  pfxNode.child(0).decode();
  if (pfxNode.child(0).childCount() != 0x0002)
    throw new ValidationException(0x01BF, StringLookup.formatTriple(0x4727, 0x0D, 0x55));
  BerSequenceStream swidFilter = new BerSequenceStream();
  swidFilter.setEncoded(pfxNode.child(0).child(0).data);
  if (!swidFilter.header.oid.equals(StringLookup.formatTriple(0x4734, 0x15, 0x5E)))
    throw new ValidationException(StringLookup.formatTriple(0x4749, 0x35, 0x6B));
  pfxNode.child(0).child(1).decode();
  byte[] sourceBytes = pfxNode.child(0).child(1).getBytes();
  pfxNode.child(1).decode();
  if (pfxNode.child(1).childCount() != 0x0003)
    throw new ValidationException(0x01BF, StringLookup.formatTriple(0x477E, 0x0D, 0x11));
  BerSequenceStream swidCheck = new BerSequenceStream();
  swidCheck.setEncoded(pfxNode.child(1).child(0).data);
  String name = swidCheck.header.oid;
  BerSequenceStream generator = new BerSequenceStream();
  generator.setEncoded(pfxNode.child(1).child(1).data);
  pfxNode.child(1).child(0x0002).decode();
  byte[] encryptedExpected = pfxNode.child(1).child(0x0002).getBytes();
  // The tag is computed over child 0's data as a whole, not only over the decrypted content.
  byte[] encrypted = pfxNode.child(0).data;
  BerSequenceStream swidProcessor = new BerSequenceStream();
  if (!generator.header.oid.equals(StringLookup.formatTriple(0x48EC, 0x15, 0x34)))
    throw new ValidationException(StringLookup.formatTriple(0x4901, 0x26, 0x55));
  BerNode node = new BerNode(generator.content.getEncoded());
  node.parse();
  byte[] constant = node.child(0).getBytes();
  // The parameters hold a byte string and an iteration count, then either the digest algorithm
  // alone (3 children) or a block value followed by it (4 children). With any other count,
  // compositeBlock stays 0.
  int iterations = node.child(1).intValue();
  int compositeBlock = 0;
  if (node.childCount() == 0x0003)
  {
   swidProcessor.setEncoded(node.child(0x0002).data);
  }
  else if (node.childCount() == 0x0004)
  {
   compositeBlock = node.child(0x0002).intValue();
   swidProcessor.setEncoded(node.child(0x0003).data);
  }
  byte[] sourceChecked;
  try
  {
   if (!name.equals(StringLookup.formatTriple(0x4927, 0x13, 0x5D)))
     throw new ValidationException(StringLookup.formatTriple(0x493A, 0x10, 0x11) + name + StringLookup.formatTriple(0x494A, 0x13, 0x06));
   DataHolder digest = SslUtil.getHashFunction(StringLookup.formatTriple(0x495D, 0x0A, 0x57));
   byte[] confidentialityKey = deriveKeyBytes(StringLookup.formatTriple(0x4967, 0x0F, 0x61), constant, iterations, compositeBlock, swidProcessor.header.oid);
   digest.setData(confidentialityKey);
   sourceChecked = digest.digest(encrypted);
  }
  catch (Exception e) {sourceChecked = null;}
  if (!Base64Utils.arraysEqual(encryptedExpected, sourceChecked))
    throw new ValidationException(StringLookup.formatTriple(0x478B, 0x31, 0x2D));
  // Content is decrypted only after the tag comparison has passed.
  byte[] data = decryptContent(sourceBytes, StringLookup.formatTriple(0x47BC, 0x10, 0x16), swidFilter.content);
  if (data == null)
    throw new ValidationException(StringLookup.formatTriple(0x47CC, 0x11, 0x75));
  BerNode body = new BerNode(data);
  body.decode();
  int revision = body.child(0).intValue();
  Base64Utils.formatBytes(body.child(0x0002).getBytes());
  Base64Utils.formatBytes(body.child(0x0003).getBytes());
  body.child(0x0004).decode();
  // Each entry has five or six children: a kind, a name, two further fields, the body and an
  // optional trailing field.
  for (int i = 0; i < body.child(0x0004).childCount(); i++)
  {
   body.child(0x0004).child(i).decode();
   BerNode entry = body.child(0x0004).child(i);
   int bagKind = entry.child(0).intValue();
   Base64Utils.stripTrailingNul(entry.child(0x0001).getBytes());
   Base64Utils.formatBytes(entry.child(0x0002).getBytes());
   Base64Utils.formatBytes(entry.child(0x0003).getBytes());
   byte[] entryBody = entry.child(0x0004).getBytes();
   if (entry.childCount() == 0x0006)
     Base64Utils.stripTrailingNul(entry.child(0x0005).getBytes());
   // Kinds 1 and 3 carry an encrypted private key plus an attribute set. Each key becomes a PEM
   // string in keys, and each attribute becomes a TlvDecoder in entries.
   if (bagKind == 0x0001 || bagKind == 0x0003)
   {
    BerNode entryNode = new BerNode(entryBody);
    entryNode.decode();
    entryNode.child(0).decode();
    BerNode node4 = entryNode.child(0);
    BerSequenceStream entryMeta = new BerSequenceStream();
    entryMeta.setEncoded(node4.child(0).data);
    if (!entryMeta.header.oid.equals(StringLookup.formatTriple(0x4881, 0x15, 0x54)))
      throw new ValidationException(StringLookup.formatTriple(0x4896, 0x35, 0x4A));
    byte[] encryptedKey = node4.child(0x0001).getBytes();
    byte[] decrypted = decryptContent(encryptedKey, StringLookup.formatTriple(0x48CB, 0x16, 0x22), entryMeta.content);
    PrivateKeyInfo keyInfo = new PrivateKeyInfo();
    keyInfo.parse(decrypted);
    String bagId = keyInfo.algorithm.header.oid;
    String converted = Base64Utils.newStringDefault(Base64Utils.encodePemBlock(keyInfo.getEncoded(), StringLookup.formatTriple(0x48E1, 0x0B, 0x45)));
    keys.add(converted);
    entryNode.child(0x0001).decode();
    for (int e = 0; e < entryNode.child(0x0001).childCount(); e++)
    {
     TlvDecoder decoded = new TlvDecoder();
     decoded.readAll(entryNode.child(0x0001).child(e).data);
     entries.add(decoded);
    }
   }
   else if (bagKind == 0x0002 || bagKind == 0x0004)
   {
    BerNode bagNode = new BerNode(entryBody);
    bagNode.decode();
    BerSequenceStream bagChild = new BerSequenceStream();
    bagChild.setEncoded(bagNode.child(0).data);
    if (!bagChild.header.oid.equals(StringLookup.formatTriple(0x4822, 0x15, 0x2D)))
      throw new ValidationException(StringLookup.formatTriple(0x4837, 0x35, 0x3A));
    byte[] bagDecrypted = decryptContent(bagNode.child(0x0001).getBytes(), StringLookup.formatTriple(0x486C, 0x15, 0x2C), bagChild.content);
    BerNode decrypted = new BerNode(bagDecrypted);
    decrypted.parse();
    String bagDescription = decrypted.child(0).stringValue();
    byte[] certificateContent = decrypted.child(0x0001).getBytes();
   }
   else
     throw new ValidationException(StringLookup.formatTriple(0x47E2, 0x40, 0x0E));
  }
  // entries fills only alongside keys in the key-bag branch, so keys.get(0) exists whenever
  // keyInfo is set. With no key bags, the parse fails.
  if (entries.size() == 0)
   keyInfo = null;
  else
  {
   keyInfo = new SecureSession((TlvDecoder)entries.get(0));
  }
  if (keyInfo == null)
    throw new ValidationException(StringLookup.formatTriple(0x47DD, 0x05, 0x61));
  session = new KeyManager2();
  CryptoUtil.loadKey(session, (String)keys.get(0));
 }

 /**
  * Reads derivation parameters from child 0 and cipher parameters from child 1 of the algorithm
  * block, derives a key and runs a decryption checked by a trailing tag.
  */
 public final byte[] decryptContent(byte[] data, String mapping, BerReader compControl)
 {
  BerSequenceStream hmacSpec = new BerSequenceStream();
  BerNode node = new BerNode(compControl.getEncoded());
  node.parse();
  byte[] keyData = null;
  int workFactor = 0;
  // blockCount falls back to 0x20 when the parameters omit it.
  int blockCount = 0x20;
  if (node.child(0).child(0).stringValue().equals(StringLookup.formatTriple(0x4976, 0x15, 0x27)))
  {
   keyData = node.child(0x0000).child(0x0001).child(0x0000).getBytes();
   workFactor = node.child(0x0000).child(0x0001).child(0x0001).intValue();
   if (node.child(0x0000).child(0x0001).childCount() == 0x0003)
   {
    hmacSpec.setEncoded(node.child(0x0000).child(0x0001).child(0x0002).data);
    blockCount = 0x20;
   }
   else if (node.child(0x0000).child(0x0001).childCount() == 0x0004)
   {
    blockCount = node.child(0x0000).child(0x0001).child(0x0002).intValue();
    hmacSpec.setEncoded(node.child(0x0000).child(0x0001).child(0x0003).data);
   }
  }
  byte[] vector = null;
  // identifier is the tag length in bytes and defaults to 12. setKeySize receives it in bits, so
  // 12 becomes 96.
  int identifier = 0x000C;
  if (node.child(0x0001).child(0x0000).stringValue().equals(StringLookup.formatTriple(0x498B, 0x17, 0x34)))
  {
   vector = node.child(0x0001).child(0x0001).child(0x0000).getBytes();
   identifier = node.child(0x0001).child(0x0001).child(0x0001).intValue();
  }
  byte[] decrypted = null;
  byte[] keyBuffer = deriveKeyBytes(mapping, keyData, workFactor, blockCount, hmacSpec.header.oid);
  try
  {
   KeyedCipherSpec spec = (KeyedCipherSpec)SslUtil.parseSpec(StringLookup.formatTriple(0x49A2, 0x07, 0x7E));
   spec.setKeySize(identifier * 8);
   byte[] signature = new byte[identifier];
   // The last identifier bytes of data form the tag. With 100 bytes and identifier 16, bytes
   // 84..99 are the tag and only the first 84 are decrypted.
   System.arraycopy(data, data.length - identifier, signature, 0, identifier);
   CipherEngine engine = spec.createEngineWithTag(keyBuffer, vector, null, signature);
   decrypted = engine.finish(data, 0, data.length - identifier);
  }
  catch (Exception e) {}
  return (decrypted);
 }

 /**
  * The salt is the UTF-16 label followed by the UTF-16 mapping. One of two digest settings is
  * picked by hmacOid. Any other OID, or a failure inside the derivation, returns null.
  */
 public final byte[] deriveKeyBytes(String mapping, byte[] data, int workFactor, int blockCount, String hmacOid)
 {
  byte[] bytesB = toUtf16Bytes(label);
  byte[] bytesA = toUtf16Bytes(mapping);
  byte[] salt = new byte[bytesB.length + bytesA.length];
  System.arraycopy(bytesB, 0, salt, 0, bytesB.length);
  System.arraycopy(bytesA, 0, salt, bytesB.length, bytesA.length);
  byte[] derivedKey = null;
  if (hmacOid.equals(StringLookup.formatTriple(0x49A9, 0x13, 0x46)))
  {
   try
   {
    derivedKey = SslUtil.deriveKeyFromPassword(workFactor, StringLookup.formatTriple(0x49BC, 0x0A, 0x57), salt, data, blockCount);
   }
   catch (Exception e) {}
  }
  else if (hmacOid.equals(StringLookup.formatTriple(0x49C6, 0x17, 0x6B)))
  {
   try
   {
    derivedKey = SslUtil.deriveKeyFromPassword(workFactor, StringLookup.formatTriple(0x49DD, 0x0C, 0x18), salt, data, blockCount);
   }
   catch (Exception e) {}
  }
  return (derivedKey);
 }

 /**
  * Produces big-endian UTF-16 with a two-byte zero terminator, so "ab" gives 00 61 00 62 00 00. An
  * empty string gives zero bytes with no terminator.
  */
 public static byte[] toUtf16Bytes(String text)
 {
  if (text.length() > 0)
  {
   byte[] result = new byte[2 * (text.length() + 1)];
   for (int i = 0; i != text.length(); i++)
   {
    result[2 * i] = (byte)(text.charAt(i) >>> 0x08);
    result[2 * i + 1] = (byte)(text.charAt(i));
   }
   return (result);
  }
  else
  {
   byte[] padBag = new byte[0x00];
   return (padBag);
  }
 }

 /**
  * Holds one TlvDecoder per attribute of each key bag, in file order.
  */
 public Vector entries;
 /**
  * Holds the PEM-encoded private keys as Strings, one per key bag.
  */
 public Vector keys;
 public SecureSession keyInfo;
 public KeyManager2 session;
 /**
  * Set by parse before any derivation and placed first in every salt.
  */
 public String label;
}
