package crypto;

public class KeyStreamCipher extends FeedbackModeCipher2 {
   public Salsa20Core cipher;

   /**
    * Uses iv as the 64-byte keystream block buffer of the base class. The Salsa20 state is keyed
    * from key, iv and the starting block counter.
    */
   public KeyStreamCipher(byte[] key, byte[] iv, int offset, int length, long counter) {
      super(iv, 64, 64, offset, length, 64);
      this.cipher = new Salsa20Core();
      this.cipher.initState(key, iv, counter);
      this.ready = true;
      this.initialized = true;
   }

   @Override
   public void encryptBlock() throws Exception {
      // Refills iv with the next 64 keystream bytes.
      this.cipher.update(this.iv);
   }
}
