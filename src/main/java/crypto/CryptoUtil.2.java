package crypto;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class CryptoUtil
{

	/**
	 * These constants and every string in the methods below come from StringLookup.formatTriple at
	 * class initialisation. Their text is not visible here, so compare against the looked-up
	 * values rather than spelling them out.
	 */
	public static final String ALT_KEY_TYPE = StringLookup.formatTriple(137, 17, 23);

	public static final String CONFIG_VALUE = StringLookup.formatTriple(154, 17, 72);

	public static final String CONFIG_PATH = StringLookup.formatTriple(511, 7, 86);

	public static final String CONFIG_DEFAULT = StringLookup.formatTriple(529, 9, 17);

	/**
	 * A public static mutable table, so any caller may add or replace entries. It is filled only
	 * by code outside this class, and lookup reads it.
	 */
	public static Hashtable ALIASES;

	/**
	 * Maps a name to another name. The first group of checks returns at once, and the long else-if
	 * chain that follows sets result. Any name that matches nothing is returned unchanged. A null
	 * name throws NullPointerException at the first equals.
	 */
	public static String translate(String name)
	{
		String result = name;
		if(name.equals(StringConstants.stringConstant48))
			return StringLookup.formatTriple(2673, 7, 20);
		if(name.equals(StringConstants.stringConstant06))
			return StringLookup.formatTriple(2680, 11, 105);
		if(name.equals(StringConstants.stringConstant02))
			return StringLookup.formatTriple(2691, 14, 27);
		if(name.equals(StringConstants.stringConstant05))
			return StringLookup.formatTriple(2705, 7, 16);
		if(name.equals(StringConstants.stringConstant16))
			return StringLookup.formatTriple(2712, 10, 89);
		if(name.equals(StringConstants.stringConstant17))
			return StringLookup.formatTriple(2722, 12, 13);
		if(name.equals(StringConstants.stringConstant18))
			return StringLookup.formatTriple(2734, 12, 6);
		if(name.equals(StringConstants.stringConstant19))
			return StringLookup.formatTriple(2746, 12, 46);
		if(name.equals(StringConstants.stringConstant20))
			return StringLookup.formatTriple(2758, 12, 82);
		// Two different inputs share one output here.
		if(name.equals(StringConstants.stringConstant23) || name.equals(StringConstants.stringConstant24))
			return StringLookup.formatTriple(2770, 5, 4);
		if(name.equals(StringLookup.formatTriple(2775, 21, 52)))
			return StringLookup.formatTriple(2796, 10, 103);
		// Only the first matching branch of this chain applies, so if two entries ever compare
		// equal, the earlier one wins. The same holds for the early returns above, which are
		// checked before the whole chain.
		if(name.equals(StringLookup.formatTriple(2806, 14, 42)))
		{
			result = StringLookup.formatTriple(2820, 3, 106);
		} else
		if(name.equals(StringLookup.formatTriple(2823, 16, 119)))
		{
			result = StringLookup.formatTriple(2839, 4, 114);
		} else
		if(name.equals(StringLookup.formatTriple(2843, 16, 50)))
		{
			result = StringLookup.formatTriple(2859, 8, 57);
		} else
		if(name.equals(StringLookup.formatTriple(2867, 16, 72)))
		{
			result = StringLookup.formatTriple(2883, 11, 98);
		} else
		if(name.equals(StringLookup.formatTriple(2894, 18, 72)))
		{
			result = StringLookup.formatTriple(2912, 6, 97);
		} else
		if(name.equals(StringLookup.formatTriple(2918, 18, 71)))
		{
			result = StringLookup.formatTriple(2936, 6, 69);
		} else
		if(name.equals(StringLookup.formatTriple(2942, 18, 73)))
		{
			result = StringLookup.formatTriple(2960, 6, 3);
		} else
		if(name.equals(StringLookup.formatTriple(2966, 18, 78)))
		{
			result = StringLookup.formatTriple(2984, 6, 24);
		} else
		if(name.equals(StringLookup.formatTriple(2990, 18, 9)))
		{
			result = StringLookup.formatTriple(3008, 6, 65);
		} else
		if(name.equals(StringLookup.formatTriple(3014, 18, 118)))
		{
			result = StringLookup.formatTriple(3032, 6, 46);
		} else
		if(name.equals(StringLookup.formatTriple(3038, 18, 7)))
		{
			result = StringLookup.formatTriple(3056, 6, 32);
		} else
		if(name.equals(StringLookup.formatTriple(3062, 18, 35)))
		{
			result = StringLookup.formatTriple(3080, 6, 117);
		} else
		if(name.equals(StringLookup.formatTriple(3086, 18, 69)))
		{
			result = StringLookup.formatTriple(3104, 6, 11);
		} else
		if(name.equals(StringLookup.formatTriple(3110, 19, 36)))
		{
			result = StringLookup.formatTriple(3129, 7, 120);
		} else
		if(name.equals(StringLookup.formatTriple(3136, 19, 85)))
		{
			result = StringLookup.formatTriple(3155, 7, 50);
		} else
		if(name.equals(StringLookup.formatTriple(3162, 20, 127)))
		{
			result = StringLookup.formatTriple(3182, 7, 109);
		} else
		if(name.equals(StringLookup.formatTriple(3189, 20, 55)))
		{
			result = StringLookup.formatTriple(3209, 7, 106);
		} else
		if(name.equals(StringLookup.formatTriple(3216, 20, 45)))
		{
			result = StringLookup.formatTriple(3236, 7, 118);
		} else
		if(name.equals(StringLookup.formatTriple(3243, 20, 84)))
		{
			result = StringLookup.formatTriple(3263, 7, 87);
		} else
		if(name.equals(StringLookup.formatTriple(3270, 20, 104)))
		{
			result = StringLookup.formatTriple(3290, 10, 57);
		} else
		if(name.equals(StringLookup.formatTriple(3300, 20, 25)))
		{
			result = StringLookup.formatTriple(3320, 10, 87);
		} else
		if(name.equals(StringLookup.formatTriple(3330, 20, 90)))
		{
			result = StringLookup.formatTriple(3350, 10, 122);
		} else
		if(name.equals(StringLookup.formatTriple(3360, 20, 19)))
		{
			result = StringLookup.formatTriple(3380, 11, 103);
		} else
		if(name.equals(StringLookup.formatTriple(3391, 20, 52)))
		{
			result = StringLookup.formatTriple(3411, 15, 26);
		} else
		if(name.equals(StringLookup.formatTriple(3426, 21, 14)))
		{
			result = StringLookup.formatTriple(3447, 13, 23);
		} else
		if(name.equals(StringLookup.formatTriple(3460, 21, 64)))
		{
			result = StringLookup.formatTriple(3481, 13, 15);
		} else
		if(name.equals(StringLookup.formatTriple(3494, 21, 33)))
		{
			result = StringLookup.formatTriple(3515, 13, 99);
		} else
		if(name.equals(StringLookup.formatTriple(3528, 21, 23)))
		{
			result = StringLookup.formatTriple(3549, 13, 36);
		} else
		if(name.equals(StringLookup.formatTriple(3562, 20, 91)))
		{
			result = StringLookup.formatTriple(3582, 6, 52);
		} else
		if(name.equals(StringLookup.formatTriple(3588, 20, 41)))
		{
			result = StringLookup.formatTriple(3608, 8, 76);
		} else
		if(name.equals(StringLookup.formatTriple(3616, 20, 18)))
		{
			result = StringLookup.formatTriple(3636, 14, 91);
		} else
		if(name.equals(StringLookup.formatTriple(3650, 20, 24)))
		{
			result = StringLookup.formatTriple(3670, 17, 3);
		} else
		if(name.equals(StringLookup.formatTriple(3687, 20, 16)))
		{
			result = StringLookup.formatTriple(3707, 15, 108);
		} else
		if(name.equals(StringLookup.formatTriple(3722, 20, 79)))
		{
			result = StringLookup.formatTriple(3742, 16, 89);
		} else
		if(name.equals(StringLookup.formatTriple(3758, 20, 80)))
		{
			result = StringLookup.formatTriple(3778, 14, 12);
		} else
		if(name.equals(StringLookup.formatTriple(3792, 20, 39)))
		{
			result = StringLookup.formatTriple(3812, 17, 11);
		} else
		if(name.equals(StringLookup.formatTriple(3829, 20, 1)))
		{
			result = StringLookup.formatTriple(3849, 13, 5);
		} else
		if(name.equals(StringLookup.formatTriple(3862, 20, 45)))
		{
			result = StringLookup.formatTriple(3882, 16, 125);
		} else
		if(name.equals(StringLookup.formatTriple(3898, 20, 125)))
		{
			result = StringLookup.formatTriple(3918, 15, 57);
		} else
		if(name.equals(StringLookup.formatTriple(3933, 20, 116)))
		{
			result = StringLookup.formatTriple(3953, 17, 124);
		} else
		if(name.equals(StringLookup.formatTriple(3970, 20, 24)))
		{
			result = StringLookup.formatTriple(3990, 15, 75);
		} else
		if(name.equals(StringLookup.formatTriple(4005, 20, 29)))
		{
			result = StringLookup.formatTriple(4025, 15, 111);
		} else
		if(name.equals(StringLookup.formatTriple(4040, 20, 61)))
		{
			result = StringLookup.formatTriple(4060, 16, 75);
		} else
		if(name.equals(StringLookup.formatTriple(4076, 20, 38)))
		{
			result = StringLookup.formatTriple(4096, 16, 108);
		} else
		if(name.equals(StringLookup.formatTriple(4112, 20, 20)))
		{
			result = StringLookup.formatTriple(4132, 16, 74);
		} else
		if(name.equals(StringLookup.formatTriple(4148, 21, 7)))
		{
			result = StringLookup.formatTriple(4169, 21, 7);
		} else
		if(name.equals(StringLookup.formatTriple(4190, 23, 119)))
		{
			result = StringLookup.formatTriple(4213, 20, 119);
		} else
		if(name.equals(StringLookup.formatTriple(4233, 18, 105)))
		{
			result = StringLookup.formatTriple(4251, 10, 85);
		} else
		if(name.equals(StringLookup.formatTriple(4261, 18, 67)))
		{
			result = StringLookup.formatTriple(4279, 7, 82);
		} else
		if(name.equals(StringLookup.formatTriple(4286, 18, 5)))
		{
			result = StringLookup.formatTriple(4304, 16, 120);
		} else
		if(name.equals(StringLookup.formatTriple(4320, 18, 88)))
		{
			result = StringLookup.formatTriple(4338, 14, 113);
		} else
		if(name.equals(StringLookup.formatTriple(4352, 13, 11)))
		{
			result = StringLookup.formatTriple(4365, 9, 49);
		} else
		if(name.equals(StringLookup.formatTriple(4374, 17, 37)))
		{
			result = StringLookup.formatTriple(4391, 12, 93);
		} else
		if(name.equals(StringLookup.formatTriple(4403, 13, 22)))
		{
			result = StringLookup.formatTriple(4416, 4, 34);
		} else
		if(name.equals(StringLookup.formatTriple(4420, 17, 126)))
		{
			result = StringLookup.formatTriple(4437, 8, 28);
		} else
		if(name.equals(StringLookup.formatTriple(4445, 17, 119)))
		{
			result = StringLookup.formatTriple(4462, 14, 57);
		} else
		if(name.equals(StringLookup.formatTriple(4476, 22, 105)))
		{
			result = StringLookup.formatTriple(4498, 15, 33);
		} else
		if(name.equals(StringLookup.formatTriple(4513, 3, 65)))
		{
			// This branch is the only one with a literal result instead of a looked-up one.
			result = "DS";
		} else
		if(name.equals(StringLookup.formatTriple(4516, 5, 121)))
		{
			result = StringLookup.formatTriple(4521, 5, 116);
		} else
		if(name.equals(StringLookup.formatTriple(4526, 7, 125)))
		{
			result = StringLookup.formatTriple(4533, 10, 0);
		} else
		if(name.equals(StringLookup.formatTriple(4543, 7, 47)))
		{
			result = StringLookup.formatTriple(4550, 10, 33);
		} else
		if(name.equals(StringLookup.formatTriple(4560, 7, 10)))
		{
			result = StringLookup.formatTriple(4567, 10, 81);
		} else
		if(name.equals(StringLookup.formatTriple(4577, 9, 51)))
		{
			result = StringLookup.formatTriple(4586, 9, 65);
		} else
		if(name.equals(StringLookup.formatTriple(4595, 6, 80)))
		{
			result = StringLookup.formatTriple(4601, 3, 0);
		} else
		if(name.equals(StringLookup.formatTriple(4604, 10, 63)))
		{
			result = StringLookup.formatTriple(4614, 6, 116);
		} else
		if(name.equals(StringLookup.formatTriple(4620, 12, 55)))
		{
			result = StringLookup.formatTriple(4632, 13, 33);
		} else
		if(name.equals(StringLookup.formatTriple(4645, 12, 115)))
		{
			result = StringLookup.formatTriple(4657, 13, 63);
		} else
		if(name.equals(StringLookup.formatTriple(4670, 12, 36)))
		{
			result = StringLookup.formatTriple(4682, 14, 109);
		} else
		if(name.equals(StringLookup.formatTriple(4696, 12, 104)))
		{
			result = StringLookup.formatTriple(4708, 13, 101);
		} else
		if(name.equals(StringLookup.formatTriple(4721, 12, 56)))
		{
			result = StringLookup.formatTriple(4733, 13, 26);
		} else
		if(name.equals(StringLookup.formatTriple(4746, 12, 0)))
		{
			result = StringLookup.formatTriple(4758, 13, 14);
		} else
		if(name.equals(StringLookup.formatTriple(4771, 12, 25)))
		{
			result = StringLookup.formatTriple(4783, 13, 25);
		} else
		if(name.equals(StringLookup.formatTriple(4796, 13, 24)))
		{
			result = StringLookup.formatTriple(4809, 13, 104);
		} else
		if(name.equals(StringLookup.formatTriple(4822, 13, 102)))
		{
			result = StringLookup.formatTriple(4835, 14, 125);
		} else
		if(name.equals(StringLookup.formatTriple(4849, 13, 88)))
		{
			result = StringLookup.formatTriple(4862, 10, 23);
		} else
		if(name.equals(StringLookup.formatTriple(4872, 13, 53)))
		{
			result = StringLookup.formatTriple(4885, 13, 119);
		} else
		if(name.equals(StringLookup.formatTriple(4898, 13, 92)))
		{
			result = StringLookup.formatTriple(4911, 14, 39);
		} else
		if(name.equals(StringLookup.formatTriple(4925, 13, 45)))
		{
			result = StringLookup.formatTriple(4938, 13, 11);
		} else
		if(name.equals(StringLookup.formatTriple(4951, 13, 100)))
		{
			result = StringLookup.formatTriple(4964, 16, 99);
		} else
		if(name.equals(StringLookup.formatTriple(4980, 13, 70)))
		{
			result = StringLookup.formatTriple(4993, 13, 34);
		} else
		if(name.equals(StringLookup.formatTriple(5006, 13, 27)))
		{
			result = StringLookup.formatTriple(5019, 10, 60);
		} else
		if(name.equals(StringLookup.formatTriple(5029, 13, 28)))
		{
			result = StringLookup.formatTriple(5042, 11, 96);
		} else
		if(name.equals(StringLookup.formatTriple(5053, 13, 89)))
		{
			result = StringLookup.formatTriple(5066, 14, 116);
		} else
		if(name.equals(StringLookup.formatTriple(5080, 13, 115)))
		{
			result = StringLookup.formatTriple(5093, 17, 55);
		} else
		if(name.equals(StringLookup.formatTriple(5110, 13, 50)))
		{
			result = StringLookup.formatTriple(5123, 14, 119);
		} else
		if(name.equals(StringLookup.formatTriple(5137, 13, 123)))
		{
			result = StringLookup.formatTriple(5150, 18, 42);
		} else
		if(name.equals(StringLookup.formatTriple(5168, 13, 40)))
		{
			result = StringLookup.formatTriple(5181, 17, 70);
		} else
		if(name.equals(StringLookup.formatTriple(5198, 13, 11)))
		{
			result = StringLookup.formatTriple(5211, 17, 15);
		} else
		if(name.equals(StringLookup.formatTriple(5228, 13, 100)))
		{
			result = StringLookup.formatTriple(5241, 11, 51);
		} else
		if(name.equals(StringLookup.formatTriple(5252, 13, 38)))
		{
			result = StringLookup.formatTriple(5265, 14, 88);
		} else
		if(name.equals(StringLookup.formatTriple(5279, 13, 117)))
		{
			result = StringLookup.formatTriple(5292, 18, 85);
		} else
		if(name.equals(StringLookup.formatTriple(5310, 13, 92)))
		{
			result = StringLookup.formatTriple(5323, 18, 30);
		} else
		if(name.equals(StringLookup.formatTriple(5341, 10, 16)))
		{
			result = StringLookup.formatTriple(5351, 6, 9);
		} else
		if(name.equals(StringLookup.formatTriple(5357, 12, 51)))
		{
			result = StringLookup.formatTriple(5369, 11, 123);
		} else
		if(name.equals(StringLookup.formatTriple(5380, 12, 2)))
		{
			result = StringLookup.formatTriple(5392, 11, 55);
		} else
		if(name.equals(StringLookup.formatTriple(5403, 12, 71)))
		{
			result = StringLookup.formatTriple(5415, 11, 72);
		} else
		if(name.equals(StringLookup.formatTriple(5426, 14, 34)))
		{
			result = StringLookup.formatTriple(5440, 10, 92);
		} else
		if(name.equals(StringLookup.formatTriple(5450, 14, 77)))
		{
			result = StringLookup.formatTriple(5464, 13, 89);
		} else
		if(name.equals(StringLookup.formatTriple(5477, 18, 120)))
		{
			result = StringLookup.formatTriple(5495, 7, 31);
		} else
		if(name.equals(StringLookup.formatTriple(5502, 22, 83)))
		{
			result = StringLookup.formatTriple(5524, 21, 12);
		} else
		if(name.equals(StringLookup.formatTriple(5545, 22, 122)))
		{
			result = StringLookup.formatTriple(5567, 23, 127);
		} else
		if(name.equals(StringLookup.formatTriple(5590, 22, 40)))
		{
			result = StringLookup.formatTriple(5612, 27, 36);
		} else
		if(name.equals(StringLookup.formatTriple(5639, 22, 8)))
		{
			result = StringLookup.formatTriple(5661, 29, 11);
		} else
		if(name.equals(StringLookup.formatTriple(5690, 22, 64)))
		{
			result = StringLookup.formatTriple(5712, 21, 23);
		} else
		if(name.equals(StringLookup.formatTriple(5733, 22, 99)))
		{
			result = StringLookup.formatTriple(5755, 23, 63);
		} else
		if(name.equals(StringLookup.formatTriple(5778, 22, 46)))
		{
			result = StringLookup.formatTriple(5800, 27, 84);
		} else
		if(name.equals(StringLookup.formatTriple(5827, 22, 70)))
		{
			result = StringLookup.formatTriple(5849, 29, 108);
		} else
		if(name.equals(StringLookup.formatTriple(5878, 22, 19)))
		{
			result = StringLookup.formatTriple(5900, 25, 60);
		} else
		if(name.equals(StringLookup.formatTriple(5925, 23, 77)))
		{
			result = StringLookup.formatTriple(5948, 27, 27);
		} else
		if(name.equals(StringLookup.formatTriple(5975, 23, 56)))
		{
			result = StringLookup.formatTriple(5998, 20, 43);
		} else
		if(name.equals(StringLookup.formatTriple(6018, 23, 13)))
		{
			result = StringLookup.formatTriple(6041, 22, 111);
		} else
		if(name.equals(StringLookup.formatTriple(6063, 23, 111)))
		{
			result = StringLookup.formatTriple(6086, 23, 34);
		} else
		if(name.equals(StringLookup.formatTriple(6109, 23, 122)))
		{
			result = StringLookup.formatTriple(6132, 29, 23);
		} else
		if(name.equals(StringLookup.formatTriple(6161, 23, 4)))
		{
			result = StringLookup.formatTriple(6184, 23, 53);
		} else
		if(name.equals(StringLookup.formatTriple(6207, 23, 101)))
		{
			result = StringLookup.formatTriple(6230, 29, 42);
		} else
		if(name.equals(StringLookup.formatTriple(6259, 23, 118)))
		{
			result = StringLookup.formatTriple(6282, 27, 114);
		} else
		if(name.equals(StringLookup.formatTriple(6309, 23, 37)))
		{
			result = StringLookup.formatTriple(6332, 22, 103);
		} else
		if(name.equals(StringLookup.formatTriple(6354, 23, 56)))
		{
			result = StringLookup.formatTriple(6377, 24, 125);
		} else
		if(name.equals(StringLookup.formatTriple(6401, 23, 49)))
		{
			result = StringLookup.formatTriple(6424, 25, 62);
		} else
		if(name.equals(StringLookup.formatTriple(6449, 23, 45)))
			result = StringLookup.formatTriple(6472, 26, 6);
		// Falls through with the input itself when no branch matched.
		return result;
	}

	/**
	 * Returns the alias registered for name, or null when none is registered. ALIASES starts empty
	 * and nothing in this class adds to it. A Hashtable throws NullPointerException for a null
	 * key.
	 */
	public static String lookup(String name)
	{
		return (String)ALIASES.get(name);
	}

	/**
	 * Maps the five algorithm names it knows to their resolved form and throws TlsException for
	 * every other name. Unlike translate, it never passes an unknown name through. These five are
	 * also matched early in translate, but there each maps to a different result.
	 */
	public static String resolve(String algName)
		throws TlsException
	{
		// The checks are independent exact matches, so their order does not change the outcome.
		if(algName.equals(StringConstants.stringConstant16))
			return StringLookup.formatTriple(2122, 4, 56);
		if(algName.equals(StringConstants.stringConstant18))
			return StringLookup.formatTriple(2126, 6, 107);
		if(algName.equals(StringConstants.stringConstant19))
			return StringLookup.formatTriple(2132, 6, 62);
		if(algName.equals(StringConstants.stringConstant20))
			return StringLookup.formatTriple(2138, 6, 89);
		if(algName.equals(StringConstants.stringConstant17))
			return StringLookup.formatTriple(2144, 6, 116);
		else
			throw new TlsException(StringLookup.formatTriple(2150, 17, 103));
	}

	/**
	 * Reads the whole file named by path into a new array sized from the file's length at open
	 * time. An open failure becomes ValidationException 303, and a read failure or a short read
	 * becomes ValidationException 305; in both the message ends with the path and ").".
	 */
	public static byte[] readFileBytes(String path)
	{
		FileInputStream stream;
		try
		{
			stream = new FileInputStream(path);
		}
		catch(IOException e)
		{
			// The message is built from a looked-up prefix plus the path and a closing ").". The
			// prefix is therefore expected to open the parenthesis.
			String message = StringLookup.formatTriple(1085, 21, 121) + path + ").";
			throw new ValidationException(303, message);
		}
		File file = new File(path);
		// The length is taken after the stream is opened, and the cast to int means a file over
		// Integer.MAX_VALUE bytes yields a wrong or negative size. A negative size makes the array
		// allocation throw NegativeArraySizeException.
		int length = (int)file.length();
		byte buffer[] = new byte[length];
		int offset = 0;
		// Loops until the buffer is full or read returns no bytes. read may return fewer bytes
		// than asked, so one call is not enough. For a 10-byte file read as 6 then 4, offset goes
		// 0, 6, 10, and the next pass asks for 0 bytes and gets 0, which ends the loop.
		do
		{
			int count;
			try
			{
				try
				{
					// Asks only for the bytes still missing, so a file that grew after its length
					// was taken is cut at the original length. When offset equals length the
					// request is for zero bytes and returns 0.
					count = stream.read(buffer, offset, length - offset);
				}
				catch(IOException e)
				{
					throw new ValidationException(305, StringLookup.formatTriple(1106, 30, 85) + path + ").");
				}
			}
			catch(Throwable t)
			{
				// close the stream only when the read fails, then pass the failure on
				try
				{
					stream.close();
				}
				catch(IOException e) { }
				// Rethrows the ValidationException, or any unchecked error, after the close
				// attempt. A failure while closing is dropped so it cannot hide the read failure.
				throw t;
			}
			// Both a zero count and end of stream (-1) end the loop. Neither is counted as data,
			// so offset never moves backwards.
			if(count > 0 && offset < length)
			{
				offset += count;
			} else
			{
				break;
			}
		} while(true);
		// The stream is closed on the normal path here. The catch above closes it only on the
		// failure path, so each path closes it exactly once.
		try
		{
			stream.close();
		}
		catch(IOException e) { }
		// A file that shrank, or hit end of stream early, leaves part of the buffer unfilled. That
		// counts as a read failure rather than returning trailing zero bytes.
		if(offset < length)
		{
			String message = StringLookup.formatTriple(1136, 54, 101) + path + ").";
			throw new ValidationException(305, message);
		}
		return buffer;
	}

	/**
	 * Creates the alias table when the class is initialised, so lookup never sees a null table.
	 * Someone could still assign the public field later, though.
	 */
	static 
	{
		ALIASES = new Hashtable();
	}
}
