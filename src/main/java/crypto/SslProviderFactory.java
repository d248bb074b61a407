/*
 * Maps algorithm names to implementation objects. Each getter checks the name against one of the
 * inherited name sets, rewrites a few aliases, and returns a new object or throws TlsException
 * quoting the name as given. Names are lowercased before the check, except in getDigest and in
 * getSignature's fifthNames test, which use the caller's case.
 */
package crypto;

public class SslProviderFactory extends TypeNameRegistry {
    public static final String PROVIDER_NAME = IntFormatter2.formatTriple(2170, 41, 41);

    @Override
    public String getName() {
        return PROVIDER_NAME;
    }

    @Override
    public Section getDigest(String algorithm) throws TlsException {
        // Two extra names pass besides firstNames; all of them build an RsaEcDsaKeyHolder with the
        // name unchanged.
        if (this.firstNames.contains(algorithm) || algorithm.equals(IntFormatter2.formatTriple(2211, 4, 89)) || algorithm.equals(IntFormatter2.formatTriple(2215, 5, 71))) {
            return new RsaEcDsaKeyHolder(algorithm);
        }
        throw new TlsException(
            TextUtil.appendAndGet(2260, 16, 64, 
                TextUtil.appendTo(2220, 40, 46, new StringBuilder(), algorithm)));
    }

    @Override
    public StreamDigest getKeyFactory(String algorithm) throws TlsException {
        // Shares every rule of getKeyPairGenerator, so a change there affects both methods.
        return this.getKeyPairGenerator(algorithm);
    }

    @Override
    public StreamDigest getKeyPairGenerator(String algorithm) throws TlsException {
        // A null name throws NullPointerException here.
        String name = algorithm.toLowerCase();
        if (!this.secondNames.contains(name)) {
            throw new TlsException(
                TextUtil.appendAndGet(2362, 16, 10, 
                    TextUtil.appendTo(2328, 34, 98, new StringBuilder(), algorithm)));
        }
        // After the set check, four names are each replaced by another, so KeyExchangeImpl
        // receives the replacement rather than the name passed.
        if (IntFormatter2.formatTriple(2276, 6, 28).equals(name)) {
            name = IntFormatter2.formatTriple(2282, 7, 25);
        } else if (IntFormatter2.formatTriple(2289, 6, 81).equals(name)) {
            name = IntFormatter2.formatTriple(2295, 7, 93);
        } else if (IntFormatter2.formatTriple(2302, 6, 43).equals(name)) {
            name = IntFormatter2.formatTriple(2308, 7, 24);
        } else if (IntFormatter2.formatTriple(2315, 6, 117).equals(name)) {
            name = IntFormatter2.formatTriple(2321, 7, 32);
        }
        return new KeyExchangeImpl(name, null);
    }

    @Override
    public DataHolder getAlgorithmParameters(String algorithm) throws TlsException {
        String name = algorithm.toLowerCase();
        if (!this.thirdNames.contains(name)) {
            throw new TlsException(
                TextUtil.appendAndGet(2418, 16, 96, 
                    TextUtil.appendTo(2378, 40, 42, new StringBuilder(), algorithm)));
        }
        return new HmacEngine(name);
    }

    @Override
    public BlockProcessor getStreamCipher(String algorithm) throws TlsException {
        String name = algorithm.toLowerCase();
        // Here the alias is rewritten before the set check, so only its replacement has to be in
        // fourthNames.
        if (name.equals(IntFormatter2.formatTriple(2434, 3, 88))) {
            name = IntFormatter2.formatTriple(2437, 7, 52);
        }
        if (!this.fourthNames.contains(name)) {
            throw new TlsException(
                TextUtil.appendAndGet(2487, 16, 56, 
                    TextUtil.appendTo(2444, 43, 101, new StringBuilder(), algorithm)));
        }
        return new SecureRandomSource2(name);
    }

    @Override
    public CipherBase getSignature(String algorithm) throws TlsException {
        String name = algorithm.toLowerCase();
        // These two names return a GcmCipher without any set check.
        if (name.equals(IntFormatter2.formatTriple(2503, 7, 38)) || name.equals(IntFormatter2.formatTriple(2510, 6, 91))) {
            return new GcmCipher(name, null);
        }
        // Checks the original-case name, but CipherAlgorithm receives the lowercased one.
        if (!this.fifthNames.contains(algorithm)) {
            throw new TlsException(
                TextUtil.appendAndGet(2555, 16, 60, 
                    TextUtil.appendTo(2516, 39, 121, new StringBuilder(), algorithm)));
        }
        return new CipherAlgorithm(name, null);
    }
}
