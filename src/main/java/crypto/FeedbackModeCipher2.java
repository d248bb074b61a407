/*
 * Implements byte-stream and block-chaining modes for a cipher whose subclass supplies
 * encryptBlock, which must transform the counter array in place. Most process methods copy the
 * saved feedback register into counter and run encryptBlock once per block or per byte. They
 * combine the result with the input and write the new register back to feedback, so that one call
 * continues the chain of the call before it. processOfb instead carries a partly used keystream
 * block across calls through pendingOffset. finish checks the length, applies padding or the
 * mode-5 tail handling, and processes the whole buffer.
 */
package crypto;

public abstract class FeedbackModeCipher2 extends BlockCipherMode {

    /**
     * Must encrypt counter in place; every mode here reads its result from counter afterwards.
     */
    public abstract void encryptBlock() throws Exception;

    public FeedbackModeCipher2(byte[] iv, int blockBits, int roundKeyCount, int rounds, int feedbackBits, int mode) {
        super(iv, blockBits, roundKeyCount, rounds, feedbackBits, mode);
    }

    /**
     * Byte-at-a-time shift-register mode. For each byte it encrypts the register and XORs the
     * input byte with the first keystream byte. The register is then refilled with its old value
     * shifted left one byte plus the output byte. Example with blockSize 16: r0..r15 becomes
     * r1..r15 followed by the output byte.
     */
    @Override
    public void processCbc8(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
        System.arraycopy(this.feedback, 0, this.counter, 0, this.blockSize);
        // Holds the register from before encryptBlock overwrites it; the shift needs these old
        // bytes.
        byte[] original = new byte[this.blockSize];
        while (length > 0) {
            System.arraycopy(this.counter, 0, original, 0, this.blockSize);
            encryptBlock();
            byte counterByte = this.counter[0];
            int inOffset2 = inOffset + 1;
            byte b = (byte) (input[inOffset] ^ counterByte);
            this.counter[this.blockSize - 1] = b;
            output[outOffset] = b;
            length--;
            System.arraycopy(original, 1, this.counter, 0, this.blockSize - 1);
            outOffset++;
            inOffset = inOffset2;
        }
        System.arraycopy(this.counter, 0, this.feedback, 0, this.blockSize);
    }

    /**
     * Full-block keystream mode: counter is encrypted again for each block and XORed with up to
     * blockSize input bytes. Input never enters the register, so the keystream depends only on the
     * feedback value and the key. A short final block uses only the first bytes.
     */
    @Override
    public void processCbc(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
        System.arraycopy(this.feedback, 0, this.counter, 0, this.blockSize);
        while (length > 0) {
            encryptBlock();
            int blockLength = Math.min(length, this.blockSize);
            for (int i = 0; i < blockLength; i++) {
                byte counterByte = this.counter[i];
                int inOffset2 = inOffset + 1;
                output[outOffset] = (byte) (input[inOffset] ^ counterByte);
                length--;
                inOffset = inOffset2;
                outOffset++;
            }
        }
        System.arraycopy(this.counter, 0, this.feedback, 0, this.blockSize);
    }

    /**
     * Same shift register as processCbc8, but the byte fed back is the keystream byte, not the
     * output byte, so the register changes independently of the data.
     */
    @Override
    public void processCfb(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
        System.arraycopy(this.feedback, 0, this.counter, 0, this.blockSize);
        byte[] original = new byte[this.blockSize];
        while (length > 0) {
            System.arraycopy(this.counter, 0, original, 0, this.blockSize);
            encryptBlock();
            byte counterByte = this.counter[0];
            int inOffset2 = inOffset + 1;
            output[outOffset] = (byte) (input[inOffset] ^ counterByte);
            length--;
            // Must run before the arraycopy below, which overwrites counter[0].
            this.counter[this.blockSize - 1] = this.counter[0];
            System.arraycopy(original, 1, this.counter, 0, this.blockSize - 1);
            outOffset++;
            inOffset = inOffset2;
        }
        System.arraycopy(this.counter, 0, this.feedback, 0, this.blockSize);
    }

