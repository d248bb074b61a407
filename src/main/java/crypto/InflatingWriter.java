/*
 * Compresses bytes into a sink. writeBytes hands input to an InflaterState in chunks of up to 1000
 * bytes and calls inflateBlock until each chunk is consumed. inflateBlock slides the window when
 * needed, copies pending input in, runs compress and flushes blocks through the encoder. Whatever
 * processBytes drains into the 4096-byte buffer is written to sink. writeShort writes to sink
 * directly, bypassing the compressor.
 */
package crypto;

import java.io.IOException;

public class InflatingWriter {
    public BufferedTransform inflater = null;
    public BufferedOutput sink = null;
    public byte[] buffer = null;

    public InflatingWriter(BufferedOutput out) {
        InflaterState state = new InflaterState();
        this.buffer = null;
        this.inflater = null;
        this.sink = null;
        this.sink = out;
        this.buffer = new byte[4096];
        this.inflater = state;
    }

    public final int inflateBlock() throws IOException {
        BufferedTransform transform = inflater;
        byte[] out = buffer;
        int length = out.length;
        // inflater must be an InflaterState; the cast fails for any other BufferedTransform.
        InflaterState state = (InflaterState) transform;
        int produced;
        // Pending output is drained first; no new input is taken until bitOutput is empty.
        if (!state.bitOutput.isEmpty()) {
            produced = state.processBytes(out, 0, length);
        } else {
            int offset = state.blockOffset;
            int limit = state.blockLimit;
            if (offset < limit) {
                int end = state.windowEnd;
                // The window slides when adding the rest of the chunk would bring windowEnd to
                // 65535 or more.
                if (limit + end - offset >= 65535) {
                    // slide the window down, keeping the last 32K, and rebase the hash chains
                    int shift = state.windowPos - 32768;
                    byte[] window = state.window;
                    System.arraycopy(window, shift, window, 0, end - shift);
                    for (int h = 0; h < 16384; h++) {
                        short[] head = state.hashHead;
                        int pos = head[h] & 0xffff;
                        if (pos != 65535) {
                            if (pos < shift) {
                                head[h] = -1;
                            } else {
                                head[h] -= (short) shift;
                            }
                        }
                    }
                    // Links for positions shift through windowPos - 1 move down by shift, and
                    // links below shift are cleared to -1.
                    int p = shift;
                    int windowPos;
                    while (true) {
                        windowPos = state.windowPos;
                        if (p >= windowPos) {
                            break;
                        }
                        short[] prev = state.hashPrev;
                        int link = prev[p] & 0xffff;
                        if (link != 65535 && link >= shift) {
                            prev[p - shift] = (short) (link - shift);
                        } else {
                            state.hashPrev[p - shift] = -1;
                        }
                        p++;
                    }
                    state.windowPos = windowPos - shift;
                    state.windowEnd -= shift;
                }
                // Copies min(65535 - windowPos, pending) bytes to windowEnd and advances windowEnd
                // and blockOffset by that count.
                int min = Math.min(65535 - state.windowPos, state.blockLimit - state.blockOffset);
                System.arraycopy(state.inputBuffer, state.blockOffset, state.window, state.windowEnd, min);
                state.windowEnd += min;
                state.blockOffset += min;
            }
            // With at least 257 bytes of lookahead, a compress that returns true ends a non-final
            // block, whose output is drained at once.
            if (state.windowPos + 257 <= state.windowEnd && state.compress(true)) {
                state.encoder.flushBlock(state.bitOutput, false);
                state.encoder.reset();
                produced = state.processBytes(out, 0, length);
            } else {
                // Otherwise flushMode decides: 1 or 3 compress the rest, 2 only drains, and any
                // other value produces nothing.
                int mode = state.flushMode;
                int finished = 2;
                if (mode != 1 && mode != 3) {
                    if (mode == 2) {
                        produced = state.processBytes(out, 0, length);
                    } else {
                        produced = 0;
                    }
                } else {
                    state.compress(false);
                    // If compress(false) left windowPos short of windowEnd, a non-final block is
                    // emitted and the rest waits for a later call.
                    if (state.windowPos != state.windowEnd) {
                        state.encoder.flushBlock(state.bitOutput, false);
                        state.encoder.reset();
                        produced = state.processBytes(out, 0, length);
                    } else {
                        // Mode 1 ends with a final block and a bit flush and then becomes 2; mode
                        // 3 returns to 0.
                        state.encoder.flushBlock(state.bitOutput, state.flushMode == 1);
                        state.encoder.reset();
                        if (state.flushMode == 1) {
                            state.bitOutput.flushBits();
                        }
                        state.flushMode = state.flushMode != 1 ? 0 : finished;
                        produced = state.processBytes(out, 0, length);
                    }
                }
            }
        }
        byte[] written = buffer;
        if (produced > 0) {
            sink.writeBlock(written, 0, produced);
        }
        return produced;
    }

    public void writeBytes(byte[] data, int offset, int length) throws IOException {
        while (length > 0) {
            // Example: length 2500 is fed as 1000, 1000 and 500; data is referenced by
            // inputBuffer, not copied.
            int chunkSize = (length < 1000) ? length : 1000;

            inflater.inputBuffer = data;
            inflater.blockOffset = offset;
            offset += chunkSize;
            inflater.blockLimit = offset;

            while (!inflater.isBlockDone()) {
                int result = inflateBlock();
                // A pass with no output while input remains would loop forever, so it throws
                // instead.
                if (result <= 0 && !inflater.isBlockDone()) {
                    throw new IOException(ChallengeUtil.xorDecode("", 0, 24, 62));
                }
            }

            length -= chunkSize;
        }
    }

    public void writeShort(int value) throws IOException {
        // Low byte first: 0x1234 writes 0x34, then 0x12.
        sink.writeByte((byte)value);
        sink.writeByte((byte)(value >> 8));
    }
}
