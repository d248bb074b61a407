/*
 * Sets up a block cipher with an 18-word P-array and four 256-word S-boxes, and plugs it into the
 * feedback-mode base class. transformBlock rewrites the base class's 8-byte counter block in
 * place.
 */
package crypto;

public class BlowfishCipher2 extends FeedbackModeCipher {
  public int[] pArray;
  public int[] sBox0;
  public int[] sBox1;
  public int[] sBox2;
  public int[] sBox3;

  public BlowfishCipher2(byte[] key, byte[] iv, int flag, int bufferSize, int algorithmId) {
    super(iv, 8, 8, flag, bufferSize, algorithmId);
    this.pArray = new int[18];
    this.sBox0 = new int[256];
    this.sBox1 = new int[256];
    this.sBox2 = new int[256];
    this.sBox3 = new int[256];
    // initTables must fill the tables before expandKey mixes the key into them, so these two calls
    // keep this order.
    BlockCipher.initTables(pArray, sBox0, sBox1, sBox2, sBox3);
    BlockCipher.expandKey(key, null, pArray, sBox0, sBox1, sBox2, sBox3);
    this.finished = true;
  }

  @Override
  public void transformBlock() throws Exception {
    // Modes 3, 4 and 6 (counter) use the library's forward counter routine; the other modes take the
    // inverse path below.
    if (mode == 4 || mode == 3 || mode == 6) {
      BlockCipher.processBlock(counter, pArray, sBox0, sBox1, sBox2, sBox3);
    } else {
      // Rounds run with the P-array in reverse order
      byte[] data = counter;
      int[] s = pArray;
      int[] sb0 = sBox0;
      int[] sb1 = sBox1;
      int[] sb2 = sBox2;
      int[] sb3 = sBox3;
      int[] iL = {BlockCipher.readWord(data, 0)};
      int[] iR = {BlockCipher.readWord(data, 4)};
      iL[0] ^= s[17];
      // idx runs 16, 14, ..., 2, giving eight passes of two rounds each with subkeys idx and
      // idx-1. That leaves subkeys 17 and 0 for the steps before and after the loop.
      int idx = 16;
      while (idx > 0) {
        iR[0] = BlockCipher.round(s, sb0, sb1, sb2, sb3, iR[0], iL[0], idx);
        iL[0] = BlockCipher.round(s, sb0, sb1, sb2, sb3, iL[0], iR[0], idx - 1);
        idx -= 2;
      }
      iR[0] ^= s[0];
      // The halves are swapped, then stored back at offsets 0 and 4 of counter.
      int t = iL[0];
      iL[0] = iR[0];
      iR[0] = t;
      BlockCipher.writeWord(iL[0], data, 0);
      BlockCipher.writeWord(iR[0], data, 4);
    }
  }
}
