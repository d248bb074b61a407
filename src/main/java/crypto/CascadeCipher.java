/*
 * Reads and writes a BER constructed value with tag 48 (universal SEQUENCE) that holds three
 * integer fields, always in the order first, second, third.
 */
package crypto;

public class CascadeCipher extends BerReader {
   public IntField firstStage = new IntField();
   public IntField secondStage = new IntField();
   public IntField thirdStage = new IntField();

   public CascadeCipher() {
      this.tag = 48;
   }

   @Override
   public int parseBody(byte[] data, int pos) {
      // Each field's done flag gates the next one, so partial input returns the position reached
      // and leaves the later fields unread for a later call to continue.
      pos = this.firstStage.readValue(data, pos);
      if (!this.firstStage.done) {
         return pos;
      } else {
         pos = this.secondStage.readValue(data, pos);
         if (!this.secondStage.done) {
            return pos;
         } else {
            pos = this.thirdStage.readValue(data, pos);
            // The end-of-contents check runs only once the third field is complete.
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
}
