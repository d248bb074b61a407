/*
 * Encrypts or decrypts 16-byte blocks in a tweaked mode. The first half of the key keys the data
 * cipher, and the second half encrypts a tweak derived from blockCounter. Each block is XORed with
 * the tweak before and after AesEngine, and the tweak is doubled after each block. Every
 * rekeyPeriod bytes the counter advances and the tweak is rebuilt, and finish handles a trailing
 * partial block by ciphertext stealing.
 */
package crypto;

public class Gf128BlockCipher implements CipherEngine {
    public boolean encrypting;
    public int[] roundKeys = new int[64];
    public int rounds = 10;
    /**
     * Holds the schedule of the key's second half, used only by resetFeedback to encrypt the
     * tweak.
     */
    public int[] roundKeysDecrypt = null;
    public byte[] feedback = null;
    public byte[] workBlock = null;
    /**
     * With 512, the tweak is rebuilt every 512 / 16 = 32 blocks.
     */
    public int rekeyPeriod = 512;
    public long blockCounter;
    /** Blocks processed by earlier calls, so that a data unit may span calls. */
    public long processedBlocks;
    
    /**
     * Each half of the key keys one schedule, and rounds comes from the first half; with an odd
     * key length the last byte is unused, e.g. 33 bytes use bytes 0..31.
     */
    public Gf128BlockCipher(byte[] key, boolean useEncryption) {
        this.encrypting = useEncryption;
        byte[] subkey = key;
        int keyLen = subkey.length;
        int keyOffset = 0;
        int subLen = keyLen / 2;
        
        this.roundKeysDecrypt = new int[64];
        int[] tempBuffer = new int[64];
        this.workBlock = new byte[16];
        
        if (useEncryption) {
            this.rounds = AesEngine.expandKey(subkey, keyOffset, subLen, this.roundKeys, tempBuffer);
        } else {
            this.rounds = AesEngine.expandKey(subkey, keyOffset, subLen, tempBuffer, this.roundKeys);
        }
        
        // the second half of the key schedules the tweak
        AesEngine.expandKey(key, subLen, subLen, this.roundKeysDecrypt, tempBuffer);
    }

    // multiplies the tweak by x in GF(2^128)
    public final void doubleFeedback() {
        // Byte 0 is lowest: each byte's top bit carries into the next byte, and a carry out of
        // byte 15 folds back as 0x87 into byte 0, e.g. byte 15 = 0x80 becomes 0x00 and byte 0 is
        // XORed with 0x87.
        int sign = 0;
        for (int i = 0; i < 16; i++) {
            byte next = (byte)(this.feedback[i] >> 7 & 0x01);
            this.feedback[i] = (byte)(sign + (this.feedback[i] << 1) & 0x00FF);
            sign = next;
        }
        if (sign != 0) {
            this.feedback[0] = (byte)(this.feedback[0] ^ 0x87);
        }
    }

    public final void cipherWork() {
        if (this.encrypting) {
            AesEngine.encryptBlock(this.workBlock, this.roundKeys, this.rounds);
        } else {
            AesEngine.decryptBlock(this.workBlock, this.roundKeys, this.rounds);
        }
    }

    @Override
    public int process(byte[] input, int offset, int length, byte[] output, int outPos) throws Exception {
        // Only whole blocks are handled, e.g. length 40 processes and returns 32, leaving 8 bytes
        // to the caller.
        int byteCount = length / 16 * 16;
        processCore(input, offset, byteCount, output, outPos, false);
        return byteCount;
    }

    @Override
    public boolean isPadded() {
        return true;
    }

    public final void resetFeedback() {
        // The tweak is blockCounter written into the 16-byte feedback and then encrypted with the
        // second-half schedule.
        Base64Utils.writeLong(this.blockCounter, this.feedback, 0, 16);
        AesEngine.encryptBlock(this.feedback, this.roundKeysDecrypt, this.rounds);
    }

    @Override
    public byte[] finish(byte[] input, int offset, int length) throws Exception {
        byte[] output = new byte[length];
        processCore(input, offset, length, output, 0, true);
        return output;
    }

