/*
 * Configures the Keccak base for a 224-bit output with a 144-byte rate and resets it. clone copies
 * the running state into a new instance.
 */
package crypto;

public class Sha3_224Digest extends Keccak {

    public Sha3_224Digest() {
        this.count = 224;
        this.rateBytes = 144;
        reset();
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        Sha3_224Digest clon = new Sha3_224Digest();
        copyInto(clon);
        return clon;
    }
}
