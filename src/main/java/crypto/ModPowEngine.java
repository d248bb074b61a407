/*
 * Runs a modular-exponentiation key agreement over built-in moduli with generator 2. init picks a
 * modulus, draws a random exponent and stores generator^exponent as this side's value.
 * setValueFromBytes stores the peer's value, and computeSharedSecret raises that value to the same
 * exponent. The two subclasses differ only in which of primaryValue and secondaryValue holds each
 * side. Calls must run in order: init, then setValueFromBytes, then getPublicBytes or
 * getPublicValueBytes, because the result is computed lazily from the peer value.
 */
package crypto;

import java.math.BigInteger;

public abstract class ModPowEngine {

    /**
     * Each primeHex string joins IntFormatter2.joinInts2 pieces, and init parses it as base-16
     * text into a BigInteger modulus.
     */
    public static String primeHexA = IntFormatter2.joinInts2(0, 32, 0x42) + IntFormatter2.joinInts2(32, 32, 0x7a) + IntFormatter2.joinInts2(64, 32, 0x1e) + IntFormatter2.joinInts2(96, 32, 0x48)
        + IntFormatter2.joinInts2(128, 32, 0x43) + IntFormatter2.joinInts2(160, 32, 0x1d) + IntFormatter2.joinInts2(192, 32, 0x25) + IntFormatter2.joinInts2(224, 32, 0x71);
    public static final String primeHexB = IntFormatter2.joinInts2(256, 32, 20) + IntFormatter2.joinInts2(288, 32, 0x64) + IntFormatter2.joinInts2(320, 32, 5) + IntFormatter2.joinInts2(352, 32, 0x4d)
        + IntFormatter2.joinInts2(384, 32, 2) + IntFormatter2.joinInts2(416, 32, 0x66) + IntFormatter2.joinInts2(448, 32, 0x33) + IntFormatter2.joinInts2(480, 32, 0x44) + IntFormatter2.joinInts2(512, 32, 31)
        + IntFormatter2.joinInts2(544, 32, 0x54) + IntFormatter2.joinInts2(576, 32, 0x6d) + IntFormatter2.joinInts2(608, 32, 0x45) + IntFormatter2.joinInts2(640, 32, 0x7c) + IntFormatter2.joinInts2(672, 32, 39)
        + IntFormatter2.joinInts2(704, 32, 0x2b) + IntFormatter2.joinInts2(736, 32, 0x46);
    public static final String primeHexC = IntFormatter2.joinInts2(768, 32, 0x3c) + IntFormatter2.joinInts2(800, 32, 19) + IntFormatter2.joinInts2(832, 32, 0x55) + IntFormatter2.joinInts2(864, 32, 0x4e);
    
    public static final String primeHexD = IntFormatter2.joinInts2(896, 110, 61) + IntFormatter2.joinInts2(1006, 110, 0x5f) + IntFormatter2.joinInts2(1116, 110, 20) + IntFormatter2.joinInts2(1226, 54, 31);

    public static final String primeHexE = IntFormatter2.joinInts2(1280, 110, 38) + IntFormatter2.joinInts2(1390, 110, 5) + IntFormatter2.joinInts2(1500, 110, 103) + IntFormatter2.joinInts2(1610, 110, 15)
        + IntFormatter2.joinInts2(1720, 110, 0x5e) + IntFormatter2.joinInts2(1830, 110, 50) + IntFormatter2.joinInts2(1940, 108, 7);

    public static final String primeHexF = IntFormatter2.joinInts2(2048, 110, 44) + IntFormatter2.joinInts2(2158, 110, 17) + IntFormatter2.joinInts2(2268, 110, 53) + IntFormatter2.joinInts2(2378, 110, 3)
        + IntFormatter2.joinInts2(2488, 110, 99) + IntFormatter2.joinInts2(2598, 110, 2) + IntFormatter2.joinInts2(2708, 110, 27) + IntFormatter2.joinInts2(2818, 110, 0x78) + IntFormatter2.joinInts2(2928, 110, 0x7a)
        + IntFormatter2.joinInts2(3038, 34, 0x7a);

