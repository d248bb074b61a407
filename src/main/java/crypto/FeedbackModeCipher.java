/*
 * Supplies the per-mode data loops of a block cipher and leaves the single-block step to
 * transformBlock. Every loop places input in the shared counter array, calls transformBlock, then
 * reads the result back from counter. The feedback array carries chaining state between calls.
 * finish handles the last data through a counter path, a mode 5 path and a padded path.
 */
package crypto;

public abstract class FeedbackModeCipher extends BlockCipherMode {

    public FeedbackModeCipher(byte[] iv, int blockSize, int feedbackBits, int pendingLen, int padMode, int keySize) {
        super(iv, blockSize, feedbackBits, pendingLen, padMode, keySize);
    }

    @Override
    public void processCfb(byte[] data, int dOff, int dLen, byte[] r, int rOff) throws Exception {
        // One byte per cipher call. The data byte is XORed with the first transformed byte. The
        // register then becomes its pre-call contents shifted left one byte, with that transformed
        // byte appended.
        System.arraycopy(feedback, 0, counter, 0, blockSize);
        byte[] processedBlock = new byte[blockSize];
        while (dLen > 0) {
            System.arraycopy(counter, 0, processedBlock, 0, blockSize);
            transformBlock();
            r[rOff] = (byte) (data[dOff] ^ counter[0]);
            --dLen;
            counter[blockSize - 1] = counter[0];
            System.arraycopy(processedBlock, 1, counter, 0, blockSize - 1);
            ++rOff;
            ++dOff;
        }
        System.arraycopy(counter, 0, feedback, 0, blockSize);
    }

    @Override
    public void processEcb(byte[] data, int dOff, int dLen, byte[] r, int rOff) throws Exception {
        // Each transformed input block is XORed with feedback, and feedback then takes that
        // block's input bytes. A dLen that is not a multiple of blockSize still reads a full final
        // block.
        while (dLen > 0) {
            System.arraycopy(data, dOff, counter, 0, blockSize);
            transformBlock();
            for (int i = 0; i < blockSize; ++i) {
                counter[i] = (byte) (counter[i] ^ feedback[i]);
                feedback[i] = data[dOff];
                ++dOff;
            }
            System.arraycopy(counter, 0, r, rOff, blockSize);
            rOff += blockSize;
            dLen -= blockSize;
        }
    }

    @Override
    public byte[] finish(byte[] data, int off, int len) throws Exception {
        byte[] result;
        if (off + len > data.length) {
            throw new Exception(IntFormatter2.formatIntsA(390, 58, 50));
        }
        if (ctr) {
            result = new byte[len];
            this.processCtr(data, off, len, result, 0);
        } else if (mode == 5) {
            // ciphertext stealing over the last two blocks
            result = new byte[pendingLength + len];
            // updated counts the bytes bufferedUpdate put in result. The rest waits in
            // pendingBuffer and must exceed one block.
            int updated = bufferedUpdate(data, off, len, result, 0);
            if (pendingLength <= blockSize) {
                throw new Exception(IntFormatter2.formatIntsA(334, 56, 43));
            }
            // Example with blockSize 8 and 13 pending bytes. The first pending block runs against
            // a feedback of the last 5 bytes plus 3 zeros, giving tmp. The tail is those 5 bytes
            // plus tmp[5..8), run against the saved feedback into oBuf. The output is the updated
            // bytes, then oBuf, then tmp[0..5).
            byte[] iv2 = new byte[blockSize];
            System.arraycopy(feedback, 0, iv2, 0, blockSize);
            System.arraycopy(pendingBuffer, blockSize, feedback, 0, pendingLength - blockSize);
            for (int i = pendingLength - blockSize; i < blockSize; ++i) {
                feedback[i] = 0;
            }
            byte[] tmp = new byte[blockSize];
            this.processEcb(pendingBuffer, 0, blockSize, tmp, 0);
            System.arraycopy(iv2, 0, feedback, 0, blockSize);
            byte[] tail = new byte[blockSize];
            System.arraycopy(pendingBuffer, blockSize, tail, 0, pendingLength - blockSize);
            int oOff = pendingLength - blockSize;
            System.arraycopy(tmp, oOff, tail, oOff, blockSize * 2 - pendingLength);
            byte[] oBuf = new byte[blockSize];
            this.processEcb(tail, 0, blockSize, oBuf, 0);
            byte[] combined = new byte[pendingLength + updated];
            System.arraycopy(result, 0, combined, 0, updated);
            System.arraycopy(oBuf, 0, combined, updated, blockSize);
            System.arraycopy(tmp, 0, combined, updated + blockSize, pendingLength - blockSize);
            return combined;
        } else {
            // Throws unless mode is 3, or mode is 4 with feedbackBits 1, or len is a whole number
            // of blocks.
            if (!(mode == 3 || mode == 4 && feedbackBits == 1 || len % blockSize == 0)) {
                throw new Exception(IntFormatter2.formatIntsA(448, 44, 59));
            }
            result = new byte[len];
            this.processByMode(data, off, len, result, 0);
            if (mode != 3) {
                // Outside mode 3, feedbackBits picks how padding is counted. Values 2, 4 and 5
                // read the last byte, 3 counts trailing zero bytes, and others strip nothing.
                // Example: with 3, a result ending 41 00 00 drops two bytes.
                int padLen = 0;
                if (feedbackBits == 2) {
                    padLen = result[len - 1];
                } else if (feedbackBits == 3) {
                    for (padLen = 0; len > padLen && result[len - 1 - padLen] == 0; ++padLen) {
                    }
                } else if (feedbackBits == 4 || feedbackBits == 5) {
                    padLen = result[len - 1];
                }
                // The last byte is signed, so values of 0x80 and above give a negative count and
                // throw, as does a count above len.
                if (padLen < 0 || padLen > len) {
                    throw new TlsException(IntFormatter2.formatIntsA(492, 69, 23));
                }
                if (padLen > 0) {
                    byte[] resTmp = new byte[len - padLen];
                    System.arraycopy(result, 0, resTmp, 0, len - padLen);
                    result = resTmp;
                }
            }
        }
        return result;
    }

