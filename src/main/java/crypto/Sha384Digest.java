package crypto;

/**
 * SHA-384: SHA-512's engine from SHA-384's initial state, its output cut to 384 bits.
 */
public class Sha384Digest extends StateBase {
    public Sha384Digest() {
        bitLength = 384;
        reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Sha384Digest result = new Sha384Digest();
        copyFrom(result);
        return result;
    }

    @Override
    public void reset() {
        super.reset();
        state[0] = 0xcbbb9d5dc1059ed8L;
        state[1] = 0x629a292a367cd507L;
        state[2] = 0x9159015a3070dd17L;
        state[3] = 0x152fecd8f70e5939L;
        state[4] = 0x67332667ffc00b31L;
        state[5] = 0x8eb44a8768581511L;
        state[6] = 0xdb0c2e0d64f98fa7L;
        state[7] = 0x47b5481dbefa4fa4L;
    }
}
