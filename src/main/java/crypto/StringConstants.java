/*
 * Holds string constants, each taken from one TripleFormatter.formatTriple call, with static
 * blocks in between whose calls keep no result. Several named aliases point to the same String
 * objects as numbered constants. Across every call in the class, kept or dropped, each first
 * argument equals the previous call's first plus second argument (0+17=17, 17+17=34, 34+22=56).
 * The calls therefore cover one unbroken run in declaration order. decode and get forward their
 * arguments to ChallengeUtil.xorDecode.
 */
package crypto;

/**
 * Each constant is decoded once, during class initialization, in declaration order, by
 * TripleFormatter.formatTriple.
 * Its texts are in the hidden string table (otherNameType, keyType3Label and keyType4Label are declared without values).
 */
public class StringConstants {
    /**
     * Starts the run at 0. Its second argument of 17 puts the next call at 17.
     */
    public static final String stringConstant01 = TripleFormatter.formatTriple(0, 17, 77);

    /**
     * Each alias must stay below its source. These are not compile-time constants, so a forward
     * reference by simple name would not compile.
     */
    public static final String KEY_OID_PARAMS = stringConstant01;

    public static final String stringConstant02 = TripleFormatter.formatTriple(17, 17, 76);

    // decoded, result not kept
    static {
        // This call still counts in the run: 34 plus 22 gives the 56 that stringConstant03 starts
        // from.
        TripleFormatter.formatTriple(34, 22, 115);
    }

    public static final String stringConstant03 = TripleFormatter.formatTriple(56, 20, 53);

    // CertificateStore's key-type OIDs, tested in the order Pkcs12KeyStore tests these.
    public static final String KEY_OID_NO_PARAMS = stringConstant03;

    /**
     * Shares the second and third arguments with stringConstant03 but starts 20 later, at 76, so
     * it is a separate call.
     */
    public static final String stringConstant04 = TripleFormatter.formatTriple(76, 20, 53);

    public static final String stringConstant05 = TripleFormatter.formatTriple(96, 20, 63);

    public static final String stringConstant06 = TripleFormatter.formatTriple(116, 20, 21);

    public static final String stringConstant07 = TripleFormatter.formatTriple(136, 20, 8);

    public static final String stringConstant08 = TripleFormatter.formatTriple(156, 20, 66);

    public static final String stringConstant09 = TripleFormatter.formatTriple(176, 21, 120);

    public static final String stringConstant10 = TripleFormatter.formatTriple(197, 21, 85);

    public static final String stringConstant11 = TripleFormatter.formatTriple(218, 21, 91);

    public static final String stringConstant12 = TripleFormatter.formatTriple(239, 21, 63);

    public static final String stringConstant13 = TripleFormatter.formatTriple(260, 21, 66);

    public static final String stringConstant14 = TripleFormatter.formatTriple(281, 20, 41);

    public static final String stringConstant15 = TripleFormatter.formatTriple(301, 17, 18);

    /**
     * KEY_OID_PARAMS_ALT and KEY_INFO_ID both take stringConstant15, so they are the same String
     * object and are equal even under ==.
     */
    public static final String KEY_OID_PARAMS_ALT = stringConstant15;

    // The key-info writers' algorithm OID: the one NamedAlgorithmEncoder writes ahead of the curve.
    public static final String KEY_INFO_ID = stringConstant15;

    public static final String stringConstant16 = TripleFormatter.formatTriple(318, 17, 47);

    public static final String stringConstant17 = TripleFormatter.formatTriple(335, 19, 41);

    public static final String stringConstant18 = TripleFormatter.formatTriple(354, 19, 85);

    public static final String stringConstant19 = TripleFormatter.formatTriple(373, 19, 95);

    public static final String stringConstant20 = TripleFormatter.formatTriple(392, 19, 80);

    public static final String stringConstant21 = TripleFormatter.formatTriple(411, 11, 37);

    public static final String stringConstant22 = TripleFormatter.formatTriple(422, 11, 67);

    public static final String stringConstant23 = TripleFormatter.formatTriple(433, 11, 111);

    /**
     * KEY_OID_PUBLIC and KEY_OID_PUBLIC_ALT alias the adjacent constants 23 and 24, whose calls
     * both use 11 as their second argument.
     */
    public static final String KEY_OID_PUBLIC = stringConstant23;

    public static final String stringConstant24 = TripleFormatter.formatTriple(444, 11, 7);

    public static final String KEY_OID_PUBLIC_ALT = stringConstant24;

    static {
        // Runs between stringConstant24 and stringConstant25 and carries the run from 455 to 498
        // (455+19=474, 474+12=486, 486+12=498).
        TripleFormatter.formatTriple(455, 19, 43);
        TripleFormatter.formatTriple(474, 12, 110);
        TripleFormatter.formatTriple(486, 12, 104);
    }

