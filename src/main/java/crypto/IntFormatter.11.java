package crypto;

public class IntFormatter {

	public static String formatTripleLow(int first, int second, int third) {
		return ChallengeUtil.xorDecode("", first, second, third);
	}

	public static String formatTriple7(int first, int second, int third) {
		return ChallengeUtil.xorDecode("", first, second, third);
	}

}
