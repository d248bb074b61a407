package crypto;

import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * KeySizedBlockCipher's CAST-128 engine in the FeedbackModeCipher2 modes, as BlowfishCipher is
 * Blowfish's; BouncyCastle's CAST5Engine does the block encryption.
 */
public class BlockDecryptor extends FeedbackModeCipher2 {
    public CAST5Engine engine;

    public BlockDecryptor(byte[] key, byte[] iv, int mode, int padding, int blockBits) {
        super(iv, 8, 8, mode, padding, blockBits);
        engine = new CAST5Engine();
        engine.init(true, new KeyParameter(key));
        this.finished = true;
    }

    @Override
    public void encryptBlock() throws Exception {
        engine.processBlock(counter, 0, counter, 0);
    }
}
