package crypto;

/** Any single BER element, kept with the tag it was read with: the middle element of MixedCascadeCipher. */
public class StreamFilterImpl extends BerReader {
    public StreamFilterImpl() {
        checkTag = false;
    }

    @Override
    public int parseBody(byte[] data, int pos) {
        markTag();
        return super.parseBody(data, pos);
    }
}
