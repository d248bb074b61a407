package crypto;

public class CipherEngine2 extends FeedbackModeCipher {
   public int[] roundKeys;

   /**
    * Create a new cipher engine with 8-byte blocks.
    *
    * @param key       the secret key
    * @param iv        the IV bytes
    * @param mode      the cipher mode
    * @param ivmode    the IV mode
    * @param ivadd     passed on to the base cipher
    */
   public CipherEngine2(byte[] key, byte[] iv, int mode, int ivmode, int ivadd) {
      // Block size and the second size argument are both 8 bytes.
      super(iv, 8, 8, mode, ivmode, ivadd);
      this.roundKeys = WordCipher.expandKey(key);
      this.finished = true;
   }

   @Override
   public void transformBlock() throws Exception {
      // Modes 3, 4 and 6 use cryptBlock. Every other mode runs the round sequence below.
      if (this.mode != 4 && this.mode != 3 && this.mode != 6) {
         byte[] data = this.counter;
         int[] keys = this.roundKeys;
         int[] block = new int[4];

         int round;
         for(round = 0; round < block.length; ++round) {
            // Four words taken at byte offsets 0, 2, 4 and 6, which covers the whole 8-byte block.
            block[round] = WordCipher.readWord(data, round * 2);
         }

         // The round counter starts at 63 and is threaded through every round call below.
         round = 63;

         // The rounds run as 5, then a half-round, then 6, then a half-round, then 5. Changing
         // this order changes the output.
         for(int j = 0; j < 5; ++j) {
            round = WordCipher.round(block, keys, round);
         }

         WordCipher.halfRound(block, keys);

         for(int j = 0; j < 6; ++j) {
            round = WordCipher.round(block, keys, round);
         }

         WordCipher.halfRound(block, keys);

         for(int j = 0; j < 5; ++j) {
            // In the last group the counter is masked to its low 8 bits.
            round = WordCipher.round(block, keys, round) & 255;
         }

         for(int k = 0; k < 4; ++k) {
            WordCipher.writeWord(block[k], data, k * 2);
         }

      } else {
         WordCipher.cryptBlock(this.counter, this.roundKeys);
      }
   }
}
