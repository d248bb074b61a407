/*
 * Turns algorithm names into new implementation objects for five families: stream ciphers, block
 * ciphers, digests, parameter holders and sections. Each lookup first normalises the name. It then
 * compares the name against a fixed chain of strings returned by u22a.ߧ calls and returns a new
 * instance from the first branch that matches, so every call gets its own object. A name that
 * matches no branch ends the chain with a TlsException. A null name throws NullPointerException at
 * the normalising step, before any comparison runs. getKeyFactory uses the same table as
 * getKeyPairGenerator.
 */
package crypto;

import java.util.List;
import java.util.Vector;

public class TypeNameRegistry extends CryptoProvider {

    /**
     * Computed once when the class loads, so getName returns the same value for every instance.
     */
    public static final String TYPE_NAME = u22a.ߧ(1103, 35, 113);
    /**
     * The five lists are public and synchronized Vectors, and each entry sits at the position
     * given by its add call in the initializer below.
     */
    public List firstNames = new Vector();
    public List secondNames = new Vector();
    public List thirdNames = new Vector();
    public List fourthNames = new Vector();
    public List fifthNames = new Vector();


    {
        firstNames.add(u22a.ߧ(1138, 3, 63));
        firstNames.add(u22a.ߧ(1141, 3, 21));
        firstNames.add(u22a.ߧ(1144, 7, 124));
        firstNames.add(u22a.ߧ(1151, 5, 9));
        firstNames.add(u22a.ߧ(1156, 5, 32));

        secondNames.add(u22a.ߧ(1161, 4, 76));
        secondNames.add(u22a.ߧ(1165, 6, 32));
        secondNames.add(u22a.ߧ(1171, 7, 49));
        secondNames.add(u22a.ߧ(1178, 6, 87));
        secondNames.add(u22a.ߧ(1184, 7, 21));
        secondNames.add(u22a.ߧ(1191, 6, 26));
        secondNames.add(u22a.ߧ(1197, 7, 54));
        secondNames.add(u22a.ߧ(1204, 6, 61));
        secondNames.add(u22a.ߧ(1210, 7, 121));
        secondNames.add(u22a.ߧ(1217, 3, 102));
        secondNames.add(u22a.ߧ(1220, 3, 52));
        secondNames.add(u22a.ߧ(1223, 3, 54));
        secondNames.add(u22a.ߧ(1226, 7, 93));

        thirdNames.add(u22a.ߧ(1233, 8, 69));
        thirdNames.add(u22a.ߧ(1241, 10, 57));
        thirdNames.add(u22a.ߧ(1251, 7, 41));
        thirdNames.add(u22a.ߧ(1258, 10, 40));
        thirdNames.add(u22a.ߧ(1268, 10, 46));
        thirdNames.add(u22a.ߧ(1278, 10, 64));
        thirdNames.add(u22a.ߧ(1288, 13, 99));

        fourthNames.add(u22a.ߧ(1301, 3, 127));
        fourthNames.add(u22a.ߧ(1304, 3, 75));
        fourthNames.add(u22a.ߧ(1307, 9, 32));

        fifthNames.add(u22a.ߧ(1316, 3, 53));
        fifthNames.add(u22a.ߧ(1319, 6, 45));
        fifthNames.add(u22a.ߧ(1325, 4, 114));
        fifthNames.add(u22a.ߧ(1329, 9, 120));
        fifthNames.add(u22a.ߧ(1338, 3, 61));
        fifthNames.add(u22a.ߧ(1341, 5, 118));
        fifthNames.add(u22a.ߧ(1346, 7, 88));
        fifthNames.add(u22a.ߧ(1353, 8, 113));
        fifthNames.add(u22a.ߧ(1361, 7, 73));
        fifthNames.add(u22a.ߧ(1368, 17, 121));
        fifthNames.add(u22a.ߧ(1385, 7, 34));

    }

