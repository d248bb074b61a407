/*
 * Runs AES-GCM as static steps over one shared StreamState. absorbData resets it and builds a
 * table of multiples of the hash key; encryptAes collects the IV; init turns the IV into the
 * initial counter block and hashes additional data; processBytes runs counter mode while hashing
 * the ciphertext; doFinal writes the tag. stream.length marks the phase (0 IV, 1 additional data,
 * 2 payload), and init, encryptAes, processBytes and doFinal throw TlsException when called in the
 * wrong phase. keyBytes holds the running hash, and gmult does the field multiply by table lookup.
 */
package crypto;

public class GcmCipher2
  extends AeadCipherBase
{
  public GcmCipher2() throws TlsException {}
		  
  /**
   * Indexed by the four bits shifted out of the low end in gmult; the entry, moved into the top 16
   * bits of the high half, folds those bits back in.
   */
  public static final long[] REDUCTION = {0x0000, 0x1c20, 0x3840, 0x2460, 0x7080, 0x6ca0, 0x48c0, 0x54e0, 0xe100, 0xfd20, 0xd940, 0xc560, 0x9180, 0x8da0, 0xa9c0, 0xb5e0};

  
  /**
   * Multiplies y in place by the hash key, one nibble at a time, from the low nibble of byte 15
   * toward byte 0; each step shifts the 128-bit accumulator four bits and XORs in the table entry
   * for the next nibble.
   */
  public static void gmult(StreamState stream, byte[] y) {
    int index = y[15] & 0xF;
    // msw takes the half kept in offsets, which ends up in bytes 8 to 15 of y; lsw takes the half
    // from sizes, written to bytes 0 to 7.
    long msw = stream.offsets[index];
    long lsw = stream.sizes[index];

    for (int q = 15; q >= 0; q--) {
      int low = y[q] & 0xF;
      int r = (y[q] & 255) >>> 4;
      
      // The very first nibble seeds the accumulator straight from the table, so only it skips this
      // shift step.
      if (q != 15) {
        // lsw is the high half: its low four bits move into the top of msw, and the four bits
        // dropped from msw come back through REDUCTION.
        long shifted = lsw >>> 4L ^ REDUCTION[(int)(msw & 0xFL)] << 48L;
        msw = (lsw << 60L | msw >>> 4L) ^ stream.offsets[low];
        lsw = shifted ^ stream.sizes[low];
      } 
      
      // The same shift and reduction again, then the high nibble r selects the entry to add.
      int carry = (int)(msw & 0xFL);
      long shiftedMsw = msw >>> 4L | lsw << 60L;
      long shiftedLsw = lsw >>> 4L ^ REDUCTION[carry] << 48L;
      msw = shiftedMsw ^ stream.offsets[r];
      lsw = shiftedLsw ^ stream.sizes[r];
    } 

    
    // lsw is written first, so bytes 0 to 7 get the high half of the product.
    writeInt((int)(lsw >>> 32L), y, 0);
    writeInt((int)lsw, y, 4);
    writeInt((int)(msw >>> 32L), y, 8);
    writeInt((int)msw, y, 12);
  }


  
  /**
   * Finishes the IV phase when length is 0, then hashes additional data; it may be called again
   * while length is 1, with a partial block carried over in position.
   */
  public static void init(StreamState stream, byte[] data) throws TlsException {
    if (stream.position > 16 || stream.position < 0) {
      throw new TlsException(EncodedStrings.decode(31, 18, 13));
    }
    if (stream.length == 0) {
      // A 12-byte IV is used directly. Any other length (isFinal cleared, or a total other than
      // 12) is hashed with a length block to form the initial counter.
      if (!stream.isFinal || stream.position != 12) {
        int x;
        // Flushes IV bytes buffered by encryptAes into the hash; totalBits counts bits, so 5
        // leftover bytes add 40.
        for (x = 0; x < stream.position; x++) {
          stream.keyBytes[x] = (byte)(stream.keyBytes[x] ^ stream.digestBytes[x]);
        }
        if (stream.position > 0) {
          stream.totalBits += (stream.position << 3);
          gmult(stream, stream.keyBytes);
        } 


        
        // The length block is eight zero bytes, then the IV length in bits as a big-endian 64-bit
        // value.
        for (x = 0; x < 8; x++) {
          stream.digestBytes[x] = 0;
        }
        
        writeInt((int)(stream.totalBits >>> 32L), stream.digestBytes, 8);
        writeInt((int)stream.totalBits, stream.digestBytes, 12);

        
        for (x = 0; x < 16; x++) {
          stream.keyBytes[x] = (byte)(stream.keyBytes[x] ^ stream.digestBytes[x]);
        }
        
        gmult(stream, stream.keyBytes);
        // The hash result becomes the counter block, and keyBytes is cleared so additional data
        // starts a fresh hash.
        System.arraycopy(stream.keyBytes, 0, stream.ivBytes, 0, 16);
        stream.keyBytes = new byte[16];
      }
      else {
        // For example, a 12-byte IV N gives the counter block N || 00 00 00 01.
        System.arraycopy(stream.digestBytes, 0, stream.ivBytes, 0, 12);
        stream.ivBytes[12] = 0;
        stream.ivBytes[13] = 0;
        stream.ivBytes[14] = 0;
        stream.ivBytes[15] = 1;
      } 

      
      // saltBytes keeps this initial counter for the tag in doFinal, while ivBytes is stepped once
      // per keystream block.
      System.arraycopy(stream.ivBytes, 0, stream.saltBytes, 0, 16);
      stream.digestBytes = new byte[16];
      stream.position = 0;
      // From here on, totalBits counts additional-data bits.
      stream.totalBits = 0L;


      
      stream.length = 1;
    } 
    // This check also runs on later calls, so a call made after processBytes has set length to 2
    // is rejected.
    if (stream.length != 1 || stream.position >= 16) {
      throw new TlsException(EncodedStrings.decode(49, 18, 47));
    }
    if (data == null) {
      data = new byte[0];
    }
    byte[] in = data;
    
    int b = 0;
    int i = 0;
    if (stream.position == 0) {
      // With no partial block pending, whole blocks are hashed straight from the input; in.length
      // & 0xFFFFFFF0 rounds down to a multiple of 16, so 37 becomes 32.
      for (; b < (in.length & 0xFFFFFFF0); b += 16) {
        for (byte byte0 = 0; byte0 < 16; byte0++) {
          stream.keyBytes[byte0] = (byte)(stream.keyBytes[byte0] ^ in[b + byte0]);
        }
        gmult(stream, stream.keyBytes);
        stream.totalBits += 128L;
      } 
      i += b;
    } 

    
    // Leftover bytes are XORed into the hash block at position. A completed block is multiplied at
    // once; otherwise it waits for the next call or for processBytes.
    for (; b < in.length; b++) {
      stream.keyBytes[stream.position] = (byte)(stream.keyBytes[stream.position] ^ in[i]);
      i++;
      stream.position++;
      if (stream.position == 16) {
        gmult(stream, stream.keyBytes);
        stream.position = 0;
        stream.totalBits += 128L;
      } 
    } 
  }
  
  /**
   * Resets the message fields of stream and builds the multiplication table; it must run before
   * encryptAes, and stream.indexes and stream.count must already hold what AesEngine.encryptBlock
   * needs.
   */
  public static void absorbData(StreamState stream) {
    stream.keyBytes = new byte[16];
    stream.ivBytes = new byte[16];
    stream.saltBytes = new byte[16];
    stream.digestBytes = new byte[16];
    stream.position = 0;
    stream.length = 0;
    // isFinal starts true; encryptAes clears it once the IV total passes 12 bytes.
    stream.isFinal = true;
    stream.totalBits = 0L;
    stream.processedBytes = 0L;

    
    stream.offsets = new long[16];
    stream.sizes = new long[16];
    stream.scratch = null;


    
    // From -1, the decrements in incrementCounter move away from zero, so its zero check is not
    // reached until the int wraps.
    stream.marker = -1;
    
    byte[] params = new byte[16];
    
    // Encrypting a zero block gives the hash key that gmult multiplies by.
    AesEngine.encryptBlock(params, stream.indexes, stream.count);

    
    long msws = readUnsignedInt(params, 0);
    long msw = msws << 32L | readUnsignedInt(params, 4);
    long lsws = readUnsignedInt(params, 8);
    long lsw = lsws << 32L | readUnsignedInt(params, 12);

    
    // Index 8 (binary 1000) holds the key itself, with bytes 8 to 15 in offsets and bytes 0 to 7
    // in sizes.
    stream.offsets[8] = lsw;
    stream.sizes[8] = msw;
    


    
    int k;
    // Entries 4, 2 and 1 are the key shifted right by one, two and three bits across all 128 bits.
    // A bit falling off the low end is folded back by XORing the constant into the top of the high
    // half.
    for (k = 4; k > 0; k >>>= 1) {
      long f = lsw & 0x1L;
      lsw = lsw >>> 1L;
      lsw |= msw << 63L;
      msw >>>= 1L;
      
      msw ^= (f * -520093696L) << 32L;
      stream.offsets[k] = lsw;
      stream.sizes[k] = msw;
    } 

    
    // The other entries are XORs of these: entry j+k is entry k ^ entry j, so 3 = 2 ^ 1, 7 = 4 ^ 3
    // and 13 = 8 ^ 5; entry 0 stays zero.
    k = 2;
    while (k <= 8)
    {
      
      for (int j = 0; j < k; j++) {
        stream.offsets[j + k] = stream.offsets[k] ^ stream.offsets[j];
        stream.sizes[j + k] = stream.sizes[k] ^ stream.sizes[j];
      }
      
      k *= 2;
    }
  }



  
  /**
   * Completes the hash and writes the tag; only valid after processBytes has set length to 2.
   */
  public static void doFinal(StreamState stream, byte[] output) throws TlsException {
    if (stream.position > 16 || stream.position < 0) {
      throw new TlsException(EncodedStrings.decode(103, 18, 6));
    }
    if (stream.length != 2) {
      throw new TlsException(EncodedStrings.decode(121, 18, 105));
    }
    // position can be 16 here because processBytes defers the multiply of a completed block; that
    // adds 16 << 3 = 128 bits.
    if (stream.position > 0) {
      stream.processedBytes += (stream.position << 3);
      gmult(stream, stream.keyBytes);
    } 
    
    // The length block holds additional-data bits in bytes 0 to 7 and payload bits in bytes 8 to
    // 15.
    writeInt((int)(stream.totalBits >>> 32L), stream.digestBytes, 0);
    writeInt((int)stream.totalBits, stream.digestBytes, 4);
    writeInt((int)(stream.processedBytes >>> 32L), stream.digestBytes, 8);
    writeInt((int)stream.processedBytes, stream.digestBytes, 12);

    
    for (byte j = 0; j < 16; j++) {
      stream.keyBytes[j] = (byte)(stream.keyBytes[j] ^ stream.digestBytes[j]);
    }
    
    gmult(stream, stream.keyBytes);
    // The tag is the AES encryption of the saved initial counter XORed with the hash. An output
    // shorter than 16 bytes gets a truncated tag, for example the first 12 bytes.
    System.arraycopy(stream.saltBytes, 0, stream.digestBytes, 0, 16);
    AesEngine.encryptBlock(stream.digestBytes, stream.indexes, stream.count);
    
    for (byte i = 0; i < 16 && i < output.length; i = (byte)(i + 1)) {
      output[i] = (byte)(stream.digestBytes[i] ^ stream.keyBytes[i]);
    }
    // Setting length back to 0 means a further message has to start with encryptAes.
    stream.length = 0;
  }
  
  /**
   * Collects IV bytes before init; only allowed while length is 0, and may be called several
   * times.
   */
  public static void encryptAes(StreamState stream, byte[] data) throws TlsException {
    if (stream.length != 0) {
      throw new TlsException(EncodedStrings.decode(0, 13, 124));
    }
    if (stream.position < 0 || stream.position >= 16) {
      throw new TlsException(EncodedStrings.decode(13, 18, 15));
    }
    if (data == null) {
      data = new byte[0];
    }
    // An IV that totals more than 12 bytes forces the hashed-IV path in init.
    if (data.length + stream.position > 12) {
      stream.isFinal = false;
    }
    
    byte[] in = data;
    
    int b = 0;
    int i = 0;
    if (stream.position == 0) {
      for (; b < (in.length & 0xFFFFFFF0); b += 16) {
        for (byte byte0 = 0; byte0 < 16; byte0++) {
          stream.keyBytes[byte0] = (byte)(stream.keyBytes[byte0] ^ in[b + byte0]);
        }
        gmult(stream, stream.keyBytes);
        stream.totalBits += 128L;
      } 
      i += b;
    } 

    
    for (; b < in.length; b++) {
      // Unlike in init, leftover bytes are buffered in digestBytes rather than XORed in, so a
      // 12-byte IV stays intact for the direct counter block.
      stream.digestBytes[stream.position] = in[i];
      i++;
      stream.position++;
      if (stream.position == 16) {
        for (byte k = 0; k < 16; k++) {
          stream.keyBytes[k] = (byte)(stream.keyBytes[k] ^ stream.digestBytes[k]);
        }
        gmult(stream, stream.keyBytes);
        stream.position = 0;
        stream.totalBits += 128L;
      } 
    } 
  }
  
  /**
   * Runs counter mode and hashes the ciphertext in both directions. When encrypting, in is
   * plaintext and out receives ciphertext; when decrypting, out holds the ciphertext and the
   * plaintext is written into in. in.length sets the byte count either way.
   */
  public static void processBytes(StreamState stream, byte[] in, byte[] out, boolean encrypt) throws TlsException {
    if (stream.position > 16 || stream.position < 0) {
      throw new TlsException(EncodedStrings.decode(67, 18, 122));
    }
    
    // The first payload call closes the additional data: it hashes the pending partial block and
    // steps the counter, so the payload starts at the initial counter plus 1.
    if (stream.length == 1) {
      if (stream.position > 0) {
        stream.totalBits += (stream.position << 3);
        gmult(stream, stream.keyBytes);
      } 
      
      incrementCounter(stream);
      System.arraycopy(stream.ivBytes, 0, stream.digestBytes, 0, 16);
      
      AesEngine.encryptBlock(stream.digestBytes, stream.indexes, stream.count);
      stream.position = 0;
      stream.length = 2;
    } 
    if (stream.length != 2) {
      throw new TlsException(EncodedStrings.decode(85, 18, 69));
    }
    if (in == null) {
      in = new byte[0];
    }
    
    int b = 0;
    if (stream.position == 0) {
      if (encrypt) {
        // Each block is XORed with the keystream, its ciphertext is folded into the hash and
        // multiplied, and the next keystream block is made; processedBytes counts bits, 128 per
        // block.
        for (; b < (in.length & 0xFFFFFFF0); b += 16) {
          for (byte byte1 = 0; byte1 < 16; byte1++) {
            out[b + byte1] = (byte)(in[b + byte1] ^ stream.digestBytes[byte1]);
            stream.keyBytes[byte1] = (byte)(stream.keyBytes[byte1] ^ out[b + byte1]);
          } 
          
          stream.processedBytes += 128L;
          gmult(stream, stream.keyBytes);
          incrementCounter(stream);
          System.arraycopy(stream.ivBytes, 0, stream.digestBytes, 0, 16);
          
          AesEngine.encryptBlock(stream.digestBytes, stream.indexes, stream.count);
        } 
      } else {
        for (; b < (in.length & 0xFFFFFFF0); b += 16) {
          for (byte byte1 = 0; byte1 < 16; byte1++) {
            stream.keyBytes[byte1] = (byte)(stream.keyBytes[byte1] ^ out[b + byte1]);
            in[b + byte1] = (byte)(out[b + byte1] ^ stream.digestBytes[byte1]);
          } 
          
          stream.processedBytes += 128L;
          gmult(stream, stream.keyBytes);
          incrementCounter(stream);
          System.arraycopy(stream.ivBytes, 0, stream.digestBytes, 0, 16);
          
          AesEngine.encryptBlock(stream.digestBytes, stream.indexes, stream.count);
        } 
      } 
    }
    for (; b < in.length; b++) {
      // A used-up keystream block is replaced only when another byte arrives, so position can stay
      // 16 between calls.
      if (stream.position == 16) {
        stream.processedBytes += 128L;
        gmult(stream, stream.keyBytes);
        incrementCounter(stream);
        System.arraycopy(stream.ivBytes, 0, stream.digestBytes, 0, 16);
        
        AesEngine.encryptBlock(stream.digestBytes, stream.indexes, stream.count);
        stream.position = 0;
      } 
      if (encrypt) {
        out[b] = (byte)(in[b] ^ stream.digestBytes[stream.position]);
        stream.keyBytes[stream.position] = (byte)(stream.keyBytes[stream.position] ^ out[b]);
      } else {
        stream.keyBytes[stream.position] = (byte)(stream.keyBytes[stream.position] ^ out[b]);
        in[b] = (byte)(out[b] ^ stream.digestBytes[stream.position]);
      } 
      stream.position++;
    } 
  }

  /**
   * Reads four bytes big-endian into a long; the masks stop sign extension, so FF 00 00 01 gives
   * 4278190081, not a negative value.
   */
  public static long readUnsignedInt(byte[] data, int position) {
    long msw = (data[position + 0] << 24) & 0xFF000000L;
    msw |= (data[position + 1] << 16) & 0xFF0000L;
    msw |= (data[position + 2] << 8) & 0xFF00L;
    msw |= data[position + 3] & 0xFFL;
    return msw;
  }

  /**
   * Stores value big-endian in four bytes starting at position.
   */
  public static void writeInt(int value, byte[] data, int position) {
    data[position + 0] = (byte)(value >>> 24);
    data[position + 1] = (byte)(value >>> 16);
    data[position + 2] = (byte)(value >>> 8);
    data[position + 3] = (byte)value;
  }
  
  /**
   * Decrements marker, and throws once it is zero, before stepping the counter. The carry stops at
   * byte 12: ...00 00 00 FF becomes ...00 00 01 00, FF FF FF FF wraps to zero, and the first 12
   * bytes never change.
   */
  public static void incrementCounter(StreamState stream) throws TlsException {
    if (stream.marker == 0) {
      throw new TlsException(EncodedStrings.decode(139, 16, 44));
    }
    stream.marker--;
    // increment the 32-bit big-endian counter in the last four IV bytes
    for (int i = 15; i >= 12 && (++stream.ivBytes[i] & 0xFF) == 0; i--);
  }
}