    public static final String stringConstant25 = TripleFormatter.formatTriple(498, 20, 89);

    public static final String stringConstant26 = TripleFormatter.formatTriple(518, 20, 76);

    public static final String stringConstant27 = TripleFormatter.formatTriple(538, 20, 62);

    public static final String stringConstant28 = TripleFormatter.formatTriple(558, 20, 115);

    public static final String stringConstant29 = TripleFormatter.formatTriple(578, 20, 50);

    static {
        // Five calls run after stringConstant29 and before stringConstant30. Their first arguments
        // step 598, 618, 638, 658, 678, and 678+21 gives the 699 used next.
        TripleFormatter.formatTriple(598, 20, 78);
        TripleFormatter.formatTriple(618, 20, 37);
        TripleFormatter.formatTriple(638, 20, 99);
        TripleFormatter.formatTriple(658, 20, 87);
        TripleFormatter.formatTriple(678, 21, 91);
    }

    public static final String stringConstant30 = TripleFormatter.formatTriple(699, 25, 78);

    static {
        // A single call between stringConstant30 and stringConstant31; 724+25 gives the 749 where
        // stringConstant31 starts.
        TripleFormatter.formatTriple(724, 25, 14);
    }

    public static final String stringConstant31 = TripleFormatter.formatTriple(749, 21, 10);

    // CertificateStore's names for the bag attributes, certificate type and PBE OIDs Pkcs12KeyStore
    // reads under stringConstant31 to stringConstant39 (same tests, same key sizes).
    public static final String NAME_ATTR = stringConstant31;

    /**
     * stringConstant31 to stringConstant39 each feed one alias declared straight after its source,
     * so every alias reads a value that is already set.
     */
    public static final String stringConstant32 = TripleFormatter.formatTriple(770, 21, 26);

    public static final String KEY_ID_ATTR = stringConstant32;

    public static final String stringConstant33 = TripleFormatter.formatTriple(791, 23, 58);

    public static final String CERT_TYPE = stringConstant33;

    public static final String stringConstant34 = TripleFormatter.formatTriple(814, 23, 77);

    public static final String PBE_DIRECT_128 = stringConstant34;

    public static final String stringConstant35 = TripleFormatter.formatTriple(837, 23, 67);

    public static final String PBE_DIRECT_40 = stringConstant35;

    public static final String stringConstant36 = TripleFormatter.formatTriple(860, 23, 87);

    public static final String PBE_FIXED_192 = stringConstant36;

    public static final String stringConstant37 = TripleFormatter.formatTriple(883, 23, 112);

    public static final String PBE_FIXED_128 = stringConstant37;

    public static final String stringConstant38 = TripleFormatter.formatTriple(906, 23, 28);

    public static final String PBE_SIZED_128 = stringConstant38;

    public static final String stringConstant39 = TripleFormatter.formatTriple(929, 23, 103);

    public static final String PBE_SIZED_40 = stringConstant39;

    /**
     * stringConstant40 to stringConstant42 all use 26 as the second argument and have no aliases
     * in this class.
     */
    public static final String stringConstant40 = TripleFormatter.formatTriple(952, 26, 89);

    public static final String stringConstant41 = TripleFormatter.formatTriple(978, 26, 78);

    public static final String stringConstant42 = TripleFormatter.formatTriple(1004, 26, 10);

    static {
        // Runs between stringConstant42 and stringConstant43; 1030+18 gives 1048.
        TripleFormatter.formatTriple(1030, 18, 98);
    }

    public static final String stringConstant43 = TripleFormatter.formatTriple(1048, 18, 48);

    static {
        // Three calls sit between stringConstant43 and stringConstant44. The last one brings the
        // run to 1102+20=1122.
        TripleFormatter.formatTriple(1066, 18, 46);
        TripleFormatter.formatTriple(1084, 18, 66);
        TripleFormatter.formatTriple(1102, 20, 85);
    }

    public static final String stringConstant44 = TripleFormatter.formatTriple(1122, 22, 70);

    public static final String stringConstant45 = TripleFormatter.formatTriple(1144, 20, 98);

    public static final String stringConstant46 = TripleFormatter.formatTriple(1164, 18, 73);

    static {
        TripleFormatter.formatTriple(1182, 12, 61);
    }

    public static final String stringConstant47 = TripleFormatter.formatTriple(1194, 13, 122);

    // The placeholder hash OID SectionEncoder and SessionSettings test [0] and [1] against.
    public static final String defaultOid = stringConstant47;

    public static final String stringConstant48 = TripleFormatter.formatTriple(1207, 13, 61);