    public static final String primeHexG = IntFormatter2.joinInts2(3072, 110, 88) + IntFormatter2.joinInts2(3182, 110, 0x4c) + IntFormatter2.joinInts2(3292, 110, 30) + IntFormatter2.joinInts2(3402, 110, 0x75)
        + IntFormatter2.joinInts2(3512, 110, 0x33) + IntFormatter2.joinInts2(3622, 110, 54) + IntFormatter2.joinInts2(3732, 110, 0x62) + IntFormatter2.joinInts2(3842, 110, 0x29) + IntFormatter2.joinInts2(3952, 110, 0x6b)
        + IntFormatter2.joinInts2(4062, 110, 0x5c) + IntFormatter2.joinInts2(4172, 110, 5) + IntFormatter2.joinInts2(4282, 110, 44) + IntFormatter2.joinInts2(4392, 110, 52) + IntFormatter2.joinInts2(4502, 106, 99);

    public static final String primeHexH = IntFormatter2.joinInts2(4608, 110, 79) + IntFormatter2.joinInts2(4718, 110, 0x71) + IntFormatter2.joinInts2(4828, 110, 0x71) + IntFormatter2.joinInts2(4938, 110, 0x5e)
        + IntFormatter2.joinInts2(5048, 110, 0x2f) + IntFormatter2.joinInts2(5158, 110, 25) + IntFormatter2.joinInts2(5268, 110, 27) + IntFormatter2.joinInts2(5378, 110, 0x1f) + IntFormatter2.joinInts2(5488, 110, 0x60)
        + IntFormatter2.joinInts2(5598, 110, 0x30) + IntFormatter2.joinInts2(5708, 110, 0x63) + IntFormatter2.joinInts2(5818, 110, 0x6d) + IntFormatter2.joinInts2(5928, 110, 0x2e) + IntFormatter2.joinInts2(6038, 110, 0x69)
        + IntFormatter2.joinInts2(6148, 110, 90) + IntFormatter2.joinInts2(6258, 110, 0x62) + IntFormatter2.joinInts2(6368, 110, 54) + IntFormatter2.joinInts2(6478, 110, 0x49) + IntFormatter2.joinInts2(6588, 68, 0x33);
    
    public static String primeHexI = IntFormatter2.joinInts2(6656, 48, 0x56) + IntFormatter2.joinInts2(6704, 48, 0x21) + IntFormatter2.joinInts2(6752, 48, 120) + IntFormatter2.joinInts2(6800, 48, 0x1f)
        + IntFormatter2.joinInts2(6848, 48, 0x5d) + IntFormatter2.joinInts2(6896, 48, 0x5b) + IntFormatter2.joinInts2(6944, 48, 0x7c) + IntFormatter2.joinInts2(6992, 48, 13) + IntFormatter2.joinInts2(7040, 48, 20)
        + IntFormatter2.joinInts2(7088, 48, 0x15) + IntFormatter2.joinInts2(7136, 32, 0x61);

    public static String primeHexJ = IntFormatter2.joinInts2(7168, 48, 0x68) + IntFormatter2.joinInts2(7216, 48, 0x73) + IntFormatter2.joinInts2(7264, 48, 0x48) + IntFormatter2.joinInts2(7312, 48, 0x6c)
        + IntFormatter2.joinInts2(7360, 48, 0x35) + IntFormatter2.joinInts2(7408, 48, 0x35) + IntFormatter2.joinInts2(7456, 48, 8) + IntFormatter2.joinInts2(7504, 48, 0x68) + IntFormatter2.joinInts2(7552, 48, 0x20)
        + IntFormatter2.joinInts2(7600, 48, 20) + IntFormatter2.joinInts2(7648, 48, 0x3d) + IntFormatter2.joinInts2(7696, 48, 0x36) + IntFormatter2.joinInts2(7744, 48, 0x5b) + IntFormatter2.joinInts2(7792, 48, 0x5b)
        + IntFormatter2.joinInts2(7840, 48, 0x4e) + IntFormatter2.joinInts2(7888, 48, 0x21);