    public void checkParams(byte[] key, byte[] ciphertext, byte[] iv, int offset) throws TlsException {
    }

    @Override
    public void processOfb(byte[] data, int dOff, int dLen, byte[] r, int rOff) throws Exception {
        // Each round transforms a copy of feedback, XORs up to one block of data with it, then
        // advances feedback with incrementCounter. A short last round uses only part of the block.
        while (dLen > 0) {
            System.arraycopy(feedback, 0, counter, 0, blockSize);
            transformBlock();
            int toWrite = blockSize < dLen ? blockSize : dLen;
            for (int i = 0; i < toWrite; ++i) {
                r[rOff] = (byte) (data[dOff] ^ counter[i]);
                ++rOff;
                ++dOff;
            }
            dLen -= toWrite;
            incrementCounter(feedback);
        }
    }

    @Override
    public void processCbc(byte[] data, int dOff, int dLen, byte[] r, int rOff) throws Exception {
        // Transforms counter again in place each round and XORs up to a block of data with it. The
        // final state goes back to feedback, so a later call continues the sequence.
        System.arraycopy(feedback, 0, counter, 0, blockSize);
        while (dLen > 0) {
            transformBlock();
            int toWrite = Math.min(dLen, blockSize);
            for (int j = 0; j < toWrite; ++j) {
                r[rOff] = (byte) (data[dOff] ^ counter[j]);
                --dLen;
                ++rOff;
                ++dOff;
            }
        }
        System.arraycopy(counter, 0, feedback, 0, blockSize);
    }

    @Override
    public void processCfb8(byte[] data, int dOff, int dLen, byte[] r, int rOff) throws Exception {
        while (dLen > 0) {
            System.arraycopy(data, dOff, counter, 0, blockSize);
            dOff += blockSize;
            transformBlock();
            System.arraycopy(counter, 0, r, rOff, blockSize);
            rOff += blockSize;
            dLen -= blockSize;
        }
    }

    @Override
    public void processOfb8(byte[] data, int dOff, int dLen, byte[] r, int rOff) throws Exception {
        // Each used register byte is replaced by its input byte, so after a full block the next
        // round transforms the previous block's input.
        System.arraycopy(feedback, 0, counter, 0, blockSize);
        while (dLen > 0) {
            transformBlock();
            int toWrite = Math.min(dLen, blockSize);
            for (int i = 0; i < toWrite; ++i) {
                byte out = (byte) (counter[i] ^ data[dOff]);
                counter[i] = data[dOff];
                r[rOff] = out;
                --dLen;
                ++rOff;
                ++dOff;
            }
        }
        System.arraycopy(counter, 0, feedback, 0, blockSize);
    }

    @Override
    public void processCtr(byte[] data, int dOff, int dLen, byte[] r, int rOff) throws Exception {
        // Makes one transformBlock call over the whole input. counter is reallocated to dLen bytes
        // when its length differs.
        if (counter == null || counter.length != dLen) {
            counter = new byte[dLen];
        }
        System.arraycopy(data, dOff, counter, 0, dLen);
        transformBlock();
        System.arraycopy(counter, 0, r, rOff, dLen);
    }

    @Override
    public void processCbc8(byte[] data, int dOff, int dLen, byte[] r, int rOff) throws Exception {
        // Same byte-wise shift as processCfb, except the input byte is appended to the register
        // instead of the transformed byte.
        System.arraycopy(feedback, 0, counter, 0, blockSize);
        byte[] processedBlock = new byte[blockSize];
        while (dLen > 0) {
            System.arraycopy(counter, 0, processedBlock, 0, blockSize);
            transformBlock();
            r[rOff] = (byte) (counter[0] ^ data[dOff]);
            --dLen;
            counter[blockSize - 1] = data[dOff];
            System.arraycopy(processedBlock, 1, counter, 0, blockSize - 1);
            ++rOff;
            ++dOff;
        }
        System.arraycopy(counter, 0, feedback, 0, blockSize);
    }

    /**
     * Must transform the counter array in place, since every loop above reads its result back from
     * counter.
     */
    public abstract void transformBlock() throws Exception;
}
