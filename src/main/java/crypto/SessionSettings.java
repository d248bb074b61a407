package crypto;

public class SessionSettings
       extends BerSequenceStream {

    public AlgorithmHolder settings = new AlgorithmHolder();

    public SessionSettings() {
        super();

        header.oidString = StringConstants.stringConstant07;
        BerSequenceStream seq = settings;
        content = seq;
        seq.content.definite = false;
        seq.header.oidString = StringConstants.stringConstant47;
    }

}
