/*
 * Holds three string constants, each built at class initialization from
 * ChallengeUtil.joinIntsAsString calls with fixed arguments.
 */
package crypto;

public final class StringConstants2 {
	public static final String SHORT_VALUE = ChallengeUtil.joinIntsAsString(10880, 10, 29);
	/**
	 * Concatenates 27 results in order. Each call's first argument equals the previous call's
	 * first plus its second argument, from 10880 on, so the ranges run end to end; resizing or
	 * inserting one call shifts every later start, including LONG_VALUE's.
	 */
	public static final String JOINED_VALUE =
			  			ChallengeUtil.joinIntsAsString(10890, 28, 27)+
			  			ChallengeUtil.joinIntsAsString(10918, 65, 97)+
			  			ChallengeUtil.joinIntsAsString(10983, 65, 37)+
			  			ChallengeUtil.joinIntsAsString(11048, 65, 101)+
			  			ChallengeUtil.joinIntsAsString(11113, 65, 81)+
			  			ChallengeUtil.joinIntsAsString(11178, 65, 65)+
			  			ChallengeUtil.joinIntsAsString(11243, 65, 40)+
			  			ChallengeUtil.joinIntsAsString(11308, 65, 40)+
			  			ChallengeUtil.joinIntsAsString(11373, 65, 12)+
			  			ChallengeUtil.joinIntsAsString(11438, 65, 23)+
			  			ChallengeUtil.joinIntsAsString(11503, 65, 6)+
			  			ChallengeUtil.joinIntsAsString(11568, 65, 71)+
			  			ChallengeUtil.joinIntsAsString(11633, 65, 43)+
			  			ChallengeUtil.joinIntsAsString(11698, 65, 117)+
			  			ChallengeUtil.joinIntsAsString(11763, 65, 36)+
			  			ChallengeUtil.joinIntsAsString(11828, 65, 33)+
			  			ChallengeUtil.joinIntsAsString(11893, 65, 35)+
			  			ChallengeUtil.joinIntsAsString(11958, 65, 46)+
			  			ChallengeUtil.joinIntsAsString(12023, 65, 125)+
			  			ChallengeUtil.joinIntsAsString(12088, 65, 107)+
			  			ChallengeUtil.joinIntsAsString(12153, 65, 42)+
			  			ChallengeUtil.joinIntsAsString(12218, 65, 95)+
			  			ChallengeUtil.joinIntsAsString(12283, 65, 60)+
			  			ChallengeUtil.joinIntsAsString(12348, 65, 79)+
			  			ChallengeUtil.joinIntsAsString(12413, 65, 113)+
			  			ChallengeUtil.joinIntsAsString(12478, 49, 32)+
			  			ChallengeUtil.joinIntsAsString(12527, 26, 55);
	/**
	 * Continues the chain: 12527 + 26 = 12553.
	 */
	public static final String LONG_VALUE = ChallengeUtil.joinIntsAsString(12553, 1306, 30);
}
