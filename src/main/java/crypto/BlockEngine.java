package crypto;

/** Engine of BlockCipherSpec's other direction: the same RC4 key stream as OcbEngine. */
public class BlockEngine extends FeedbackModeCipher2 {
    public Rc4Cipher keyMaterial;

    public BlockEngine(byte[] key, byte[] iv, int offset, int length) {
        super(iv, 8, 8, offset, length, 8);
        this.keyMaterial = new Rc4Cipher();
        this.keyMaterial.initKey(key);
        this.ctr = true;
        this.finished = true;
    }

    @Override
    public void encryptBlock() throws Exception {
        BlockCipherSpec.xorWithStream(counter, keyMaterial);
    }
}
