/*
 * Hashes one input stream with two digests at once and returns their outputs joined into one
 * value. reset picks the second digest from a selector string and fails on an unknown or empty
 * one, while the first is always a BasicDigest. update2 feeds each chunk to both, and finalDigest
 * finishes both and packs them into the inherited buffer.
 */
package crypto;

public class CompositeDigest extends StreamDigest {
    public StreamDigest primary;
    public StreamDigest secondary;
    /** Further names of the two SHA-512 variants; their texts are in the hidden string table. */
    public static String HASH_NAME, HASH_ALIAS;

    public CompositeDigest() throws TlsException {
        // count is in bits: 288 / 8 gives the 36-byte buffer that finalDigest fills.
        count = 288;
        reset();
    }

    @Override
    public void reset() throws TlsException {
        // Each reset builds new digest objects, so any input fed before it is dropped.
        primary = new BasicDigest();
        String value = ChallengeUtil.xorDecode("x|j~='-\\", 4, 4, 110);
        if (!Base64Utils.isEmpty(value)) {
            // The selector is upper-cased before it is compared with each candidate name.
            value = value.toUpperCase();
            if (value.equals(IntFormatter2.formatIntTriple5(35, 4, 2))) {
                secondary = new RandomSource();
            } else if (value.equals(IntFormatter2.formatIntTriple5(39, 3, 123))) {
                secondary = new BasicDigest();
            } else if (value.equals(IntFormatter2.formatIntTriple5(42, 7, 109)) || value.equals(IntFormatter2.formatIntTriple5(49, 6, 6))) {
                secondary = new Sha256Digest();
            } else if (value.equals(IntFormatter2.formatIntTriple5(55, 7, 127)) || value.equals(HASH_NAME)) {
                secondary = new Sha512Digest();
            } else if (value.equals(IntFormatter2.formatIntTriple5(62, 7, 117)) || value.equals(HASH_ALIAS)) {
                secondary = new StateBase();
            } else {
                throw new TlsException(IntFormatter2.formatIntTriple5(69, 15, 32) + value + IntFormatter2.formatIntTriple5(84, 18, 2));
            }
        } else {
            throw new TlsException(IntFormatter2.formatIntTriple5(69, 15, 32) + value + IntFormatter2.formatIntTriple5(84, 18, 2));
        }
    }

    @Override
    public void update2(byte[] data, int offset, int length) throws TlsException {
        if (data == null) throw new CodecArgumentException(ChallengeUtil.xorDecode("x|j~='-\\", 0, 4, 24));
        primary.update2(data, offset, length);
        System.arraycopy(data, offset, data, offset, length);
        secondary.update2(data, offset, length);
        System.arraycopy(data, offset, data, offset, length);
    }

    @Override
    public byte[] finalDigest() throws TlsException {
        byte[] empty = new byte[0];
        // An empty array closes each digest without adding any input.
        primary.finish(empty, 0, 0);
        secondary.finish(empty, 0, 0);
        byte[] primaryDigest = SslUtil.getDigestBytes(primary);
        byte[] secondaryDigest = secondary.buffer;
        buffer = new byte[count / 8];
        // Primary bytes go first and secondary bytes right after them; arraycopy throws if the two
        // together exceed 36 bytes, and any unused tail stays zero.
        System.arraycopy(primaryDigest, 0, buffer, 0, primaryDigest.length);
        System.arraycopy(secondaryDigest, 0, buffer, primaryDigest.length, secondaryDigest.length);
        return buffer;
    }
}
