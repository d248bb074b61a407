/*
 * Parses and re-encodes a tag-0x30 structure made of an OID, a content element whose codec is
 * chosen by that OID, and an optional element. The optional element is decoded only when its first
 * byte is 0x31. Each stage returns early while its reader is not done, and the fields keep
 * progress between calls. encodeTo writes the same parts back in the same order.
 */
package crypto;

public class DecryptingNode extends BerReader
{
 public DecryptingNode()
 {
  reader = new OidValue();
  filter = new ChainedCodec2(0xA0);
  codec = new SequenceValueV2();
  tag = 0x30;
  headerChecked = false;
 }

 @Override
 public int parseBody(byte[] data, int offset)
 {
  int index = reader.readValue(data, offset);
  if (!reader.done) return (index);

  // Any OID other than the three known constants is rejected, with the OID appended to the
  // message.
  if (reader.oid.equals(StringConstants.stringConstant41))
  {
   index = filter.decodeWith(data, index, new PairCodec());
   if (!filter.done) return (index);
  }
  else if (reader.oid.equals(StringConstants.stringConstant42))
  {
   index = filter.decodeWith(data, index, new ChainedCodec3());
   if (!filter.done) return (index);
  }
  else if (reader.oid.equals(StringConstants.stringConstant40))
  {
   index = filter.decodeWith(data, index, new ExtensionMarker());
   if (!filter.done) return (index);
  }
  else
   throw new ValidationException(0x00E0, TripleFormatter.formatTripleSeventeenth(0x004C, 0x002C, 0x0043) + reader.oid);


  if (index < data.length)
  {
   // headerChecked makes the 0x31 test happen once, on the first byte after the content element.
   // Later calls then never re-test a byte from the middle of the element.
   if (!headerChecked)
   {
    if ((data[index] & 0xff) == 0x31)
      codec.definite = true;
    else
      codec.definite = false;

    headerChecked = true;
   }

   if (codec.definite)
   {
     index = codec.readValue(data, index);
     if (!codec.done) return (index);
   }
  }

  // On every path that is not waiting for more input, the end-of-contents handling is left to
  // readEoc.
  return (readEoc(data, index));
 }

 @Override
 public void encodeTo(BerNode node) throws ValidationException
 {
  BerNode ssdNode = new BerNode();
  ssdNode.writeOid(reader.oid);

  filter.encodeTo(ssdNode);

  if (codec.definite)
  {
   // The optional element is written back with tag 0x31, the same byte that enabled it during
   // parsing.
   codec.tag = 0x31;
   codec.encodeTo(ssdNode);
  }

  ssdNode.tag = tag;
  node.writeBytes(ssdNode.toBytes());
 }

 public boolean headerChecked;
 public OidValue reader;
 public ChainedCodec2 filter;
 public SequenceValueV2 codec;
}
