/*
 * Gathers stateless static wrappers that each pass an empty string and their three int arguments,
 * in the given order, to a ChallengeUtil method, then return that method's String as is. Most call
 * xorDecode, joinInts calls xor, and parseToString, makeString and combine call generateString. No
 * fields are shared, so the wrappers can be called in any order, and every result or exception
 * comes from ChallengeUtil alone.
 */
package crypto;

/**
 * Static helpers that each delegate to ChallengeUtil.xorDecode.
 */
public class IntFormatter {

    /**
     * Argument order is kept: i reaches xorDecode's first int parameter and i2 its last, so
     * swapping two values changes the call.
     */
    public static String formatTriple2(int i, int i1, int i2) {
        return ChallengeUtil.xorDecode("",
                i, i1, i2);
    }

    public static String formatIntsOne(int number1, int number2, int number3) {

        // The local starts as the empty string only so that the same literal can be passed as
        // xorDecode's first argument.
        String result = "";

        // The call reads result before the assignment replaces it, so after this line result holds
        // exactly what xorDecode returned.
        result = ChallengeUtil.xorDecode(result, number1, number2, number3);

        return result;
    }

    /**
     * The body is a copy of formatIntsOne, so editing one of these methods leaves the others as
     * they were.
     */
    public static String formatIntsTwo(int number1, int number2, int number3) {

        String result = "";

        result = ChallengeUtil.xorDecode(result, number1, number2, number3);

        return result;
    }

    public static String formatIntsThree(int number1, int number2, int number3) {

        String result = "";

        result = ChallengeUtil.xorDecode(result, number1, number2, number3);

        return result;
    }

    /** Returns the string that ChallengeUtil.xor builds from the three values. */
    public static String joinInts(int hi, int mid, int lo) {
        // Unlike most of its neighbours this calls xor, not xorDecode, so the same three values
        // may give a different string here.
        return ChallengeUtil.xor("",
                hi, mid, lo
        );
    }

    // Resolves a string through the shared helper, keyed by three integers.
    public static String joinInts2(int i, int i1, int i2) {
        return ChallengeUtil.xorDecode("",
                i, i1, i2);
    }

    public static String formatTriple3(
            int code,
            int salt,
            int key
    ) {
        // The local adds no checks: whatever xorDecode returns, null included, goes straight back
        // to the caller.
        String safeCode = ChallengeUtil.xorDecode("", code, salt, key);
        return safeCode;
    }

    public static String formatTripleText(
            int code,
            int salt,
            int key
    ) {
        String safeCode = ChallengeUtil.xorDecode("", code, salt, key);
        return safeCode;
    }

    // Delegates to ChallengeUtil.xorDecode with an empty string and the three ints
    public static String formatTriple4(int first, int second, int third) {
        // The third argument is passed last, matching the order used by every other xorDecode
        // wrapper here.
        return ChallengeUtil.xorDecode("", first, second, third);
    }

    // Delegates to ChallengeUtil.xorDecode with an empty string and the three ints
    public static String formatTripleCompact(int first, int second, int third) {
        return ChallengeUtil.xorDecode("", first, second, third);
    }

    public static String concatInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String formatTriple5(int i, int i1, int i2) {
        return ChallengeUtil.xorDecode("",
                i, i1, i2);
    }

    public static String joinInts3(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String formatTriple6(int a, int b, int c) {
        return ChallengeUtil.xorDecode("",
                a, b, c);
    }

    public static String formatTripleKey(int a, int b, int c) {
        return ChallengeUtil.xorDecode("",
                a, b, c);
    }

    public static String formatTripleCode(int a, int b, int c) {
        return ChallengeUtil.xorDecode("",
                a, b, c);
    }

    public static String formatTripleLabel(int a, int b, int c) {
        return ChallengeUtil.xorDecode("",
                a, b, c);
    }

	public static String formatTripleLow(int first, int second, int third) {
		return ChallengeUtil.xorDecode("", first, second, third);
	}

	public static String formatTriple7(int first, int second, int third) {
		return ChallengeUtil.xorDecode("", first, second, third);
	}

    // Resolves a string through the shared helper, keyed by the three values.
    public static String formatTriple8(int first, int second, int third) {
        return ChallengeUtil.xorDecode("",
                first,
                second,
                third);
    }

    public static String parseToString(int a, int b, int c) {
        // This calls generateString rather than xorDecode, as makeString and combine below also do
        // with the same body.
        return ChallengeUtil.generateString("",
                a, b, c);
    }

    public static String makeString(int a, int b, int c) {
        return ChallengeUtil.generateString("",
                a, b, c);
    }

    public static String combine(int a, int b, int c) {
        return ChallengeUtil.generateString("",
                a, b, c);
    }

    /**
     * The empty first argument and the order a, b, c are the same as in concatInts and joinInts3,
     * so these calls match.
     */
    public static String decodeText(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String concatInts2(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String toStringFromIntsAltTwo(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String formatTriple(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String toStringFromInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    /**
     * The call path is the same as in formatTriple and toStringFromInts, so all three return the
     * same string for equal arguments.
     */
    public static String format(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }
}