    /**
     * Returns the stream cipher registered under the given name, ignoring case.
     *
     * @param cipherName Name of cipher
     * @return Stream cipher instance
     * @throws TlsException if the name is not known.
     */
    @Override
    public BlockProcessor getStreamCipher(String cipherName) throws TlsException {
        // Lowercasing first makes the match case-insensitive. A branch can match only if its
        // comparison string has no uppercase letters.
        String name = cipherName.toLowerCase();

        if (name.equals(u22a.ߧ(1887, 3, 51))) {
            return new Rc4Cipher();
        } else if (name.equals(u22a.ߧ(1890, 3, 82))) {
            return new SecureRandomSource();
        } else if (name.equals(u22a.ߧ(1893, 9, 7))) {
            return new CounterModeRng();
        } else {
            // The error is built from the caller's cipherName, not the lowercased copy, so it
            // shows exactly what was passed in.
            throw new TlsException(u11d6.ᇖ(1945, 16, 109, u11d6.ᇖ(1902, 43, 34, new StringBuilder(), cipherName)));
        }
    }

    /**
     * Returns the cipher implementation registered under the given name, ignoring case.
     *
     * @throws TlsException if the name is not known.
     */
    @Override
    public CipherBase getSignature(String cipherSpec) throws TlsException {
        // Some branches accept either of two names, so both aliases give the same class. The chain
        // stops at the first match, so when two branches share a name, only the earlier one is
        // reached.
        String spec = cipherSpec.toLowerCase();

        if (spec.equals(u22a.ߧ(1961, 3, 24))) {
            return new AesEngine();
        } else if (spec.equals(u22a.ߧ(1964, 4, 27)) || spec.equals(u22a.ߧ(1968, 9, 9))) {
            return new AesParams();
        } else if (spec.equals(u22a.ߧ(1977, 3, 79))) {
            return new DesKeySchedule();
        } else if (spec.equals(u22a.ߧ(1980, 3, 31))) {
            return new BlockCipher();
        } else if (spec.equals(u22a.ߧ(1983, 5, 24)) || spec.equals(u22a.ߧ(1988, 7, 39))) {
            return new KeySizedBlockCipher();
        } else if (spec.equals(u22a.ߧ(1995, 8, 77))) {
            return new BlockCipherSpec();
        } else if (spec.equals(u22a.ߧ(2003, 7, 89))) {
            return new IdeaCipher2();
        } else if (spec.equals(u22a.ߧ(2010, 4, 3))) {
            return new KeyGenParams();
        } else if (spec.equals(u22a.ߧ(2014, 3, 30)) || spec.equals(u22a.ߧ(2017, 7, 12))) {
            return new AesCipher();
        } else if (spec.equals(u22a.ߧ(2024, 3, 71))) {
            return new XteaEngine2();
        } else if (spec.equals(u22a.ߧ(2027, 4, 123)) || spec.equals(u22a.ߧ(2031, 8, 21))) {
            return new BlockCipherFactory();
        } else if (spec.equals(u22a.ߧ(2039, 5, 55)) || spec.equals(u22a.ߧ(2044, 17, 19))) {
            return new KeyExpander();
        } else if (spec.equals(u22a.ߧ(2061, 8, 85))) {
            return new GcmCipher2();
        } else if (spec.equals(u22a.ߧ(2069, 7, 79))) {
            return new CcmCipher();
        } else if (spec.equals(u22a.ߧ(2076, 7, 101))) {
            return new AesCipherSpec();
        } else if (spec.equals(u22a.ߧ(2083, 8, 55))) {
            return new GcmCipher3();
        } else if (spec.equals(u22a.ߧ(2091, 17, 97))) {
            return new AesSpec();
        } else if (spec.equals(u22a.ߧ(2108, 7, 70))) {
            return new Rijndael256Spec();
        } else {
            // As in the other lookups, the message carries the original cipherSpec, in its
            // original case.
            throw new TlsException(u11d6.ᇖ(2154, 16, 21, u11d6.ᇖ(2115, 39, 41, new StringBuilder(), cipherSpec)));
        }
    }

