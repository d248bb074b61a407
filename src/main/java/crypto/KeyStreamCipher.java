package crypto;

public class KeyStreamCipher extends FeedbackModeCipher2 {
   public Salsa20Core cipher;

   /**
    * Uses the base class's block as the 64-byte keystream buffer. The Salsa20 state is keyed
    * from key, iv and the starting block counter.
    */
   public KeyStreamCipher(byte[] key, byte[] iv, int offset, int length, long counter) {
      super(iv, 64, 64, offset, length, 64);
      this.cipher = new Salsa20Core();
      this.cipher.initState(key, iv, counter);
      this.finished = true;
      this.ctr = true;
   }

   @Override
   public void encryptBlock() throws Exception {
      // Refills the block with the next 64 keystream bytes.
      this.cipher.update(this.counter);
   }
}