    public static String primeHexK = IntFormatter2.joinInts2(7936, 48, 0x34) + IntFormatter2.joinInts2(7984, 48, 0x57) + IntFormatter2.joinInts2(8032, 48, 0x56) + IntFormatter2.joinInts2(8080, 48, 0x71)
        + IntFormatter2.joinInts2(8128, 48, 2) + IntFormatter2.joinInts2(8176, 48, 0x79) + IntFormatter2.joinInts2(8224, 48, 0x60) + IntFormatter2.joinInts2(8272, 48, 0x59) + IntFormatter2.joinInts2(8320, 48, 0x51)
        + IntFormatter2.joinInts2(8368, 48, 14) + IntFormatter2.joinInts2(8416, 48, 70) + IntFormatter2.joinInts2(8464, 48, 20) + IntFormatter2.joinInts2(8512, 48, 0x2b) + IntFormatter2.joinInts2(8560, 48, 0x56)
        + IntFormatter2.joinInts2(8608, 48, 8) + IntFormatter2.joinInts2(8656, 48, 0x63) + IntFormatter2.joinInts2(8704, 48, 0) + IntFormatter2.joinInts2(8752, 48, 0x2a) + IntFormatter2.joinInts2(8800, 48, 0x78)
        + IntFormatter2.joinInts2(8848, 48, 0x79) + IntFormatter2.joinInts2(8896, 48, 0x58) + IntFormatter2.joinInts2(8944, 16, 0x43);

    public static String primeHexL = IntFormatter2.joinInts2(8960, 48, 0x21) + IntFormatter2.joinInts2(9008, 48, 0x37) + IntFormatter2.joinInts2(9056, 48, 0x12) + IntFormatter2.joinInts2(9104, 48, 0x3f)
        + IntFormatter2.joinInts2(9152, 48, 30) + IntFormatter2.joinInts2(9200, 48, 0x71) + IntFormatter2.joinInts2(9248, 48, 0x53) + IntFormatter2.joinInts2(9296, 48, 0x35) + IntFormatter2.joinInts2(9344, 48, 20)
        + IntFormatter2.joinInts2(9392, 48, 0x6b) + IntFormatter2.joinInts2(9440, 48, 30) + IntFormatter2.joinInts2(9488, 48, 0x21) + IntFormatter2.joinInts2(9536, 48, 5) + IntFormatter2.joinInts2(9584, 48, 0x6c)
        + IntFormatter2.joinInts2(9632, 48, 0x48) + IntFormatter2.joinInts2(9680, 48, 8) + IntFormatter2.joinInts2(9728, 48, 0x77) + IntFormatter2.joinInts2(9776, 48, 90) + IntFormatter2.joinInts2(9824, 48, 0x49)
        + IntFormatter2.joinInts2(9872, 48, 0x54) + IntFormatter2.joinInts2(9920, 48, 0x1b) + IntFormatter2.joinInts2(9968, 48, 0x7e) + IntFormatter2.joinInts2(10016, 48, 0x41) + IntFormatter2.joinInts2(10064, 48, 0x57)
        + IntFormatter2.joinInts2(10112, 48, 0x63) + IntFormatter2.joinInts2(10160, 48, 0x49) + IntFormatter2.joinInts2(10208, 48, 0x17) + IntFormatter2.joinInts2(10256, 48, 0x76) + IntFormatter2.joinInts2(10304, 48, 10)
        + IntFormatter2.joinInts2(10352, 48, 0x3f) + IntFormatter2.joinInts2(10400, 48, 0x2e) + IntFormatter2.joinInts2(10448, 48, 0x70);
    
