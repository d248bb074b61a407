/*
 * Computes a 16-byte hash by collecting input into 64-byte blocks and compressing each full block
 * into a four-word state; finalDigest then pads the data, appends the bit length and outputs the
 * state. The compression is the three-round MD4 function. update2, transformBlock and finalDigest
 * share buffer6, offset, byteCount and state. finalDigest zeroes the state, so reset must run
 * before the object hashes anything else.
 */
package crypto;

public class MD5Digest extends StreamDigest {
   /**
    * Four 32-bit chaining words; reset loads them and each block adds to them.
    */
   public int[] state;
   /**
    * Holds the block being filled; offset counts the bytes already in it.
    */
   public byte[] buffer6;
   /**
    * Scratch space for the 16 little-endian words decoded from one block.
    */
   public int[] words;
   public int offset;
   /**
    * Total input bytes so far; finalDigest turns it into a bit count for the padding.
    */
   public long byteCount;

   public MD5Digest() {
      this.state = new int[4];
      this.buffer6 = new byte[64];
      this.words = new int[16];
      this.offset = 0;
      this.byteCount = 0L;
      this.count = 128;
      this.reset();
   }

   @Override
   public void reset() {
      this.offset = 0;
      this.byteCount = 0L;
      // Standard initial chaining values 0x67452301, 0xEFCDAB89, 0x98BADCFE and 0x10325476,
      // written as signed ints.
      this.state[0] = 1732584193;
      this.state[1] = -271733879;
      this.state[2] = -1732584194;
      this.state[3] = 271733878;
   }

