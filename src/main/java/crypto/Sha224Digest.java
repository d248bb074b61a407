package crypto;

/**
 * SHA-224: SHA-256's compression from SHA-224's initial state, its output cut to 224 bits.
 */
public class Sha224Digest extends Sha256Digest {
    public Sha224Digest() {
        count = 224;
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        hashState[0] = 0xc1059ed8;
        hashState[1] = 0x367cd507;
        hashState[2] = 0x3070dd17;
        hashState[3] = 0xf70e5939;
        hashState[4] = 0xffc00b31;
        hashState[5] = 0x68581511;
        hashState[6] = 0x64f98fa7;
        hashState[7] = 0xbefa4fa4;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Sha224Digest ret = new Sha224Digest();
        copyStateTo(ret);
        return ret;
    }
}