    public static String primeHexM = IntFormatter2.joinInts2(10496, 48, 0x15) + IntFormatter2.joinInts2(10544, 48, 0x3b) + IntFormatter2.joinInts2(10592, 48, 0x6f) + IntFormatter2.joinInts2(10640, 48, 0x48)
        + IntFormatter2.joinInts2(10688, 48, 0x2a) + IntFormatter2.joinInts2(10736, 48, 0x71) + IntFormatter2.joinInts2(10784, 48, 8) + IntFormatter2.joinInts2(10832, 48, 0x1f) + IntFormatter2.joinInts2(10880, 48, 0x27)
        + IntFormatter2.joinInts2(10928, 48, 0x6f) + IntFormatter2.joinInts2(10976, 48, 0x4a) + IntFormatter2.joinInts2(11024, 48, 0x4c) + IntFormatter2.joinInts2(11072, 48, 10) + IntFormatter2.joinInts2(11120, 48, 60)
        + IntFormatter2.joinInts2(11168, 48, 0x7f) + IntFormatter2.joinInts2(11216, 48, 13) + IntFormatter2.joinInts2(11264, 48, 15) + IntFormatter2.joinInts2(11312, 48, 0x65) + IntFormatter2.joinInts2(11360, 48, 50)
        + IntFormatter2.joinInts2(11408, 48, 0x2b) + IntFormatter2.joinInts2(11456, 48, 0x7b) + IntFormatter2.joinInts2(11504, 48, 0x62) + IntFormatter2.joinInts2(11552, 48, 0x6b) + IntFormatter2.joinInts2(11600, 48, 0x44)
        + IntFormatter2.joinInts2(11648, 48, 9) + IntFormatter2.joinInts2(11696, 48, 0x30) + IntFormatter2.joinInts2(11744, 48, 0x6d) + IntFormatter2.joinInts2(11792, 48, 13) + IntFormatter2.joinInts2(11840, 48, 0x43)
        + IntFormatter2.joinInts2(11888, 48, 0x7c) + IntFormatter2.joinInts2(11936, 48, 0x3d) + IntFormatter2.joinInts2(11984, 48, 0x36) + IntFormatter2.joinInts2(12032, 48, 0x3b) + IntFormatter2.joinInts2(12080, 48, 0x4a)
        + IntFormatter2.joinInts2(12128, 48, 10) + IntFormatter2.joinInts2(12176, 48, 15) + IntFormatter2.joinInts2(12224, 48, 0x3a) + IntFormatter2.joinInts2(12272, 48, 0x1c) + IntFormatter2.joinInts2(12320, 48, 0x29)
        + IntFormatter2.joinInts2(12368, 48, 0x60) + IntFormatter2.joinInts2(12416, 48, 0x32) + IntFormatter2.joinInts2(12464, 48, 0x36) + IntFormatter2.joinInts2(12512, 32, 0x77);
    
    /**
     * These stay null until init runs, so calling generateExponent or getModulusBytes first throws
     * NullPointerException.
     */
    public BigInteger modulus = null;
    public BigInteger generator = null;
    public BigInteger exponent = null;

    /**
     * Holds the peer value raised to exponent mod modulus. It is filled by computeSharedSecret and
     * is not derived from the generator.
     */
    public BigInteger publicValue = null;
    /**
     * Which of these two fields holds this side's value and which holds the peer's depends on the
     * subclass.
     */
    public BigInteger primaryValue = null;
    public BigInteger secondaryValue = null;

    /**
     * keyBits is the size init actually chose and sets both the exponent length and the padded
     * output length. requestedKeyBits keeps the caller's value only in signature mode.
     */
    public int keyBits;
    public int requestedKeyBits = 0;

    // hex moduli below are matched to these sizes by index
    public static final int[] keySizes = new int[] {
        0x400, 0x600, 0x800, 0xc00, 0x1000, 0x1800, 0x2000
    };
    /**
     * Index 0 of each table is the default that init loads before searching, which is why the
     * search loop starts at index 1.
     */
    public static final String[] primeTable = new String[] {
        primeHexA, primeHexD, primeHexB, primeHexE, primeHexF, primeHexG, primeHexH 
    };
    /**
     * Signature mode uses these two tables with the same index pairing, and 2048 bits is its
     * smallest size.
     */
    public static final int[] signatureSizes = new int[] {
        0x800, 0xc00, 0x1000, 0x1800, 0x2000
    };
    public static final String[] signatureTable = new String[] {
        primeHexI, primeHexJ, primeHexK, primeHexL, primeHexM
    };

    public static ModPowEngine newPrimaryEngine() {
        return new PrimaryEngine();
    }

    public static ModPowEngine newSecondaryEngine() {
        return new SecondaryEngine();
    }

    /**
     * Returns the same kind of engine as newSecondaryEngine.
     */
    public static ModPowEngine newAlternateEngine() {
        return new SecondaryEngine();
    }

    /**
     * Pads the computed result to keyBits/8 bytes, for example 128 bytes for a 1024-bit modulus,
     * and computes the result first if needed.
     */
    public byte[] getPublicBytes() 
    throws TlsException {
        return CryptoUtils.padLeft(keyBits/8, getPublicValueBytes());
    }