    /**
     * Same lookup as {@link #getKeyPairGenerator(String)}.
     */
    @Override
    public StreamDigest getKeyFactory(String cipherSpec) throws TlsException {
        // Delegation keeps the two methods in step: any name accepted by getKeyPairGenerator is
        // accepted here too, with the same result and the same exception.
        return getKeyPairGenerator(cipherSpec);
    }

    @Override
    public String getName() {
        return TYPE_NAME;
    }

    /**
     * Returns the digest registered under the given name, ignoring case.
     *
     * @throws TlsException if the name is not known.
     */
    @Override
    public StreamDigest getKeyPairGenerator(String digestAlgorithm) throws TlsException {
        // Some branches take two spellings and the Digest224 branch takes three, all resolving to
        // one class each. Comparisons run from the top down, so a name lower in the chain passes
        // through every earlier test first.
        String algorithm = digestAlgorithm.toLowerCase();
        if (algorithm.equals(u22a.ߧ(1483, 4, 104)) || algorithm.equals(u22a.ߧ(1487, 5, 53))) {
            return new RandomSource();
        } else if (algorithm.equals(u22a.ߧ(1492, 3, 58))) {
            return new DigestEngine();
        } else if (algorithm.equals(u22a.ߧ(1495, 3, 58))) {
            return new MD5Digest();
        } else if (algorithm.equals(u22a.ߧ(1498, 3, 106))) {
            return new BasicDigest();
        } else if (algorithm.equals(u22a.ߧ(1501, 7, 39))) {
            return new CompositeDigest();
        } else if (algorithm.equals(u22a.ߧ(1508, 6, 103)) || algorithm.equals(u22a.ߧ(1514, 7, 118))) {
            return new Sha224Digest();
        } else if (algorithm.equals(u22a.ߧ(1521, 6, 125)) || algorithm.equals(u22a.ߧ(1527, 7, 17))) {
            return new Sha256Digest();
        } else if (algorithm.equals(u22a.ߧ(1534, 6, 72)) || algorithm.equals(u22a.ߧ(1540, 7, 80))) {
            return new Sha384Digest();
        } else if (algorithm.equals(u22a.ߧ(1547, 6, 1)) || algorithm.equals(u22a.ߧ(1553, 7, 74))) {
            return new Sha512Digest();
        } else if (algorithm.equals(u22a.ߧ(1560, 10, 55)) || algorithm.equals(u22a.ߧ(1570, 11, 64))) {
            return new StateBase();
        } else if (algorithm.equals(u22a.ߧ(1581, 10, 106)) || algorithm.equals(u22a.ߧ(1591, 11, 127))) {
            return new Keccak();
        } else if (algorithm.equals(u22a.ߧ(1602, 9, 116)) || algorithm.equals(u22a.ߧ(1611, 10, 103)) || algorithm.equals(u22a.ߧ(1621, 5, 50))) {
            return new Digest224();
        } else if (algorithm.equals(u22a.ߧ(1626, 8, 56)) || algorithm.equals(u22a.ߧ(1634, 8, 52))) {
            return new LongStateBlock();
        } else if (algorithm.equals(u22a.ߧ(1642, 8, 115)) || algorithm.equals(u22a.ߧ(1650, 8, 29))) {
            return new Hash160Digest();
        } else if (algorithm.equals(u22a.ߧ(1658, 8, 72)) || algorithm.equals(u22a.ߧ(1666, 8, 72))) {
            return new Sha3_224Digest();
        } else if (algorithm.equals(u22a.ߧ(1674, 8, 80)) || algorithm.equals(u22a.ߧ(1682, 8, 116))) {
            return new BlockDigest();
        } else if (algorithm.equals(u22a.ߧ(1690, 8, 34))) {
            return new Settings2();
        } else if (algorithm.equals(u22a.ߧ(1698, 8, 118))) {
            return new Sha3_512Digest();
        } else if (algorithm.equals(u22a.ߧ(1706, 7, 77))) {
            return new Digest();
        } else {
            // The message uses digestAlgorithm as given, not the lowercased form used for
            // matching.
            throw new TlsException(u11d6.ᇖ(1747, 16, 108, u11d6.ᇖ(1713, 34, 119, new StringBuilder(), digestAlgorithm)));
        }
    }

