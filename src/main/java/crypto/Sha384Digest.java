package crypto;

/**
 * SHA-384: Sha512Digest, which already runs SHA-512's engine from SHA-384's initial state with
 * its output cut to 384 bits, under the name TypeNameRegistry asks for.
 */
public class Sha384Digest extends Sha512Digest {
    @Override
    public Object clone() throws CloneNotSupportedException {
        Sha384Digest result = new Sha384Digest();
        copyInto(result);
        return result;
    }
}
