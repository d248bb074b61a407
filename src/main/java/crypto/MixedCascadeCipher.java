/*
 * Reads and writes a BER SEQUENCE (tag 48) of three fields of different types, read in order; when
 * a field is incomplete, parsing stops at the position it reached.
 */
package crypto;

public class MixedCascadeCipher extends BerReader {
   public ResultDefaults firstStage = new ResultDefaults();
   public StreamFilterImpl secondStage = new StreamFilterImpl();
   public ChunkedDecoder thirdStage;

   public MixedCascadeCipher() {
      this.tag = 48;
      this.thirdStage = new ChunkedDecoder();
      // 128 is context-specific tag [0] in primitive form.
      this.thirdStage.tag = 128;
   }

   @Override
   public int parseBody(byte[] data, int pos) {
      pos = this.firstStage.readValue(data, pos);
      if (!this.firstStage.done) {
         return pos;
      } else {
         pos = this.secondStage.readValue(data, pos);
         if (!this.secondStage.done) {
            return pos;
         } else {
            pos = this.thirdStage.readValue(data, pos);
            return !this.thirdStage.done ? pos : this.readEoc(data, pos);
         }
      }
   }

   @Override
   public void encodeTo(BerNode out) throws ValidationException {
      BerNode node = new BerNode();
      this.firstStage.encodeTo(node);
      this.secondStage.encodeTo(node);
      this.thirdStage.encodeTo(node);
      out.writeRaw(node.toBytes(), this.tag);
   }

   public MixedCascadeCipher(BerContext input) {
      this.tag = 48;
      this.thirdStage = new ChunkedDecoder(input);
      // This constructor uses 160, the constructed form of context tag [0], and builds the third
      // field from input.
      this.thirdStage.tag = 160;
   }
}
