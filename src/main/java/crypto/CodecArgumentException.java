/*
 * Argument exception whose message places the given parameter name between two slices of one
 * encoded string.
 */
package crypto;

public class CodecArgumentException extends IllegalArgumentException {

    public CodecArgumentException(String parameterName) {
        super(ChallengeUtil.xorDecode("Euew|ugwo<'edjmmu mk-b~fe&", 0, 10, 31)
                + parameterName
                + ChallengeUtil.xorDecode("Euew|ugwo<'edjmmu mk-b~fe&", 10, 16, 29));
    }
}