    public final void processCore(byte[] input, int offset, int length, byte[] output, int outPos, boolean finish) throws TlsException {
        if (length == 0) return;
        if (length < 16) {
            throw new TlsException(ChallengeUtil.xorDecode("", 0, 14, 61));
        }
        
        int blockCount = length / 16;
        int remainder = length % 16;
        if (!finish && remainder > 0) {
            throw new TlsException(ChallengeUtil.xorDecode("", 14, 14, 53));
        }
        // The last full block is held back for stealing, e.g. length 40 gives 2 blocks and
        // remainder 8, so the loop does 1 block and stealing covers the last 24 bytes.
        if (remainder != 0) {
            blockCount--;
        }
        
        // The first call builds the tweak from blockCounter; later calls keep the running tweak.
        if (this.feedback == null) {
            this.feedback = new byte[16];
            resetFeedback();
        }

        int processed = 0;

        while (processed < blockCount && length > 0) {
            System.arraycopy(input, offset, this.workBlock, 0, 16);
            offset += 16;

            // A data-unit boundary inside this call advances the counter before the block is
            // processed, e.g. processedBlocks 20 triggers at processed 12.
            if ((this.processedBlocks + processed) % (this.rekeyPeriod / 16) == 0 && processed != 0) {
                this.blockCounter++;
                resetFeedback();
            }

            for (int i = 0; i < 16; i++) {
                this.workBlock[i] = (byte)(this.workBlock[i] ^ this.feedback[i]);
            }

            cipherWork();

            for (int i = 0; i < 16; i++) {
                this.workBlock[i] = (byte)(this.workBlock[i] ^ this.feedback[i]);
            }

            doubleFeedback();

            System.arraycopy(this.workBlock, 0, output, outPos, 16);

            processed++;
            length -= 16;
            outPos += 16;
        }

        // A boundary right after the call's last block is handled here, so the next call, starting
        // at processed 0, already has the fresh tweak.
        if ((this.processedBlocks + processed) % (this.rekeyPeriod / 16) == 0 && processed != 0) {
            this.blockCounter++;
            resetFeedback();
        }
        this.processedBlocks += processed;

        // ciphertext stealing for a trailing partial block
        if (remainder > 0) {
            byte[] saved = new byte[16];
            // Decryption uses the next tweak for the last full block and the current one for the
            // merged block, so the current tweak is saved first.
            if (!this.encrypting) {
                System.arraycopy(this.feedback, 0, saved, 0, 16);
                doubleFeedback();
            }

            System.arraycopy(input, offset, this.workBlock, 0, 16);
            offset += 16;

            for (int i = 0; i < 16; i++) {
                this.workBlock[i] = (byte)(this.workBlock[i] ^ this.feedback[i]);
            }

            cipherWork();

            for (int i = 0; i < 16; i++) {
                this.workBlock[i] = (byte)(this.workBlock[i] ^ this.feedback[i]);
            }

            if (this.encrypting) {
                doubleFeedback();
            }

            // The first remainder bytes of that result become the final partial output; the last
            // input bytes replace them in workBlock while its tail stays, forming one more full
            // block.
            byte[] buffer = new byte[remainder];
            System.arraycopy(this.workBlock, 0, buffer, 0, remainder);
            System.arraycopy(input, offset, this.workBlock, 0, remainder);

            if (!this.encrypting) {
                System.arraycopy(saved, 0, this.feedback, 0, 16);
            }

            for (int i = 0; i < 16; i++) {
                this.workBlock[i] = (byte)(this.workBlock[i] ^ this.feedback[i]);
            }

            cipherWork();

            for (int i = 0; i < 16; i++) {
                this.workBlock[i] = (byte)(this.workBlock[i] ^ this.feedback[i]);
            }

            System.arraycopy(this.workBlock, 0, output, outPos, 16);
            System.arraycopy(buffer, 0, output, outPos + 16, remainder);
        }
    }
}
