/*
 * Transforms one 16-byte block held in counter in place, using a 40-word round-key array and a
 * 1024-entry table that the key fills at construction. Modes 3, 4 and 6 hand the block to
 * WordOps.process, and every other mode runs sixteen rounds inline with key whitening before and
 * after.
 */
package crypto;

public class BlockCipher2 extends FeedbackModeCipher {
   public int[] ek;
   public int[] s;

   public BlockCipher2(byte[] key, byte[] iv, int dir, int mode, int hash) {
      super(iv, 16, 16, dir, mode, hash);
      // Round keys: ek[0..7] whiten the input and output words, and ek[8..39] feed the rounds.
      ek = new int[40];
      s = new int[1024];
      WordOps.expandKey(key, ek, s);
      finished = true;
   }

   @Override
   public void transformBlock() throws Exception {
      // Modes 3, 4 and 6 take the shared processing path; other modes run the unrolled rounds
      // below.
      if (mode == 4 || mode == 3 || mode == 6) {
         WordOps.process(counter, ek, s);
         return;
      } else {
         int x0;
         int x1;
         int x2;
         int x3;
         int t0;
         int t1;
         int k;
         x0 = WordOps.readWord(counter, 0);
         x1 = WordOps.readWord(counter, 4);
         x2 = WordOps.readWord(counter, 8);
         x3 = WordOps.readWord(counter, 12);
         x0 ^= ek[4];
         x1 ^= ek[5];
         x2 ^= ek[6];
         x3 ^= ek[7];
         // Round keys are taken from the top down: eight loop iterations of two rounds each use
         // four keys apiece, so k runs from 39 down to 8.
         k = 39;
         for (int i = 0; i < 16; i += 2) {
            t0 = WordOps.lookup(s, x0, 0);
            t1 = WordOps.lookup(s, x1, 3);
            x3 ^= (t1 << 1) + t0 + ek[k--];
            x3 = (x3 >>> 1) | (x3 << 31); // ROR32
            x2 = (x2 << 1) | (x2 >>> 31); // ROL32
            x2 ^= t0 + t1 + ek[k--];
            t0 = WordOps.lookup(s, x2, 0);
            t1 = WordOps.lookup(s, x3, 3);
            x1 ^= (t1 << 1) + t0 + ek[k--];
            x1 = (x1 >>> 1) | (x1 << 31); // ROR32
            x0 = (x0 << 1) | (x0 >>> 31); // ROL32
            x0 ^= t0 + t1 + ek[k--];
         }
         // The output is whitened and written with its halves swapped, so x2 and x3 become the
         // first eight bytes.
         x2 ^= ek[0];
         x3 ^= ek[1];
         x0 ^= ek[2];
         x1 ^= ek[3];
         WordOps.writeWord(x2, counter, 0);
         WordOps.writeWord(x3, counter, 4);
         WordOps.writeWord(x0, counter, 8);
         WordOps.writeWord(x1, counter, 12);
      }
   }
}
