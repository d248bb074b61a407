/*
 * Keystream generator held in a 256-entry permutation plus two indices that persist between
 * process calls, so successive calls continue one stream. initKey must run first to fill the
 * permutation.
 */
package crypto;

public class Rc4Cipher extends BlockProcessor {

    public int[] sbox;
    public int[] state;

    public Rc4Cipher() {
        sbox = new int[256];
        // state[0] is the index i and state[1] is the index j.
        state = new int[2];
        state[1] = 0;
        state[0] = 0;
    }

    @Override
    public void process(byte[] data) {
        // Null or empty input returns without advancing either index.
        if (data == null || data.length <= 0) return;
        int i = state[0];
        int j = state[1];
        for (int n = 0; n < data.length; n++) {
            i = i + 1 & 0xff;
            j = j + sbox[i] & 0xff;
            int t = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = t;
            int di = (sbox[i] + sbox[j]) & 0xff;
            data[n] = (byte)(sbox[di] & 0xff);
        }
        state[0] = i;
        state[1] = j;
    }

    public void initKey(byte[] key) {
        state[1] = 0;
        state[0] = 0;
        // A null or empty key resets both indices but leaves the permutation as it was.
        if (key == null || key.length == 0) return;
        int i = 0;
        for (i = 0; i < 256; i++) sbox[i] = i;
        i = 0;
        for (int j = 0; j < 256; j++) {
            // The key repeats cyclically; with a 5-byte key, step 7 uses key[2].
            i = i + sbox[j] + key[j % key.length] & 0xff;
            int t = sbox[j];
            sbox[j] = sbox[i];
            sbox[i] = t;
        }
    }
}
