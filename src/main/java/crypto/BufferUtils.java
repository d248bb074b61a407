package crypto;

/** ChallengeUtil's string decoder and random filler under the names some callers use. */
public class BufferUtils {
    public static String decode(String source, int offset, int length, int key) {
        return ChallengeUtil.xorDecode(source, offset, length, key);
    }

    public static void fillRandom(TextField target, int count) {
        ChallengeUtil.writeInt(target, count);
    }
}
