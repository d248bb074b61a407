package crypto;

/**
 * A range of accepted key or block sizes: from min to max in steps of step (a step of 0 accepts
 * min and max only), as CipherBase and KeyedCipherSpec walk it.
 */
public class KeySizeRange {
    public int min;
    public int max;
    public int step;

    public KeySizeRange(int min, int max, int step) {
        this.min = min;
        this.max = max;
        this.step = step;
    }
}
