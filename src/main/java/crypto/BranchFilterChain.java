package crypto;

/**
 * An element of any type read whole, its content octets in contents and its tag kept.
 */
public class BranchFilterChain extends BerReader {
    public BranchFilterChain() {
        checkTag = false;
    }

    @Override
    public int parseBody(byte[] data, int pos) {
        markTag();
        return super.parseBody(data, pos);
    }
}
