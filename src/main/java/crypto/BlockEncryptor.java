package crypto;

import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * KeySizedBlockCipher's CAST-128 engine in the FeedbackModeCipher modes, as BlowfishCipher2 is
 * Blowfish's; BouncyCastle's CAST5Engine does the block operation.
 */
public class BlockEncryptor extends FeedbackModeCipher {
    public CAST5Engine engine;

    public BlockEncryptor(byte[] key, byte[] iv, int mode, int padding, int blockBits) {
        super(iv, 8, 8, mode, padding, blockBits);
        // Modes 3, 4 and 6 (counter) run the forward cipher, the other modes the inverse one.
        engine = new CAST5Engine();
        engine.init(mode == 4 || mode == 3 || mode == 6, new KeyParameter(key));
        this.finished = true;
    }

    @Override
    public void transformBlock() throws Exception {
        engine.processBlock(counter, 0, counter, 0);
    }
}
