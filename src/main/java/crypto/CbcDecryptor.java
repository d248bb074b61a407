package crypto;

/**
 * The decrypting engine of KeyGenParams: XTEA run backwards, chained block by block with the IV
 * (FeedbackModeCipher's block mode).
 */
public class CbcDecryptor extends XteaEngine {

    public CbcDecryptor(byte[] key, byte[] iv, int mode, int padding, int rounds, int counter) {
        super(key, iv, mode, padding, rounds, counter);
    }
}
