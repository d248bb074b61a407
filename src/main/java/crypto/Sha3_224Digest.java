package crypto;

public class Sha3_224Digest extends Keccak {

    public Sha3_224Digest() {
        this.bitLength = 224;
        this.rate = 144;
        reset();
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        Sha3_224Digest clon = new Sha3_224Digest();
        copyInto(clon);
        return clon;
    }
}
