package crypto;

/**
 * The Class SequenceWithPair.
 */
public class SequenceWithPair extends BerReader {

   /** The header. */
   public OctetString header = new OctetString();

   /** The body. */
   public IntField body = new IntField();

   /**
    * Instantiates a new sequence with pair.
    */
   public SequenceWithPair() {
      tag = 0x30;
   }

   /*
    * (non-Javadoc)
    * 
    * @see crypto.BerReader#parseBody(byte[], int)
    */
   @Override
   public int parseBody(byte[] src, int pos) {
      // Each field is read only if the previous one completed; otherwise the partial position is
      // returned so parsing can resume.
      pos = header.readValue(src, pos);
      if (header.done) {
         pos = body.readValue(src, pos);
         if (body.done) {
            pos = readEoc(src, pos);
         }
      }
      return pos;
   }

   /* (non-Javadoc)
    * @see crypto.BerReader#encodeTo(crypto.BerNode)
    */
   @Override
   public void encodeTo(BerNode node) throws ProtocolException {
      BerNode wrapper = new BerNode();

      header.encodeTo(wrapper);
      // The integer is written from its raw value and tag rather than through the field's own
      // encoder.
      wrapper.writeValue(body.value, body.tag);
      wrapper.tag = tag;
      node.appendNode(wrapper.build());
   }
}
