/*
 * Sets up a BER sequence stream with a fixed header OID whose content is an AlgorithmHolder, which
 * gets its own OID and content marked not definite.
 */
package crypto;

public class SessionSettings
       extends BerSequenceStream {

    public AlgorithmHolder settings = new AlgorithmHolder();

    public SessionSettings() {
        super();

        header.oid = StringConstants.stringConstant07;
        BerSequenceStream seq = settings;
        content = seq;
        seq.content.definite = false;
        seq.header.oid = StringConstants.stringConstant47;
    }

}
