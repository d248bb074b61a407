/*
 * Processes blocks with three DES key schedules built from 8-byte slices of the key. encryptBlock
 * passes the counter buffer and all three schedules to DesEngine.
 */
package crypto;

public class TripleDesCipher extends FeedbackModeCipher2 {

    public int[] key1Schedule = new int[32];
    public int[] key2Schedule = new int[32];
    public int[] key3Schedule;

    public TripleDesCipher(byte[] key, byte[] iv, int mode, int padding, int gcmLen) {
        super(iv, 8, 8, mode, padding, gcmLen);
        key3Schedule = new int[32];
        DesKeySchedule.generateSchedule(key, 0, key1Schedule);
        DesKeySchedule.generateSchedule(key, 8, key2Schedule);
        // A 24-byte key yields an independent third schedule. Any other length reuses the first
        // schedule, so slices 0, 8 and 0 are applied.
        if (key.length == 24) {
            key3Schedule = new int[32];
            DesKeySchedule.generateSchedule(key, 16, key3Schedule);
        } else {
            key3Schedule = key1Schedule;
        }
        this.finished = true;
    }

    @Override
    public void encryptBlock() throws Exception {
        DesEngine.processBlock(counter, key1Schedule, key2Schedule, key3Schedule);
    }
}
