/*
 * Abstract EmptyHolder subtype; its static initializer and getLabel each call
 * ChallengeUtil.xorDecode.
 */
package crypto;

public abstract class AbstractMessage extends EmptyHolder {
    static {
        ChallengeUtil.xorDecode("", 0, 10, 38);
    }

    public static String getLabel() {
        return ChallengeUtil.xorDecode("", 10, 38, 122);
    }
}
