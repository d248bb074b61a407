/*
 * Reads and writes a BER SEQUENCE (tag 0x30) of up to four context-tagged fields, [0] to [3],
 * holding an algorithm, parameters and two integers. parseBody reads each optional field in turn
 * and passes its inner contents to the matching member. encodeTo writes each field into a child
 * node and appends the encoded sequence to the given node.
 */
package crypto;

public class TaggedAlgorithmSequence extends BerReader
{
  public AlgorithmHolder keyAlgorithm = new AlgorithmHolder();
  public SessionSettings parameters = new SessionSettings();
  public IntField firstValue = new IntField();
  public IntField secondValue = new IntField();
  
  public TaggedAlgorithmSequence()
  {
    keyAlgorithm.header.oid = StringConstants.defaultOid;
    this.keyAlgorithm.content.definite = false;
    // A parsed sequence keeps these defaults, 20 and 1, when [2] or [3] is absent.
    this.firstValue.value = 20;
    this.secondValue.value = 1;
    this.tag = 0x30;
  }

  @Override
  public int parseBody(byte[] data, int offset)
  {
    // Each check reads at the offset left by the previous field, so fields must come in ascending
    // tag order; a tag out of order is left unread.
    if ((data[offset] & 0xff) == 0xa0) {
      BerReader br = new BerReader();
      br.tag = 0xa0;
      offset = br.readValue(data, offset);
      this.keyAlgorithm.setContents(br.contents);
    }

    if (readUnsignedByte(data, offset) == 0xa1)
    {
      BerReader br = new BerReader();
      br.tag = 0xa1;
      offset = br.readValue(data, offset);
      this.parameters.setContents(br.contents);
    }

    if (readUnsignedByte(data, offset) == 0xa2) {
      BerReader br = new BerReader();
      br.tag = 0xa2;
      offset = br.readValue(data, offset);
      this.firstValue.setContents(br.contents);
    }

    if (readUnsignedByte(data, offset) == 0xa3) {
      BerReader br = new BerReader();
      br.tag = 0xa3;
      offset = br.readValue(data, offset);
      this.secondValue.setContents(br.contents);
    }

    done = true;
    return offset;
  }

  @Override
  public void encodeTo(BerNode node) throws ValidationException
  {
    BerNode seq = new BerNode();

    // [0] and [1] are written only when their OID differs from the default, while [2] and [3] are
    // always written, even with the default values.
    if (keyAlgorithm != null && !keyAlgorithm.header.oid.equals(StringConstants.defaultOid)) {
      BerNode ded = new BerNode();
      keyAlgorithm.encodeTo(ded);
      ded.tag = 0xa0;
      seq.add(ded.getEncoded());
    }

    if (parameters != null)
    {
      if (parameters.settings != null)
      {
        if (!parameters.settings.header.oid.equals(StringConstants.defaultOid)) {
          BerNode ded = new BerNode();
          parameters.encodeTo(ded);
          ded.tag = 0xa1;
          seq.add(ded.getEncoded());
        }
      }

    }

    BerNode fieldVal = new BerNode();
    fieldVal.writeTagged(firstValue.value, firstValue.tag);
    fieldVal.tag = 0xa2;
    seq.add(fieldVal.getEncoded());

    BerNode fieldVal2 = new BerNode();
    fieldVal2.writeTagged(secondValue.value, secondValue.tag);
    fieldVal2.tag = 0xa3;
    seq.add(fieldVal2.getEncoded());

    seq.tag = this.tag;

    node.add(seq.getEncoded());
  }
}
