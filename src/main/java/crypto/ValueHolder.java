package crypto;

/**
 * An OCTET STRING (tag 4) holding already encoded bytes, such as a bag's value.
 */
public class ValueHolder extends BerReader {
    public ValueHolder() {
        tag = 4;
    }
}
