package crypto;

// A string-table front-end for messages built in a StringBuilder: the decoded text (from
// ChallengeUtil.xorDecode with the empty source, as its siblings) is appended to the builder.
public class u11d6 {
    // Appends the decoded text and then the value; returns the builder for the next call.
    public static StringBuilder ᇖ(int a, int b, int c, StringBuilder sb, String value) {
        return sb.append(ChallengeUtil.xorDecode("", a, b, c)).append(value);
    }

    // Appends the decoded text and returns the whole message.
    public static String ᇖ(int a, int b, int c, StringBuilder sb) {
        return sb.append(ChallengeUtil.xorDecode("", a, b, c)).toString();
    }
}
