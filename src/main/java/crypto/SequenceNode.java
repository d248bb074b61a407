/*
 * Encodes a list of child filters as one ASN.1 SEQUENCE with tag 0x30. Each child is encoded into
 * a fresh node, and the built result is appended to the caller's node.
 */
package crypto;

/**
 * The Class SequenceNode.
 */
public class SequenceNode extends FilterChain {

   /**
    * Instantiates a new sequence node.
    */
   public SequenceNode() {
      tag = 0x30;
   }

   /*
    * (non-Javadoc)
    * 
    * @see crypto.FilterChain#createFilter()
    */
   @Override
   public BerReader createFilter() {
      return new Asn1Element();
   }

   /*
    * (non-Javadoc)
    * 
    * @see crypto.BerReader#encodeTo(crypto.BerNode)
    */
   @Override
   public void encodeTo(BerNode node) throws ProtocolException {
      BerNode wrapper = new BerNode();

      for (int i = 0; i < filters.size(); i++) {
         // Only Asn1Element children can be encoded, and any other filter type aborts with
         // ProtocolException code 222.
         if (!(filters.get(i) instanceof Asn1Element)) {
            throw new ProtocolException(222, TripleFormatter.formatTripleSeventeenth(0, 38, 47));
         }
         ((Asn1Element) filters.get(i)).encodeTo(wrapper);
      }
      wrapper.tag = tag;
      node.appendNode(wrapper.build());
   }
}