   // Compresses the 64-byte block in buffer6 into the state (three rounds of 16 steps)
   public final void transformBlock() {
      int a = this.state[0];
      int b = this.state[1];
      int c = this.state[2];
      int d = this.state[3];
      int index = 0;

      // Each word is built little-endian, with byte 0 as the low byte; the masks drop the sign
      // extension from byte-to-int promotion, so a byte 0x80 adds 0x80 and not 0xFFFFFF80.
      for (int pos = 0; index < 16; index++) {
         this.words[index] = this.buffer6[pos++] << 0 & 255 | this.buffer6[pos++] << 8 & '\uff00' | this.buffer6[pos++] << 16 & 16711680 | this.buffer6[pos++] << 24 & -16777216;
      }

      // Round 1 uses F(x,y,z) = (x&y)|(~x&z), which picks y or z bit by bit, on words 0 to 15 with
      // rotations 3, 7, 11 and 19; the step variables take the roles a, d, c, b in turn. Step 8
      // writes F with its operands swapped, which gives the same value.
      int t = a + this.words[0] + (b & c | ~b & d);
      int step1 = t << 3 | t >>> 29;
      t = d + this.words[1] + (step1 & b | ~step1 & c);
      int step2 = t << 7 | t >>> 25;
      t = c + this.words[2] + (step2 & step1 | ~step2 & b);
      int step3 = t << 11 | t >>> 21;
      t = b + this.words[3] + (step3 & step2 | ~step3 & step1);
      int step4 = t << 19 | t >>> 13;
      t = step1 + this.words[4] + (step4 & step3 | ~step4 & step2);
      int step5 = t << 3 | t >>> 29;
      t = step2 + this.words[5] + (step5 & step4 | ~step5 & step3);
      int step6 = t << 7 | t >>> 25;
      t = step3 + this.words[6] + (step6 & step5 | ~step6 & step4);
      int step7 = t << 11 | t >>> 21;
      t = step4 + this.words[7] + (~step7 & step5 | step7 & step6);
      int step8 = t << 19 | t >>> 13;
      t = step5 + this.words[8] + (step8 & step7 | ~step8 & step6);
      int step9 = t << 3 | t >>> 29;
      t = step6 + this.words[9] + (step9 & step8 | ~step9 & step7);
      int step10 = t << 7 | t >>> 25;
      t = step7 + this.words[10] + (step10 & step9 | ~step10 & step8);
      int step11 = t << 11 | t >>> 21;
      t = step8 + this.words[11] + (step11 & step10 | ~step11 & step9);
      int step12 = t << 19 | t >>> 13;
      t = step9 + this.words[12] + (step12 & step11 | ~step12 & step10);
      int step13 = t << 3 | t >>> 29;
      t = step10 + this.words[13] + (step13 & step12 | ~step13 & step11);
      int step14 = t << 7 | t >>> 25;
      t = step11 + this.words[14] + (step14 & step13 | ~step14 & step12);
      int step15 = t << 11 | t >>> 21;
      t = step12 + this.words[15] + (step15 & step14 | ~step15 & step13);
      int step16 = t << 19 | t >>> 13;
      // Round 2 uses the majority function with constant 0x5A827999 on words in column order 0, 4,
      // 8, 12, 1, 5 and so on, with rotations 3, 5, 9 and 13.
      t = step13 + this.words[0] + 1518500249 + (step16 & step15 | step16 & step14 | step15 & step14);
      int step17 = t >>> 29 | t << 3;
      t = step14 + this.words[4] + 1518500249 + (step17 & step16 | step17 & step15 | step16 & step15);
      int step18 = t >>> 27 | t << 5;
      t = step15 + this.words[8] + 1518500249 + (step18 & step17 | step18 & step16 | step17 & step16);
      int step19 = t >>> 23 | t << 9;
      t = step16 + this.words[12] + 1518500249 + (step19 & step18 | step19 & step17 | step18 & step17);
      int step20 = t >>> 19 | t << 13;
      t = step17 + this.words[1] + 1518500249 + (step20 & step19 | step20 & step18 | step19 & step18);
      int step21 = t >>> 29 | t << 3;
      t = step18 + this.words[5] + 1518500249 + (step21 & step20 | step21 & step19 | step20 & step19);
      int step22 = t >>> 27 | t << 5;
      t = step19 + this.words[9] + 1518500249 + (step22 & step21 | step22 & step20 | step21 & step20);
      int step23 = t >>> 23 | t << 9;
      t = step20 + this.words[13] + 1518500249 + (step23 & step22 | step23 & step21 | step22 & step21);
      int step24 = t >>> 19 | t << 13;
      t = step21 + this.words[2] + 1518500249 + (step24 & step23 | step24 & step22 | step23 & step22);
      int step25 = t >>> 29 | t << 3;
      t = step22 + this.words[6] + 1518500249 + (step25 & step24 | step25 & step23 | step24 & step23);
      int step26 = t >>> 27 | t << 5;
      t = step23 + this.words[10] + 1518500249 + (step26 & step25 | step26 & step24 | step25 & step24);
      int step27 = t >>> 23 | t << 9;
      t = step24 + this.words[14] + 1518500249 + (step27 & step26 | step27 & step25 | step26 & step25);
      int step28 = t >>> 19 | t << 13;
      t = step25 + this.words[3] + 1518500249 + (step28 & step27 | step28 & step26 | step27 & step26);
      int step29 = t >>> 29 | t << 3;
      t = step26 + this.words[7] + 1518500249 + (step29 & step28 | step29 & step27 | step28 & step27);
      int step30 = t >>> 27 | t << 5;
      t = step27 + this.words[11] + 1518500249 + (step30 & step29 | step30 & step28 | step29 & step28);
      int step31 = t >>> 23 | t << 9;
      t = step28 + this.words[15] + 1518500249 + (step31 & step30 | step31 & step29 | step30 & step29);
      int step32 = t >>> 19 | t << 13;
      // Round 3 XORs the three other words and adds constant 0x6ED9EBA1, on words in order 0, 8,
      // 4, 12, 2, 10 and so on, with rotations 3, 9, 11 and 15.
      t = step29 + this.words[0] + 1859775393 + (step32 ^ step31 ^ step30);
      int step33 = t >>> 29 | t << 3;
      t = step30 + this.words[8] + 1859775393 + (step33 ^ step32 ^ step31);
      int step34 = t >>> 23 | t << 9;
      t = step31 + this.words[4] + 1859775393 + (step34 ^ step33 ^ step32);
      int step35 = t >>> 21 | t << 11;
      t = step32 + this.words[12] + 1859775393 + (step35 ^ step34 ^ step33);
      int step36 = t >>> 17 | t << 15;
      t = step33 + this.words[2] + 1859775393 + (step36 ^ step35 ^ step34);
      int step37 = t >>> 29 | t << 3;
      t = step34 + this.words[10] + 1859775393 + (step37 ^ step36 ^ step35);
      int step38 = t >>> 23 | t << 9;
      t = step35 + this.words[6] + 1859775393 + (step38 ^ step37 ^ step36);
      int step39 = t >>> 21 | t << 11;
      t = step36 + this.words[14] + 1859775393 + (step39 ^ step38 ^ step37);
      int step40 = t >>> 17 | t << 15;
      t = step37 + this.words[1] + 1859775393 + (step40 ^ step39 ^ step38);
      int step41 = t >>> 29 | t << 3;
      t = step38 + this.words[9] + 1859775393 + (step41 ^ step40 ^ step39);
      int step42 = t >>> 23 | t << 9;
      t = step39 + this.words[5] + 1859775393 + (step42 ^ step41 ^ step40);
      int step43 = t >>> 21 | t << 11;
      t = step40 + this.words[13] + 1859775393 + (step43 ^ step42 ^ step41);
      int step44 = t >>> 17 | t << 15;
      t = step41 + this.words[3] + 1859775393 + (step44 ^ step43 ^ step42);
      int step45 = t >>> 29 | t << 3;
      t = step42 + this.words[11] + 1859775393 + (step45 ^ step44 ^ step43);
      int step46 = t >>> 23 | t << 9;
      t = step43 + this.words[7] + 1859775393 + (step46 ^ step45 ^ step44);
      int step47 = t >>> 21 | t << 11;
      t = step44 + this.words[15] + 1859775393 + (step47 ^ step46 ^ step45);
      int step48 = t >>> 17 | t << 15;
      // The last four steps updated a, d, c and b in that order, so step45, step48, step47 and
      // step46 are the new a, b, c and d; adding them to the old state is the feed-forward.
      this.state[0] += step45;
      this.state[1] += step48;
      this.state[2] += step47;
      this.state[3] += step46;
      // Clearing offset lets update2 and finalDigest fill the next block from the start.
      this.offset = 0;
   }

