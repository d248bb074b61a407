package crypto;

/** Any single BER element, kept with the tag it was read with: the optional element FilteredDecoder reads after its body. */
public class TrailerCodec extends BerReader {
    public TrailerCodec() {
        checkTag = false;
    }

    @Override
    public int parseBody(byte[] data, int pos) {
        markTag();
        return super.parseBody(data, pos);
    }
}
