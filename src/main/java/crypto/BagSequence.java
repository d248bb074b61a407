package crypto;

/**
 * A NodeList whose bags are read as BagWrapper.
 */
public class BagSequence extends NodeList {

    @Override
    public BerReader createFilter() {
        return new BagWrapper();
    }
}