    static {
        // The largest block: fifteen calls from 1220 to 1532, none kept. 1532+26 gives the 1558
        // where stringConstant49 begins.
        TripleFormatter.formatTriple(1220, 22, 35);
        TripleFormatter.formatTriple(1242, 22, 42);
        TripleFormatter.formatTriple(1264, 22, 26);
        TripleFormatter.formatTriple(1286, 22, 90);
        TripleFormatter.formatTriple(1308, 20, 87);
        TripleFormatter.formatTriple(1328, 22, 87);
        TripleFormatter.formatTriple(1350, 23, 3);
        TripleFormatter.formatTriple(1373, 23, 67);
        TripleFormatter.formatTriple(1396, 22, 60);
        TripleFormatter.formatTriple(1418, 23, 109);
        TripleFormatter.formatTriple(1441, 23, 66);
        TripleFormatter.formatTriple(1464, 22, 60);
        TripleFormatter.formatTriple(1486, 23, 105);
        TripleFormatter.formatTriple(1509, 23, 52);
        TripleFormatter.formatTriple(1532, 26, 52);
    }

    /**
     * stringConstant49 to stringConstant55 use 7 as the second argument, and stringConstant56 to
     * stringConstant62 use 8. Their first arguments therefore step by 7 and then by 8.
     */
    public static final String stringConstant49 = TripleFormatter.formatTriple(1558, 7, 77);

    public static final String stringConstant50 = TripleFormatter.formatTriple(1565, 7, 122);

    public static final String stringConstant51 = TripleFormatter.formatTriple(1572, 7, 106);

    public static final String stringConstant52 = TripleFormatter.formatTriple(1579, 7, 37);

    public static final String stringConstant53 = TripleFormatter.formatTriple(1586, 7, 37);

    public static final String stringConstant54 = TripleFormatter.formatTriple(1593, 7, 34);

    public static final String stringConstant55 = TripleFormatter.formatTriple(1600, 7, 72);

    public static final String stringConstant56 = TripleFormatter.formatTriple(1607, 8, 88);

    public static final String stringConstant57 = TripleFormatter.formatTriple(1615, 8, 62);

    public static final String stringConstant58 = TripleFormatter.formatTriple(1623, 8, 61);

    public static final String stringConstant59 = TripleFormatter.formatTriple(1631, 8, 98);

    public static final String stringConstant60 = TripleFormatter.formatTriple(1639, 8, 96);

    public static final String stringConstant61 = TripleFormatter.formatTriple(1647, 8, 71);

    public static final String stringConstant62 = TripleFormatter.formatTriple(1655, 8, 17);

    static {
        TripleFormatter.formatTriple(1663, 8, 106);
    }

    /**
     * Declared before stringConstant63. Initialization follows declaration order, not the number
     * in the name, so this call runs first.
     */
    public static final String stringConstant79 = TripleFormatter.formatTriple(1671, 25, 10);

    public static final String stringConstant63 = TripleFormatter.formatTriple(1696, 25, 79);

    public static final String stringConstant64 = TripleFormatter.formatTriple(1721, 20, 104);

    public static final String stringConstant65 = TripleFormatter.formatTriple(1741, 28, 91);

    public static final String stringConstant66 = TripleFormatter.formatTriple(1769, 9, 22);

    public static final String stringConstant67 = TripleFormatter.formatTriple(1778, 9, 54);

    public static final String stringConstant68 = TripleFormatter.formatTriple(1787, 9, 9);

    static {
        // One call between stringConstant68 and stringConstant70; 1796+9 gives 1805.
        TripleFormatter.formatTriple(1796, 9, 64);
    }

    public static final String stringConstant70 = TripleFormatter.formatTriple(1805, 9, 116);

    static {
        // The last block carries the run from 1814 to 1898, the final call of the class.
        TripleFormatter.formatTriple(1814, 9, 93);
        TripleFormatter.formatTriple(1823, 9, 68);
        TripleFormatter.formatTriple(1832, 9, 50);
        TripleFormatter.formatTriple(1841, 21, 76);
        TripleFormatter.formatTriple(1862, 10, 78);
        TripleFormatter.formatTriple(1872, 16, 110);
        TripleFormatter.formatTriple(1888, 10, 115);
        TripleFormatter.formatTriple(1898, 17, 108);
    }

    /**
     * These three fields are public and not final, so they stay null until assigned and any class
     * can replace them at any time.
     */
    public static String otherNameType;

    public static String keyType3Label;

    public static String keyType4Label;

    /**
     * decode and get have identical bodies: both pass a, b and c unchanged to
     * ChallengeUtil.xorDecode with the same first argument.
     */
    public static String decode(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String get(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }
}
