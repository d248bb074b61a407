package crypto;

public class LongStateBlock extends Keccak {

    public LongStateBlock() {
        this.count = 256;
        this.rateBytes = 136;
        reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        LongStateBlock clon = new LongStateBlock();
        copyInto(clon);
        return clon;
    }
}
