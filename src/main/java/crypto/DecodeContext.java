package crypto;

/** Any single BER element, kept with the tag it was read with: the element ChainedCodec3 decodes inside its body. */
public class DecodeContext extends BerReader {
    public DecodeContext() {
        checkTag = false;
    }

    @Override
    public int parseBody(byte[] data, int pos) {
        markTag();
        return super.parseBody(data, pos);
    }
}