   @Override
   public void update2(byte[] data, int off, int len) {
      while (len > 0) {
         // The chunk is capped by the space left in the block; with offset 60 and len 10, it
         // copies 4 bytes and compresses, then copies 6 bytes into a fresh block.
         int chunk = Math.min(len, 64 - this.offset);
         System.arraycopy(data, off, this.buffer6, this.offset, chunk);
         len -= chunk;
         off += chunk;
         this.byteCount += chunk;
         this.offset += chunk;
         // transformBlock sets offset back to 0, so the loop keeps filling from the start of the
         // buffer.
         if (this.offset == 64) {
            this.transformBlock();
         }
      }
   }

   @Override
   public byte[] finalDigest() {
      byte[] buf = this.buffer6;
      // Appends the 0x80 marker byte (Byte.MIN_VALUE) right after the data.
      int pos = this.offset++;
      buf[pos] = Byte.MIN_VALUE;
      // If the marker leaves offset past 56, the 8 length bytes don't fit, so this block is
      // zero-filled and compressed first. For 60 data bytes, the marker goes at 60 and that block
      // is flushed; the second block then holds 56 zeros and the length.
      if (this.offset > 56) {
         while (this.offset < 64) {
            this.buffer6[this.offset++] = 0;
         }

         this.transformBlock();
      }

      while (this.offset < 56) {
         this.buffer6[this.offset++] = 0;
      }

      // The length is stored in bits; for example, 3 input bytes become 24.
      this.byteCount *= 8L;

      // The loop makes two passes to write the 64-bit bit count little-endian: the low 32 bits go
      // in bytes 56–59, then the shift by 32 puts the high half in bytes 60–63.
      for (; this.offset < 64; this.byteCount >>>= 32) {
         this.buffer6[this.offset++] = (byte)((int)(255L & this.byteCount));
         this.buffer6[this.offset++] = (byte)((int)(this.byteCount >>> 8));
         this.buffer6[this.offset++] = (byte)((int)(this.byteCount >>> 16));
         this.buffer6[this.offset++] = (byte)((int)(this.byteCount >>> 24));
      }

      this.transformBlock();
      // The result replaces the inherited buffer field and holds each state word little-endian,
      // with state[0] first.
      this.buffer = new byte[16];
      int out = 0;

      for (int i = 0; i < 4; i++) {
         this.buffer[out++] = (byte)(this.state[i] & 255);
         this.buffer[out++] = (byte)(this.state[i] >>> 8);
         this.buffer[out++] = (byte)(this.state[i] >>> 16);
         this.buffer[out++] = (byte)(this.state[i] >>> 24);
         // Zeroing the state after output is why a new hash needs reset first.
         this.state[i] = 0;
      }

      return this.buffer;
   }
}
