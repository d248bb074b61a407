package crypto;

/**
 * An element of any type read whole, its content octets in contents and its tag kept.
 */
public class BerSequenceFixed extends BerReader {
    public BerSequenceFixed() {
        checkTag = false;
    }

    @Override
    public int parseBody(byte[] data, int pos) {
        markTag();
        return super.parseBody(data, pos);
    }
}
