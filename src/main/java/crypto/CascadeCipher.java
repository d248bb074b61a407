package crypto;

/**
 * BER SEQUENCE (tag 48) of three integer fields, parsed in order.
 */
public class CascadeCipher extends BerReader {
   public IntField firstStage = new IntField();
   public IntField secondStage = new IntField();
   public IntField thirdStage = new IntField();

   public CascadeCipher() {
      this.tag = 48;
   }

   @Override
   public int parseBody(byte[] data, int pos) {
      pos = this.firstStage.parse(data, pos);
      if (!this.firstStage.done) {
         return pos;
      } else {
         pos = this.secondStage.parse(data, pos);
         if (!this.secondStage.done) {
            return pos;
         } else {
            pos = this.thirdStage.parse(data, pos);
            // The end-of-contents marker is read only after all three fields are done.
            return !this.thirdStage.done ? pos : this.readEoc(data, pos);
         }
      }
   }

   @Override
   public void encodeTo(BerNode out) throws ValidationException {
      BerNode node = new BerNode();
      node.add(this.firstStage.value, this.firstStage.tag);
      node.add(this.secondStage.value, this.secondStage.tag);
      node.add(this.thirdStage.value, this.thirdStage.tag);
      node.tag = this.tag;
      out.write(node.encode());
   }
}
