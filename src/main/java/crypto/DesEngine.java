package crypto;

/** Triple DES on one block: encrypt under the first schedule, decrypt under the second, encrypt under the third. */
public class DesEngine {
    public static void processBlock(byte[] block, int[] first, int[] second, int[] third) {
        DesKeySchedule.crypt(block, first, false);
        DesKeySchedule.crypt(block, second, true);
        DesKeySchedule.crypt(block, third, false);
    }
}
