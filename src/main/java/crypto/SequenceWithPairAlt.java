/*
 * Reads and writes a SEQUENCE that holds an AlgorithmHolder followed by an EmptyVariant.
 */
package crypto;

public class SequenceWithPairAlt extends BerReader {
   public AlgorithmHolder header = new AlgorithmHolder();
   public EmptyVariant body = new EmptyVariant();

   public SequenceWithPairAlt() {
      tag = 0x30;
   }

   @Override
   public int parseBody(byte[] src, int pos) {
      // Each later part is read only once the earlier one is done, so on incomplete input the
      // returned position stops where parsing paused.
      pos = header.readValue(src, pos);
      if (header.done) {
         pos = body.readValue(src, pos);
         if (body.done) {
            pos = readEoc(src, pos);
         }
      }
      return pos;
   }

   @Override
   public void encodeTo(BerNode node) throws ProtocolException {
      BerNode wrapper = new BerNode();

      header.encodeTo(wrapper);
      wrapper.writeField(body.contents, body.tag);
      wrapper.tag = tag;
      node.appendNode(wrapper.build());
   }
}
