/*
 * Decrypts the whole buffer held by the FeedbackModeCipher base in place with XXTEA, using a key
 * packed into four ints at construction. For modes 3, 4 and 6, the buffer goes through
 * XteaEngine2.xteaBlock instead.
 */
package crypto;

public class XxteaDecryptor extends FeedbackModeCipher {
    public int[] key;

    public XxteaDecryptor(byte[] key, byte[] buffer, int mode, int feedbackBits, int n) {
      super(buffer, buffer.length, buffer.length, mode, feedbackBits, n);
      this.key = new int[4];
      XteaEngine2.readWords(key, this.key);
      this.finished = true;
    }

    @Override
    public void transformBlock() throws Exception {
      if (this.mode == 4 || this.mode == 3 || this.mode == 6) {
        XteaEngine2.xteaBlock(this.counter, this.key);
        return;
      } 
      // XXTEA block decryption over the whole buffer
      byte[] data = this.counter;
      int[] key = this.key;
      // n counts whole 32-bit words; a buffer under 4 bytes gives n = 0, and the division below
      // then throws ArithmeticException.
      int n = data.length >>> 2;
      // The round count shrinks as the buffer grows: n = 2 gives 32 rounds and n = 8 gives 12.
      int rounds = 6 + 52 / n;
      // sum starts at its value after the last encryption round and steps back once per round; int
      // wraparound makes it reach exactly zero, which ends the loop.
      int sum = -1640531527 * rounds;
      int y = 0;
      int[] v = new int[n];
      for (int i = 0; i < n; i++)
        v[i] = XteaEngine2.readBigEndianInt(data, i * 4); 
      y = v[0];
      while (sum != 0) {
        // Together with the word index, e picks which of the four key words is mixed into each
        // word.
        int e = sum >>> 2 & 0x3;
        int p;
        int z;
        // Words are undone from last to second, each using its left neighbour z and y, the word
        // updated just before it (v[0] on the first step).
        for (p = n - 1; p > 0; p--) {
          z = v[p - 1];
          y = v[p] -= (((key[p & 0x3 ^ e] ^ z) + (y ^ sum)) ^ ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)));
        } 
        z = v[n - 1];
        // After the inner loop p is 0, so the first word takes the last word as its left
        // neighbour, closing the ring.
        y = v[0] -= (((key[p & 0x3 ^ e] ^ z) + (y ^ sum)) ^ ((z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4)));
        sum -= -1640531527;
      } 
      for (int k = 0; k < n; k++)
        XteaEngine2.writeBigEndianInt(v[k], data, k * 4); 
    }
  }
