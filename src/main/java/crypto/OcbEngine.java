/*
 * FeedbackModeCipher with ctr and finished set, whose block transform XORs the counter with bytes
 * from an Rc4Cipher keyed by key.
 */
package crypto;

public class OcbEngine extends FeedbackModeCipher {
    public Rc4Cipher keyMaterial;

    public OcbEngine(byte[] key, byte[] iv, int offset, int length) {
        super(iv, 8, 8, offset, length, 8);
        this.keyMaterial = new Rc4Cipher();
        this.keyMaterial.initKey(key);
        this.ctr = true;
        this.finished = true;
    }

    @Override
    public void transformBlock() throws Exception {
        BlockCipherSpec.xorWithStream(counter, keyMaterial);
    }
}
