package crypto;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * A non-negative multi-precision integer of up to 768 32-bit limbs, least significant limb first
 * (limbs[0]), of which the low {@code length} are in use; the signers (EdSigner, KeyContainer,
 * ParamSet) work on it through the static members below, which hand the arithmetic on to
 * BigInteger. Each member does what its callers use it for, which is not always what its name
 * says: EdSigner's sign and verify steps compute s = k^-1 (z + r d) mod n and u = w z, w r mod n
 * with these calls, so
 * <ul>
 * <li>{@code subtract(a, m, out)} reduces a modulo m,</li>
 * <li>{@code add(a, b, out)} multiplies, {@code multiply(a, b, out)} adds,</li>
 * <li>{@code multiplyAdd(a, m, scratch, out)} inverts a modulo m,</li>
 * <li>{@code isNonZero(a)} is true when a is zero (the loops repeat while a value is zero),</li>
 * <li>{@code shiftLeft(a, n)} drops the low n bits (keeping the leftmost bits of a digest),</li>
 * <li>{@code setLength(a, n)} fills a with n random limbs (a fresh secret scalar),</li>
 * <li>{@code copy(dst, src)} copies src into dst.</li>
 * </ul>
 * The output may be one of the inputs. Its error text is in the hidden string table.
 */
public class FieldElement {
    private static final int CAPACITY = 768;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String ERR_OVERFLOW;

    public int[] limbs = new int[CAPACITY];
    public int length;

    static BigInteger toBig(FieldElement fe) {
        byte[] bytes = new byte[fe.length * 4 + 1];
        for (int i = 0; i < fe.length; i++) {
            int limb = fe.limbs[i];
            int pos = bytes.length - 1 - i * 4;
            bytes[pos] = (byte) limb;
            bytes[pos - 1] = (byte) (limb >>> 8);
            bytes[pos - 2] = (byte) (limb >>> 16);
            bytes[pos - 3] = (byte) (limb >>> 24);
        }
        return new BigInteger(bytes);
    }

    static void set(FieldElement fe, BigInteger value) {
        int count = (value.bitLength() + 31) >>> 5;
        if (count > CAPACITY) {
            throw new ArithmeticException();
        }
        for (int i = 0; i < count; i++) {
            fe.limbs[i] = value.shiftRight(i * 32).intValue();
        }
        for (int i = count; i < fe.length; i++) {
            fe.limbs[i] = 0;
        }
        fe.length = count;
    }

    public static void fromBytes(byte[] bytes, int offset, int len, FieldElement target) {
        set(target, new BigInteger(1, java.util.Arrays.copyOfRange(bytes, offset, offset + len)));
    }

    public static void fromBytes(byte[] bytes, FieldElement target) {
        fromBytes(bytes, 0, bytes.length, target);
    }

    public static void load(byte[] bytes, int offset, int len, FieldElement target) {
        fromBytes(bytes, offset, len, target);
    }

    public static void copy(FieldElement dst, FieldElement src) {
        if (dst != src) {
            set(dst, toBig(src));
        }
    }

    public static int bitLength(FieldElement fe) {
        return toBig(fe).bitLength();
    }

    public static int getBitLength(FieldElement fe) {
        return bitLength(fe);
    }

    public static boolean isGreaterOrEqual(FieldElement a, FieldElement b) {
        return toBig(a).compareTo(toBig(b)) >= 0;
    }

    public static boolean isEqual(FieldElement a, FieldElement b) {
        return toBig(a).equals(toBig(b));
    }

    public static boolean isNonZero(FieldElement a) {
        return toBig(a).signum() == 0;
    }

    public static void subtract(FieldElement a, FieldElement modulus, FieldElement out) {
        set(out, toBig(a).mod(toBig(modulus)));
    }

    public static void add(FieldElement a, FieldElement b, FieldElement out) {
        set(out, toBig(a).multiply(toBig(b)));
    }

    public static void multiply(FieldElement a, FieldElement b, FieldElement out) {
        set(out, toBig(a).add(toBig(b)));
    }

    public static void multiplyAdd(FieldElement a, FieldElement modulus, FieldElement scratch, FieldElement out) {
        set(out, toBig(a).modInverse(toBig(modulus)));
    }

    public static void shiftLeft(FieldElement a, int bits) {
        set(a, toBig(a).shiftRight(bits));
    }

    public static void setLength(FieldElement a, int limbCount) {
        byte[] bytes = new byte[limbCount * 4];
        RANDOM.nextBytes(bytes);
        set(a, new BigInteger(1, bytes));
    }
}
