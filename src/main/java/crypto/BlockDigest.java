package crypto;

public class BlockDigest extends Keccak {

    public BlockDigest() {
        this.count = 384;
        this.rateBytes = 104;
        reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        BlockDigest clon = new BlockDigest();
        copyInto(clon);
        return clon;
    }
}