    /**
     * Returns the parameter holder registered under the given name; hyphens are
     * removed and case is ignored before the lookup.
     *
     * @throws TlsException if the name is not known.
     */
    @Override
    public DataHolder getAlgorithmParameters(String cipherSpec) throws TlsException {
        // Hyphens are removed before lowercasing. For example, "Ab-Cd" becomes "AbCd" and then
        // "abcd", so it reaches the same comparisons as "abcd". A comparison string containing a
        // hyphen or an uppercase letter can never match.
        String c = cipherSpec.replace("-", "");
        cipherSpec = c.toLowerCase();
        if (cipherSpec.equals(u22a.ߧ(1763, 8, 99))) {
            return new EncodedParams(null);
        } else if (cipherSpec.equals(u22a.ߧ(1771, 7, 71))) {
            return new CipherProvider(null);
        } else if (cipherSpec.equals(u22a.ߧ(1778, 10, 101))) {
            return new XteaAlgorithm();
        } else if (cipherSpec.equals(u22a.ߧ(1788, 10, 46))) {
            return new NamedProvider();
        } else if (cipherSpec.equals(u22a.ߧ(1798, 10, 41))) {
            return new DefaultBlockSpec();
        } else if (cipherSpec.equals(u22a.ߧ(1808, 10, 43))) {
            return new DefaultConfig();
        } else if (cipherSpec.equals(u22a.ߧ(1818, 13, 60))) {
            return new DefaultParams();
        } else {
            // The message uses c, which has its hyphens removed but keeps its case, so "Ab-Cd"
            // would be reported as "AbCd".
            throw new TlsException(u11d6.ᇖ(1871, 16, 45, u11d6.ᇖ(1831, 40, 68, new StringBuilder(), c)));
        }
    }

    /**
     * Returns the section registered under the given name, ignoring case.
     *
     * @param appName the name to look up
     * @throws TlsException if the name is not known.
     */
    @Override
    public Section getDigest(String appName) throws TlsException {
        // The local is named cipherSpec but holds the lowercased appName. The error path below
        // still reports the original appName.
        String cipherSpec = appName.toLowerCase();
        if (cipherSpec.equals(u22a.ߧ(1392, 3, 48))) {
            return new RsaEngine();
        } else if (cipherSpec.equals(u22a.ߧ(1395, 3, 107))) {
            return new RsaKey();
        } else if (cipherSpec.equals(u22a.ߧ(1398, 7, 45))) {
            return new DomainParams();
        } else if (cipherSpec.equals(u22a.ߧ(1405, 3, 52)) || cipherSpec.equals(u22a.ߧ(1408, 5, 81))
                || cipherSpec.equals(u22a.ߧ(1413, 4, 80)) || cipherSpec.equals(u22a.ߧ(1417, 5, 60))
                || cipherSpec.equals(u22a.ߧ(1422, 5, 37))) {
            // Five names resolve to an EdSigner. closed is set to false on the new object before
            // it is returned, so callers get it in that state whatever its constructor sets.
            EdSigner v = new EdSigner();
            v.closed = false;
            return v;
        } else {
            throw new TlsException(u11d6.ᇖ(1467, 16, 14, u11d6.ᇖ(1427, 40, 127, new StringBuilder(), appName)));
        }
    }
}
