package crypto;

/** Big-endian words and the TEA block encryption XteaEngine uses. */
public class ByteWords {
    public static final int DELTA = -1640531527;

    public static int readInt(byte[] data, int offset) {
        return Xtea.readInt(data, offset);
    }

    public static void writeInt(int value, byte[] data, int offset) {
        Xtea.writeInt(value, data, offset);
    }

    /** The four key words of a 16-byte key. */
    public static void readWords(byte[] key, int[] words) {
        Xtea.readKey(key, words);
    }

    /** Encrypts the 8-byte block in place with TEA: rounds cycles under the four key words. */
    public static void writeWords(byte[] block, int[] key, int rounds) {
        int v0 = readInt(block, 0);
        int v1 = readInt(block, 4);
        int sum = 0;
        for (int i = 0; i < rounds; i++) {
            sum += DELTA;
            v0 += ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
            v1 += ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
        }
        writeInt(v0, block, 0);
        writeInt(v1, block, 4);
    }
}