    /**
     * Pads this side's own value, generator^exponent mod modulus, to keyBits/8 bytes.
     */
    public byte[] getPrimaryBytes() {
        return CryptoUtils.padLeft(keyBits/8, getOwnValueBytes());
    }

    /**
     * The exponent is built from bits/8 random bytes, so 1024 bits uses 128 bytes. The new own
     * value then replaces any earlier one.
     */
    public void generateExponent(int bits)
    throws TlsException {
        exponent = new BigInteger(CryptoUtils.randomBytes(bits / 8));
        setOwnValue(generator.modPow(exponent, modulus));
    }

    public void generateExponentForKeyBits()
    throws TlsException {
        generateExponent(keyBits);
    }

    /**
     * The result is computed on the first call and cached. A later setValueFromBytes does not
     * clear it, so the earlier result would still be returned.
     */
    public byte[] getPublicValueBytes()
    throws TlsException {
        if (publicValue == null)
            computeSharedSecret();
        return publicValue.toByteArray();
    }

    public byte[] getModulusBytes() {
        return modulus.toByteArray();
    }

    /**
     * Reads the bytes as an unsigned big-endian magnitude, so a leading byte of 0x80 or more still
     * gives a positive value.
     */
    public void setValueFromBytes(byte[] data) {
        setPeerValue(new BigInteger(1, data));
    }

    public void init(boolean fixedPrime, int keyBits, boolean signature) 
    throws TlsException {
        // In signature mode, keyBits is first remapped through TlsConstants.getNamedGroupBits, and
        // the caller's original value is kept in requestedKeyBits.
        if (signature) {
            requestedKeyBits = keyBits;
            keyBits = TlsConstants.getNamedGroupBits(keyBits);
        }
        generator = new BigInteger("2", 10);
        // fixedPrime overrides every size: it always uses primeHexC and sets keyBits to 512.
        if (fixedPrime) {
            modulus = new BigInteger(primeHexC, 16);
            this.keyBits = 0x200;
        } else {
            modulus = new BigInteger(signature ? primeHexI : primeHexA, 16);
            this.keyBits = signature ? 0x800 : 0x400;
            // Only an exact size match replaces the default. For example, non-signature keyBits
            // 2048 matches keySizes[2] and loads primeTable[2], while 3000 matches nothing and
            // keeps the 1024-bit default.
            if (keyBits > this.keyBits) {
                int[] sizes = signature ? signatureSizes : keySizes;
                String[] primes = signature ? signatureTable : primeTable;
                int fi = 1;
                while (fi < sizes.length) {
                    if (keyBits == sizes[fi]) {
                        modulus = new BigInteger(primes[fi], 16);
                        this.keyBits = sizes[fi];
                        break;
                    }
                    fi++;
                }
            }
        }
        // The exponent length follows the chosen keyBits, not the requested size.
        generateExponentForKeyBits();
    }

    public abstract byte[] getOwnValueBytes();

    public abstract void setOwnValue(BigInteger big);

    public abstract void setPeerValue(BigInteger big);

    public abstract void computeSharedSecret();

    /**
     * Keeps its own value in secondaryValue and the peer's in primaryValue.
     */
    public static class PrimaryEngine extends ModPowEngine {

        @Override
        public byte[] getOwnValueBytes() {
            return secondaryValue.toByteArray();
        }

        @Override
        public void setOwnValue(BigInteger big) {
            secondaryValue = big;
        }

        @Override
        public void setPeerValue(BigInteger big) {
            primaryValue = big;
        }

        @Override
        public void computeSharedSecret() {
            // Throws NullPointerException if setValueFromBytes has not yet supplied the peer
            // value.
            publicValue = primaryValue.modPow(exponent, modulus);
        }
    }

    /**
     * Mirrors PrimaryEngine: it keeps its own value in primaryValue and the peer's in
     * secondaryValue.
     */
    public static class SecondaryEngine extends ModPowEngine {

        @Override
        public byte[] getOwnValueBytes() {
            return primaryValue.toByteArray();
        }

        @Override
        public void setOwnValue(BigInteger big) {
            primaryValue = big;
        }

        @Override
        public void setPeerValue(BigInteger big) {
            secondaryValue = big;
        }

        @Override
        public void computeSharedSecret() {
            publicValue = secondaryValue.modPow(exponent, modulus);
        }
    }
}