    /**
     * Full-block mode in which each output byte replaces its keystream byte in counter, so the
     * next block encrypts the previous output block. A short final block leaves keystream bytes in
     * the rest of the register, and feedback keeps that mixed register.
     */
    @Override
    public void processOfb8(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
        System.arraycopy(this.feedback, 0, this.counter, 0, this.blockSize);
        while (length > 0) {
            encryptBlock();
            int blockLength = Math.min(length, this.blockSize);
            for (int i = 0; i < blockLength; i++) {
                byte counterByte = this.counter[i];
                this.counter[i] = (byte) (input[inOffset] ^ counterByte);
                int outOffset2 = outOffset + 1;
                output[outOffset] = this.counter[i];
                length--;
                outOffset = outOffset2;
                inOffset++;
            }
        }
        System.arraycopy(this.counter, 0, this.feedback, 0, this.blockSize);
    }

    /**
     * Counter mode with state kept across calls: pendingOffset counts the bytes already used from
     * the keystream block in counter. A new block is made from feedback only when pendingOffset is
     * 0, and feedback is incremented once a block is used up. Example with blockSize 16 and
     * pendingOffset 10: length 4 uses counter[10..13] and leaves pendingOffset at 14. Length 8
     * would use 6 bytes, increment, then start a fresh block for the last 2.
     */
    @Override
    public void processOfb(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
        int bytesToProcess;
        while (length > 0) {
            if (this.pendingOffset == 0) {
                System.arraycopy(this.feedback, 0, this.counter, 0, this.blockSize);
                encryptBlock();
            }
            int originalPendingLength = this.pendingOffset;
            int bytesToProcess2 = this.blockSize - originalPendingLength;
            if (bytesToProcess2 > length) {
                this.pendingOffset = originalPendingLength + length;
                bytesToProcess = length;
            } else {
                bytesToProcess = bytesToProcess2;
                incrementCounter(this.feedback);
                this.pendingOffset = 0;
            }
            int pendingLength = originalPendingLength + bytesToProcess;
            while (originalPendingLength < pendingLength) {
                int inOffset2 = inOffset + 1;
                output[outOffset] = (byte) (this.counter[originalPendingLength] ^ input[inOffset]);
                originalPendingLength++;
                outOffset++;
                inOffset = inOffset2;
            }
            length -= bytesToProcess;
        }
    }

    /**
     * Runs the input through one encryptBlock call, with counter resized to length; no feedback is
     * read or written. finish uses it when the ctr flag is set.
     */
    @Override
    public void processCtr(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
        if (this.counter == null || this.counter.length != length) {
            this.counter = new byte[length];
        }
        byte[] bArr = this.counter;
        System.arraycopy(input, inOffset, bArr, 0, bArr.length);
        encryptBlock();
        System.arraycopy(this.counter, 0, output, outOffset, length);
    }

    /**
     * Independent blocks: each is copied into counter, encrypted and copied out. length is
     * expected to be a multiple of blockSize, because the loop always moves a full block.
     */
    @Override
    public void processCfb8(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
        while (length > 0) {
            System.arraycopy(input, inOffset, this.counter, 0, this.blockSize);
            inOffset += this.blockSize;
            encryptBlock();
            System.arraycopy(this.counter, 0, output, outOffset, this.blockSize);
            outOffset += this.blockSize;
            length -= this.blockSize;
        }
    }

    /**
     * Chained block mode: each input block is XORed into the register, which holds the previous
     * output block (at first, feedback). The register is then encrypted, and the result is both
     * the output and the next register. length should be a multiple of blockSize. The mode-5 tail
     * in finish relies on this chaining.
     */
    @Override
    public void processEcb(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws Exception {
        System.arraycopy(this.feedback, 0, this.counter, 0, this.blockSize);
        while (length > 0) {
            for (int i = 0; i < this.blockSize; i++) {
                byte[] bArr = this.counter;
                byte b = (byte) (bArr[i] ^ input[inOffset]);
                bArr[i] = b;
                inOffset++;
            }
            encryptBlock();
            System.arraycopy(this.counter, 0, output, outOffset, this.blockSize);
            outOffset += this.blockSize;
            length -= this.blockSize;
        }
        System.arraycopy(this.counter, 0, this.feedback, 0, this.blockSize);
    }

    /**
     * Final call for a message: returns a new array holding the processed bytes, sized to include
     * any padding added.
     */
    @Override
    public byte[] finish(byte[] input, int inOffset, int length) throws Exception {
        if (inOffset + length > input.length) {
            throw new Exception(IntFormatter2.formatIntsA(183, 58, 29));
        } else if (this.ctr) {
            byte[] output = new byte[length];
            processCtr(input, inOffset, length, output, 0);
            return output;
        } else if (this.mode == 5) {
            // Mode 5 processes all but a buffered tail with bufferedUpdate, and then needs more
            // than one block left in pendingBuffer. It chains the first pending block, zero-fills
            // the rest of the buffer and chains the padded last block. The last block's output
            // comes first, followed by a truncated copy of the block before it. Example with
            // blockSize 16 and pendingLength 20: the output ends with the 16 bytes of crypt, then
            // the first 4 bytes of swapped.
            byte[] output2 = new byte[this.pendingLength + length];
            int bytesWritten = bufferedUpdate(input, inOffset, length, output2, 0);
            if (this.pendingLength > this.blockSize) {
                byte[] swapped = new byte[this.blockSize];
                processEcb(this.pendingBuffer, 0, this.blockSize, swapped, 0);
                for (int k = this.pendingLength; k < this.pendingBuffer.length; k++) {
                    this.pendingBuffer[k] = 0;
                }
                byte[] crypt = new byte[this.blockSize];
                processEcb(this.pendingBuffer, this.blockSize, this.blockSize, crypt, 0);
                byte[] total = new byte[bytesWritten + this.pendingLength];
                System.arraycopy(output2, 0, total, 0, bytesWritten);
                System.arraycopy(crypt, 0, total, bytesWritten, this.blockSize);
                System.arraycopy(swapped, 0, total, bytesWritten + this.blockSize, this.pendingLength - this.blockSize);
                return total;
            }
            throw new Exception(IntFormatter2.formatIntsA(129, 54, 89));
        } else {
            byte paddingValue = 0;
            int residue = length % this.blockSize;
            // feedbackBits 1 means no padding. A partial final block is then allowed only in modes
            // 3, 4 and 6, and any other mode throws.
            if (!(this.mode == 3 || residue <= 0 || this.feedbackBits != 1)) {
                int i = this.mode;
                if (i != 4 && i != 6) {
                    throw new Exception(IntFormatter2.formatIntsA(241, 70, 11));
                }
            }
            // For modes other than 3, padding is added unless feedbackBits is 1. A length already
            // on a block boundary still gets a whole block of padding, since needed is then
            // blockSize. Example with blockSize 16 and length 20: residue 4, needed 12, newLength
            // 32.
            if (this.mode != 3 && this.feedbackBits != 1) {
                int needed = this.blockSize - residue;
                if (needed > 0) {
                    int newLength = length + needed;
                    byte[] padded = new byte[newLength];
                    System.arraycopy(input, inOffset, padded, 0, length);
                    // padded holds the data from index 0, so the caller's offset no longer
                    // applies.
                    inOffset = 0;
                    int i2 = this.feedbackBits;
                    // feedbackBits picks the fill: 2 repeats needed in every byte, 4 writes zeros
                    // with needed last, 5 writes random bytes with needed last, and any other
                    // value leaves all padding bytes zero.
                    if (i2 == 2 || i2 == 4 || i2 == 5) {
                        paddingValue = (byte) needed;
                    }
                    // Random padding is only permitted when CipherSettings.verifyEnabled is set.
                    if (this.feedbackBits == 5 && !CipherSettings.verifyEnabled) {
                        throw new ValidationException(702, IntFormatter2.formatIntsA(311, 23, 10));
                    }
                    byte[] randomPadding = this.feedbackBits == 5 ? SslUtil.randomBytes(this.blockSize) : null;
                    // the last byte always carries the padding value
                    for (int i3 = length; i3 < newLength; i3++) {
                        if (i3 < newLength - 1) {
                            padded[i3] = this.feedbackBits == 4 ? 0 : paddingValue;
                            if (this.feedbackBits == 5) {
                                padded[i3] = randomPadding[i3 % this.blockSize];
                            }
                        } else {
                            padded[i3] = paddingValue;
                        }
                    }
                    length += needed;
                    input = padded;
                }
            }
            byte[] output3 = new byte[length];
            processByMode(input, inOffset, length, output3, 0);
            return output3;
        }
    }

    public void initialize(byte[] key, byte[] iv, int flags) throws TlsException {
    }
}
