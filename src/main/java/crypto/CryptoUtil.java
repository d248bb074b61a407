/*
 * Static helpers that read, convert, export and protect asymmetric keys and certificates: they
 * parse several text and binary key formats, map object identifiers to names, build and sign
 * certificate structures, and check certificate chains. A KeyManager2 carries the key between the
 * methods, and its state field picks the slot that holds it: 1 uses rsaKey, 2 crtKey, 3 keyA and 4
 * keyB. The parsers set state and then fill that slot, and exportKey, exportKeyProtected and
 * createKey switch on the same values. loadInto is the broad entry point: it tries the
 * marker-block parser parseEntries first, then binary BER parsers, then the text parsers, and it
 * stores each result in an EntryCursor. Name handling runs through parseAttributes, formatDn and
 * normalizeParams, all of which rely on the ALIASES table filled by the static initialisers, and
 * the cipher calls in cipherData2 and decryptBytes are serialised on the shared lock object.
 */
package crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

/**
 * CryptoUtil provides utility functions for parsing distinguished names, public keys
 * and encoded key files, and for converting keys into their component parts.
 * Static helpers for key stores, key export and password based encryption.
 */
public class CryptoUtil
{
   /**
    * The array of bit masks.
    */
   public static final int BIT_MASKS[] =
   { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

   /**
    * Names for the eight usage bits, matched by index with BIT_MASKS: entry 0 stands for 0x80 and
    * entry 7 for 0x01. parseUsageFlags matches these names case-insensitively when reading, and
    * flagsToString prints them in this same order when writing, so reordering the array changes
    * both directions at once.
    */
   public static final String stringTable[] =
   { StringConstants.decode( 0, 18, 102 ), StringConstants.decode( 18, 18, 118 ),
         StringConstants.decode( 36, 14, 77 ), StringConstants.decode( 50, 15, 18 ),
         StringConstants.decode( 65, 13, 30 ), StringConstants.decode( 78, 19, 93 ),
         StringConstants.decode( 97, 11, 122 ), StringConstants.decode( 108, 15, 10 ) };

   /**
    * CONST_TEXT_1, ALT_KEY_TYPE, CONFIG_VALUE, HASH_ALGORITHM and CURVE_NAME are spliced, some of
    * them several times, into the pattern sources usageTemplate and CERT_PREFIX further down. Java
    * runs static field initialisers in textual order, so these fields must stay above those two,
    * or the splices would see null.
    */
   public static final String CONST_TEXT_1 = StringConstants.decode( 123, 14, 42 );

   public static final String ALT_KEY_TYPE = StringConstants.decode( 137, 17, 23 );

   public static final String CONFIG_VALUE = StringConstants.decode( 154, 17, 72 );

   public static final String HASH_ALGORITHM = StringConstants.decode( 171, 5, 22 );

   public static final String CURVE_NAME = StringConstants.decode( 176, 20, 42 );

   /**
    * The pattern source compiled into dnPattern.
    */
   public static final String usageTemplate = TextUtil.builder( "(" ).append(
         StringConstants.decode( 196, 8, 55 ) ).append( CryptoUtil.HASH_ALGORITHM ).append(
            StringConstants.decode( 204, 7, 85 ) ).append( StringConstants.decode( 211, 48, 57 ) ).append(
               CryptoUtil.HASH_ALGORITHM ).append( "?\\" ).append( 2 ).append(
                  ")" ).append( CryptoUtil.ALT_KEY_TYPE ).append(
                     StringConstants.decode( 259, 10, 50 ) ).append(
                        CryptoUtil.HASH_ALGORITHM ).append(
                           StringConstants.decode( 269, 18, 76 ) ).append(
                              CryptoUtil.CONST_TEXT_1 ).append(
                                 StringConstants.decode( 287, 7, 40 ) ).append(
                                    CryptoUtil.CONST_TEXT_1 ).append(
                                       StringConstants.decode( 294, 3, 30 ) ).append(
                                          CryptoUtil.ALT_KEY_TYPE ).append(
                                             StringConstants.decode( 297, 4, 84 ) ).append(
                                                CryptoUtil.CURVE_NAME ).append(
                                                   CryptoUtil.CONFIG_VALUE ).append(
                                                      StringConstants.decode( 301, 3, 44 ) ).append(
                                                         "(\\" ).append( 2 ).append(
                                                            CryptoUtil.HASH_ALGORITHM ).append(
                                                               "?" ).append(
                                                                  StringConstants.decode( 304, 5, 96 ) ).append(
                                                                     3 ).append(
                                                                        CryptoUtil.HASH_ALGORITHM ).append(
                                                                           "?\\" ).append(
                                                                              2 ).append(
                                                                                 ")" ).append(
                                                                                    CryptoUtil.ALT_KEY_TYPE ).toString();

   /**
    * The pattern source compiled into valuePattern.
    */
   public static final String CERT_PREFIX = StringConstants.decode( 309, 69, 119 )
         + CryptoUtil.CURVE_NAME + StringConstants.decode( 378, 11, 31 );

   /**
    * Besides its own use, this value is compared in loadInto with the description of a
    * parseKeyValueBlock failure; an equal description stops the format search and records the
    * key-value format without adding an entry.
    */
   public static final String BASE64_CHARS = StringConstants.decode( 389, 58, 56 );

   public static final String ENCODED_5 = StringConstants.decode( 447, 19, 75 );

   public static final String RECORD_SEPARATOR = StringConstants.decode( 466, 19, 69 );

   public static final String TYPE_3C_ID = StringConstants.decode( 485, 19, 80 );

   public static final String FILE_SCHEME = StringConstants.decode( 504, 7, 12 );

   public static final String CONFIG_PATH = StringConstants.decode( 511, 7, 86 );

   /**
    * parseSimpleData compares the algorithm name read from the data with this label, ignoring
    * case, to select state 4 with type code 3.
    */
   public static final String PKCS_TYPE_LABEL = StringConstants.decode( 518, 11, 72 );

   public static final String CONFIG_DEFAULT = StringConstants.decode( 529, 9, 17 );

   /**
    * Built once at class load from usageTemplate with flag value 6; usageTemplate is declared
    * above it, which the textual initialisation order requires.
    */
   public static RegexPattern dnPattern = new RegexPattern(
         CryptoUtil.usageTemplate, 6 );

   public static RegexPattern valuePattern = new RegexPattern(
         CryptoUtil.CERT_PREFIX, 6 );

   /**
    * Maps distinguished name attributes to their short names.
    */
   public static Hashtable aliases = new Hashtable<>();

   public static int count = 0;

   public static final String defaultText = StringConstants.decode( 538, 114, 23 );

   /**
    * Shared monitor: cipherData2 and decryptBytes both call their cipher's finish inside
    * synchronized (lock), so across threads only one of those cipher runs happens at a time. The
    * field is public, so other code can take the same lock.
    */
   public static Object lock = new Object();

   /**
    * Fills aliases with pairs whose keys are NameAttributes constants and whose values are short
    * labels. lookup maps a key to its label, and parseAttributes searches the values to go back
    * from a label to its key. A duplicate key would replace the earlier label.
    */
   static
   {
      aliases.put( NameAttributes.EMAIL, "E" );
      aliases.put( NameAttributes.COMMON_NAME, "CN" );
      aliases.put( NameAttributes.COUNTRY, "C" );
      aliases.put( NameAttributes.LOCALITY, "L" );
      aliases.put( NameAttributes.STATE, "S" );
      aliases.put( NameAttributes.SIX_CHAR_ALIAS_ATTRIBUTE, StringConstants.decode( 652, 6, 81 ) );
      aliases.put( NameAttributes.ORGANIZATION, "O" );
      aliases.put( NameAttributes.ORGANIZATIONAL_UNIT, "OU" );
      aliases.put( NameAttributes.TITLE, "T" );
      aliases.put( NameAttributes.TEN_CHAR_ALIAS_ATTRIBUTE, StringConstants.decode( 658, 10, 120 ) );
      aliases.put( NameAttributes.FIVE_CHAR_ALIAS_ATTRIBUTE, StringConstants.decode( 668, 5, 18 ) );
      aliases.put( NameAttributes.SURNAME, "SN" );
      aliases.put( NameAttributes.GIVEN_NAME, "G" );
      aliases.put( NameAttributes.INITIALS, "I" );
      aliases.put( NameAttributes.DOMAIN_COMPONENT, "DC" );
      aliases.put( NameAttributes.THREE_CHAR_ALIAS_ATTRIBUTE, StringConstants.decode( 673, 3, 60 ) );
      aliases.put( NameAttributes.TWELVE_CHAR_ALIAS_ATTRIBUTE, StringConstants.decode( 676, 12, 29 ) );
   }

   /**
    * Parses "name: value" lines separated by CR LF; a backslash before CR LF
    * continues the value on the next line. Returns null when nothing was found.
    */
   static public Hashtable parseNameValues(String text) {
      // Worked example: a: 1 followed by a backslash, CR, LF, then 2, CR, LF, then b: 3, CR, LF
      // gives a → "12" and b → "3". The backslash and its CR LF are dropped, and the two pieces of
      // the value are joined with nothing between them.
      Hashtable result = new Hashtable<>();
      if ((text != null) && (text.length() > 0)) {
         int x = 0;
         // The loop continues only while a colon exists at or after x. indexOf returns 0 only for
         // a colon at the very first position, and that case also stops parsing, as does a missing
         // colon.
         while ((x < text.length()) && (text.indexOf(':', x) > 0)) {
            String value = "";
            String name = "";
            // The name is everything up to the next colon, even across line breaks; it is trimmed
            // only after the value has been read.
            for(;text.charAt(x)!=':';x++) {
               name = TextUtil.builder(name).append(text.charAt(x)).toString();
            }
            // The do-while always steps over the colon, then skips any spaces after it, so the
            // value starts at its first non-space character.
            do {
               x++;
            } while ((x < text.length()) && (text.charAt(x)==' '));
            // A value ends at a CR or at the end of the text. A bare LF does not end it and is
            // kept inside the value.
            while ((x<text.length()) && (text.charAt(x)!='\r')) {
               // A backslash directly before CR LF marks a continuation: those three characters
               // are skipped, so the next line's text is appended to the same value without a
               // separator.
               if((text.charAt(x)=='\\')&&(x+2 < text.length())
                  &&(text.charAt(x+1)=='\r')&&(text.charAt(x+2)=='\n')){
                  x += 3;
                  continue;
               }
               value = TextUtil.builder(value).append(text.charAt(x)).toString();
               x++;
            }
            // Steps over the CR LF that ended the value. At the end of the text x passes the
            // length, and the outer loop test then stops the parse.
            x += 2;
            name = name.trim();
            value = value.trim();
            // A repeated name replaces its earlier value, because Hashtable.put overwrites an
            // existing key.
            result.put(name,value);
         }
      }
      // An empty table is returned as null, so parseEntries stores null headers for a block that
      // had no parsable header lines.
      if (result.size() <= 0) {
         return null;
      }
      return result;
   }

	/**
	 * Assigned from aliases by the second static initialiser, so both fields refer to one table
	 * object.
	 */
	public static Hashtable ALIASES;

	/**
	 * Maps a name to a fixed replacement text. The first eleven tests return at once; the rest
	 * assign result in an if-else chain, so only the first matching branch applies. A name that
	 * matches no test comes back unchanged. A null name throws NullPointerException from equals,
	 * and all comparisons are case-sensitive.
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
		// Two different input names share this one result.
		if(name.equals(StringConstants.stringConstant23) || name.equals(StringConstants.stringConstant24))
			return StringLookup.formatTriple(2770, 5, 4);
		if(name.equals(StringLookup.formatTriple(2775, 21, 52)))
			return StringLookup.formatTriple(2796, 10, 103);
		// From this branch on, a match only assigns result, and control then falls through to the
		// single return at the end of the method.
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
		return result;
	}

	/**
	 * Returns the alias registered for name, or null when none is registered. A Hashtable throws
	 * NullPointerException for a null key.
	 */
	public static String lookup(String name)
	{
		return (String)ALIASES.get(name);
	}

	/**
	 * Accepts exactly five names, compared with equals and so case-sensitive. Any other name
	 * throws TlsException, including names that translate or toJavaAlgorithm accept. buildTicket
	 * and verifyWithType call it for the third key kind, so an unknown identifier there surfaces
	 * as this exception.
	 */
	public static String resolve(String algName)
		throws TlsException
	{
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
	 * Error codes: 303 means the file could not be opened, and 305 means a read failed or fewer
	 * bytes arrived than the file length reported.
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
			String message = StringLookup.formatTriple(1085, 21, 121) + path + ").";
			// Code 303 is used only for this open failure; every later failure in the method uses
			// 305.
			throw new ValidationException(303, message);
		}
		File file = new File(path);
		// The buffer size is taken from the file length at this moment. Reading stops once that
		// many bytes have arrived, so bytes added to the file afterwards are not read.
		int length = (int)file.length();
		byte buffer[] = new byte[length];
		int offset = 0;
		do
		{
			int count;
			try
			{
				try
				{
					// read may deliver fewer bytes than requested, hence the loop; it returns -1
					// at end of stream, and that also ends the loop below.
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
				throw t;
			}
			// Once offset equals length, the next pass asks for 0 bytes, receives 0 and leaves the
			// loop. For an empty file the first read is already of length 0, so the empty array is
			// returned without error.
			if(count > 0 && offset < length)
			{
				offset += count;
			} else
			{
				break;
			}
		} while(true);
		try
		{
			stream.close();
		}
		catch(IOException e) { }
		// If the file shrank between the length check and the reads, the bytes read fall short and
		// this is reported as error 305, not returned as a partly filled array.
		if(offset < length)
		{
			String message = StringLookup.formatTriple(1136, 54, 101) + path + ").";
			throw new ValidationException(305, message);
		}
		return buffer;
	}

	/**
	 * Sets the alias table when the class is initialised, so lookup never sees a null table.
	 * Someone could still assign the public field later, though.
	 */
	static 
	{
		// Static initialisers run in textual order, so the block near the top has already filled
		// aliases when ALIASES is pointed at it. Both names then share one table, and a later put
		// through either field is seen through the other.
		ALIASES = aliases;
	}

   // Texts decoded from the shared string table, named by their table offset
   public static final String TEXT_123 = StringLookup.formatTriple(123, 14, 42);

   public static final String TEXT_137 = StringLookup.formatTriple(137, 17, 23);

   public static final String TEXT_154 = StringLookup.formatTriple(154, 17, 72);

   public static final String TEXT_171 = StringLookup.formatTriple(171, 5, 22);

   public static final String TEXT_176 = StringLookup.formatTriple(176, 20, 42);

   /** TEXT_176 enclosed between two further table texts */
   public static final String TEXT_176_WRAPPED = StringLookup.formatTriple(309, 69, 119) + CryptoUtil.TEXT_176 + StringLookup.formatTriple(378, 11, 31);

   public static final String TEXT_389 = StringLookup.formatTriple(389, 58, 56);

   public static final String TEXT_447 = StringLookup.formatTriple(447, 19, 75);

   public static final String TEXT_466 = StringLookup.formatTriple(466, 19, 69);

   public static final String TEXT_504 = StringLookup.formatTriple(504, 7, 12);

   public static final String TEXT_518 = StringLookup.formatTriple(518, 11, 72);

   /**
    * The named provider is used only when CryptoProvider.isAlternateProvider() returns true;
    * otherwise KeyFactory.getInstance searches the platform providers in their usual order. Any
    * failure, for example an unknown algorithm name, becomes a TlsException that carries only the
    * original exception's message.
    */
   public static KeyFactory getKeyFactory(String name) throws TlsException {
      try {
         return CryptoProvider.isAlternateProvider()
            ? KeyFactory.getInstance(name, StringLookup.formatTriple(6794, 6, 46))
            : KeyFactory.getInstance(name);
      } catch (Exception e) {
         throw new TlsException(e.getMessage());
      }
   }

   /**
    * Same as formatDn(dn, false): values of unknown attributes are printed as text and never as
    * "#" hex.
    */
   public static String formatDn(DistinguishedName dn) {
      return formatDn(dn, false);
   }

   /**
    * Splits input so that each part after the first begins with the separator text; the separator
    * itself is not removed. Traced with separator X: "XaXb" gives "Xa" and "Xb", because a match
    * at index 0 is never greater than segStart 0 and does not cut. "abXc" gives "ab" and "Xc".
    * Text without the separator comes back as a single part.
    */
   public static String[] splitAtSeparator(String input) {
      Vector parts = new Vector();
      int pos = 0;
      int segStart = 0;

      while(true) {
         // pos is advanced by one after every hit, so the same match is never found twice; the
         // search then resumes just after its first character.
         pos = input.indexOf(StringLookup.formatTriple(16353, 27, 23), pos);
         // A match exactly at segStart, which can only happen at the start of the text, does not
         // cut off an empty part.
         if (pos > segStart) {
            parts.addElement(input.substring(segStart, pos));
            segStart = pos;
         } else if (pos < 0) {
            // segStart never drops below zero, so the remaining text is always added as the last
            // part; empty input therefore yields one empty part.
            if (segStart >= 0) {
               parts.addElement(input.substring(segStart));
            }

            return (String[])parts.toArray(new String[0]);
         }

         ++pos;
      }
   }

   /**
    * Turns a comma-separated list of scheme:value items into a SequenceEncoder of
    * NetworkAddressField entries. The scheme before the first colon is lower-cased and matched by
    * prefix in the order below, so a scheme that matches an earlier prefix never reaches a later
    * test. The value after the colon is stored exactly as written, without trimming.
    */
   public static SequenceEncoder parseEntries(String input) {
      SequenceEncoder names = new SequenceEncoder();
      String[] parts = Base64Utils.splitString(input, ",");
      int type;

      for(int i = 0; i < parts.length; ++i) {
         String entry = parts[i];
         int colonIdx = entry.indexOf(58);
         // colonIdx 0 means the scheme is empty and -1 means there is no colon at all; both cases
         // throw ValidationException.
         if (colonIdx <= 0 || colonIdx >= entry.length()) {
            throw new ValidationException(StringLookup.formatTriple(6624, 29, 8));
         }

         String schemeName = entry.substring(0, colonIdx).toLowerCase();
         String value = entry.substring(colonIdx + 1);
         NetworkAddressField name = new NetworkAddressField();
         name.address = value;
         if (schemeName.startsWith(StringLookup.formatTriple(6653, 5, 96))) {
            type = 1;
         } else if (schemeName.startsWith(StringLookup.formatTriple(6658, 3, 99))) {
            type = 6;
         } else if (schemeName.startsWith(StringLookup.formatTriple(6661, 3, 70))) {
            type = 2;
         } else if (schemeName.startsWith(StringLookup.formatTriple(6664, 3, 0))) {
            type = 8;
         } else if (schemeName.startsWith("ip")) {
            type = 7;
         } else {
            // These two schemes are recognised only in order to give a specific error message;
            // they are never accepted.
            if (schemeName.startsWith(StringLookup.formatTriple(6667, 7, 28))) {
               throw new ValidationException(schemeName + StringLookup.formatTriple(6674, 15, 103));
            }

            if (schemeName.startsWith(StringLookup.formatTriple(6689, 9, 34))) {
               throw new ValidationException(schemeName + StringLookup.formatTriple(6698, 15, 95));
            }

            throw new ValidationException(schemeName + StringLookup.formatTriple(6713, 15, 65));
         }

         // Bit 0x80 is set on every stored type, so type 7 is stored as 0x87 (135) and type 1 as
         // 0x81 (129).
         name.type = 128 | type;
         names.filters.add(name);
      }

      return names;
   }

   /**
    * Copies a KeyEntry's encoded private and public keys into a KeyContainer. The public key is
    * ignored when the entry's key-algorithm text is empty, and the private key is ignored when
    * containsEntry() is false. The size code goes into typeCode. The method returns null when
    * neither key remains and throws ValidationException 280 when no size was found.
    */
   public static Object toKeyContainer(KeyEntry entry) {
      // These casts assume the entry holds these concrete classes; any other key class throws
      // ClassCastException before any check below runs.
      EncodedPrivateKey privateKey = (EncodedPrivateKey)entry.getPrivateKey();
      PublicKeyImpl publicKey = (PublicKeyImpl)entry.getPublicKey();
      int algorithmLength = entry.getKeyAlgorithm().length();
      if (algorithmLength <= 0) {
         publicKey = null;
      }

      if (!entry.containsEntry()) {
         privateKey = null;
      }

      if (privateKey == null && publicKey == null) {
         return null;
      } else {
         KeyContainer result = new KeyContainer();
         int keySize;
         if (privateKey != null) {
            keySize = privateKey.params.keySize;
            result.peerKey = privateKey.privateData;
         } else {
            keySize = -1;
         }

         if (publicKey != null) {
            KeySizeSpec params = publicKey.params;
            // The private key's size is taken first, so it wins when both keys are present; the
            // public key's size is used only when there is no private key.
            if (keySize == -1) {
               keySize = params.keySize;
            }

            result.localKey = publicKey.keyBytes;
         }

         if (keySize == -1) {
            throw new ValidationException(280, StringLookup.formatTriple(917, 48, 74));
         } else {
            result.typeCode = keySize;
            return result;
         }
      }
   }

   /**
    * Checks that text, apart from leading and trailing whitespace, is Base64 whose character
    * count, padding included, is a positive multiple of 4. Whitespace inside the data is allowed
    * only as a run that contains CR or LF. Traces: "QUJD" counts 4 and passes; "QUJD", LF, "RA=="
    * counts 8 and passes; "QU JD" fails at the space-only run; "QUJ" counts 3 and fails.
    */
   public static boolean isBase64Strict(String text) {
      int len = text.length();
      int b64Chars = 0;
      // Empty or all-whitespace text returns false at once.
      int pos = skipWhitespace(text, 0);
      if (pos >= len) {
         return false;
      } else {
         while(true) {
            char c = ' ';
            if (pos < len) {
               c = text.charAt(pos);
               // Characters outside A-Z, a-z, 0-9, + and / leave the normal counting path and are
               // handled by the branches below.
               if (c != '/' && c != '+' && (c < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
                  if (pos < len) {
                     if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                        if (c != '=') {
                           return false;
                        }

                        // Padding is counted like data, so "RA==" counts 4. At most two '=' are
                        // consumed, and after them the loop ends.
                        ++pos;
                        ++b64Chars;
                        if (pos < len && text.charAt(pos) == '=') {
                           ++pos;
                           ++b64Chars;
                        }
                     } else {
                        // whitespace inside the data is only accepted when it contains a line break
                        boolean hasWhitespace = false;

                        // Consumes the whole whitespace run and notes whether it contained a line
                        // break.
                        while(pos < len && (c == ' ' || c == '\t' || c == '\r' || c == '\n')) {
                           if (!hasWhitespace && (c == '\r' || c == '\n')) {
                              hasWhitespace = true;
                           }

                           ++pos;
                           if (pos < len) {
                              c = text.charAt(pos);
                           }
                        }

                        // A whitespace run that reaches the end of the text is trailing whitespace
                        // and is accepted; a run inside the data is accepted only if it contained
                        // a line break.
                        if (pos < len) {
                           if (!hasWhitespace) {
                              return false;
                           }

                           continue;
                        }
                     }
                  }
                  // Reached after padding: from here only trailing whitespace may follow, or the
                  // final check fails.
                  break;
               }

               ++pos;
               ++b64Chars;
            } else {
               break;
            }
         }

         pos = skipWhitespace(text, pos);
         // Example: "QUJDRA=" counts 7 and fails; "QUJDRA==" counts 8 and passes.
         return pos >= len && b64Chars > 0 && b64Chars % 4 == 0;
      }
   }

   public static boolean isDottedNumeric(String text) {
      int dotCount = 0;
      int digitsInSegment = 0;

      for(int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         if (ch >= '0' && ch <= '9') {
            ++digitsInSegment;
         } else {
            if (ch != '.') {
               return false;
            }

            if (digitsInSegment == 0) {
               return false;
            }

            ++dotCount;
            digitsInSegment = 0;
         }
      }

      return dotCount > 0 && digitsInSegment > 0;
   }

   /**
    * Parses one certificate from its encoded bytes with CertificateFactory. Null or empty input
    * throws 280 before the factory is created; a parse failure throws 280 with the cause's message
    * appended.
    */
   public static X509Certificate parseCertificate(byte[] certData) {
      if (certData != null && certData.length != 0) {
         InputStream in = new ByteArrayInputStream(certData);

         X509Certificate cert;
         try {
            CertificateFactory factory = CertificateFactory.getInstance(StringLookup.formatTriple(2630, 5, 35));
            cert = (X509Certificate)factory.generateCertificate(in);
         } catch (Exception e) {
            throw new ValidationException(280, StringLookup.formatTriple(2635, 38, 101) + ValidationException.messageOf(e));
         } finally {
            try {
               // Closing a ByteArrayInputStream has no effect; the IOException the signature
               // allows is ignored.
               in.close();
            } catch (IOException ignored) {
            }

         }

         return cert;
      } else {
         throw new ValidationException(280, StringLookup.formatTriple(2566, 64, 33));
      }
   }

   /**
    * Unlike readFileBytes, a missing file is not an error here: the method returns
    * CipherSettings.EMPTY_BYTES. Otherwise it reads 64 KiB at a time until read returns 0 or -1
    * and returns everything collected. Any failure throws 305 with only the file's base name in
    * the message.
    */
   public static byte[] readFileBytes2(String filePath) {
      File f = new File(filePath);
      if (!f.exists()) {
         return CipherSettings.EMPTY_BYTES;
      } else {
         ByteArrayBuilder result = new ByteArrayBuilder();
         byte[] buf = new byte[65536];
         FileInputStream fis = null;

         try {
            fis = new FileInputStream(f);

            int read;
            while((read = fis.read(buf)) > 0) {
               result.appendRange(buf, 0, read);
            }

            // The stream is closed here and again in finally; a second close of a FileInputStream
            // has no effect.
            fis.close();
         } catch (Exception e) {
            throw new ValidationException(305, StringLookup.formatTriple(7211, 21, 106) + f.getName() + ").");
         } finally {
            if (fis != null) {
               try {
                  fis.close();
               } catch (Exception ignored) {
               }
            }

         }

         return result.toByteArray();
      }
   }

   /**
    * True when every character is in the Base64 alphabet, except that the text may end in one '='
    * or in '=='. An '=' anywhere else, or any other character, gives false. Empty text gives true,
    * so parseEntries accepts blank lines inside a data block, where they add nothing. Examples:
    * "QUI=" true, "Q=I" false, "--" false.
    */
   public static boolean isBase64Padded(String text) {
      int pos = 0;

      while(pos < text.length()) {
         char c = text.charAt(pos);
         if (c != '/' && c != '+' && (c < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z')) {
            if (c == '=' && pos + 1 == text.length()) {
               return true;
            }

            return c == '=' && pos + 2 == text.length() && text.charAt(pos + 1) == '=';
         }

         ++pos;
      }

      return true;
   }

   /**
    * Input that Base64Utils.hasHighBytes does not flag goes through Base64Utils.decodeRange with
    * mode 1, and that result is returned; input with high bytes comes back unchanged.
    * parseSimpleData, parseTaggedData, parseKeyValueBlock and decodeSignedBlock pass their input
    * through here before reading it.
    */
   public static byte[] encodeBase64(byte[] raw) {
      return !Base64Utils.hasHighBytes(raw) ? Base64Utils.decodeRange(1, raw, 0, raw.length) : raw;
   }

   /**
    * Builds a readable name: RDNs are joined with ", ", and the attributes inside one RDN with a
    * single space, each written as label=value. Labels known to lookup are replaced by their short
    * name, and other labels stay as the identifier text. Example: an RDN with a known label L and
    * the value a,b is written L="a,b".
    */
   public static String formatDn(DistinguishedName dn, boolean hexForUnknown) {
      Vector names = dn.filters;
      String result = "";

      for(int i = 0; i < names.size(); ++i) {
         Vector subNames = ((ItemList)names.get(i)).filters;
         String nameStr = "";

         for(int j = 0; j < subNames.size(); ++j) {
            PairCodec3 subName = (PairCodec3)subNames.get(j);
            String label = subName.header.oid;
            boolean isKnown = false;
            if (lookup(label) != null) {
               label = lookup(label);
               isKnown = true;
            }

            String value;
            // Hex "#..." output is used only for labels that lookup does not recognise and
            // only when hexForUnknown is set.
            if (isKnown || !hexForUnknown) {
               // valueToString chooses the character decoding from the value's ASN.1 string tag.
               value = valueToString(subName.body);
            } else {
               value = "#" + Base64Utils.encodeHex(subName.body.contents);
            }

            int commaPos = value.indexOf(",");
            // A value with a comma is quoted so the ", " joiner stays unambiguous, unless it
            // already starts or ends with a quote character.
            if (commaPos >= 0 && !value.startsWith("\"") && !value.endsWith("\"")) {
               value = "\"" + value + "\"";
            }

            nameStr = nameStr + (nameStr.length() > 0 ? " " : "") + label + "=" + value;
         }

         result = result + (result.length() > 0 ? ", " : "") + nameStr;
      }

      return result;
   }

   /**
    * Tag 24, ASN.1 GeneralizedTime, is tried against nine patterns in turn. Any other tag is
    * treated as a two-digit-year time: a year below 50 gets "20" in front, so "491231235959Z"
    * becomes "20491231235959Z", while "991231235959Z" goes to DateUtil.parse as it is.
    */
   public static Date parseDate(int tagNumber, String text) {
      if (tagNumber == 24) {
         return DateUtil.parseWithFormats(text, new String[]{StringLookup.formatTriple(688, 10, 58), StringLookup.formatTriple(698, 12, 3), StringLookup.formatTriple(710, 14, 89), StringLookup.formatTriple(724, 18, 72), StringLookup.formatTriple(742, 13, 36), StringLookup.formatTriple(755, 15, 35), StringLookup.formatTriple(770, 17, 95), StringLookup.formatTriple(787, 20, 2), StringLookup.formatTriple(807, 21, 105)});
      } else {
         int year = Base64Utils.parseInt(text.substring(0, 2));
         return DateUtil.parse(year < 50 ? TextUtil.concat("20", text) : text);
      }
   }

   /**
    * Maps signature-algorithm identifiers to the names that SslUtil's signing and verification
    * take; two identifiers share one name. Anything else throws TlsException, which buildTicket
    * and verifyWithType let propagate to their callers.
    */
   public static String toJavaAlgorithm(String oid) throws TlsException {
      if (oid.equals(StringConstants.stringConstant04)) {
         return StringLookup.formatTriple(2071, 3, 104);
      } else if (oid.equals(StringConstants.stringConstant05)) {
         return StringLookup.formatTriple(2074, 3, 19);
      } else if (oid.equals(StringConstants.stringConstant06) || oid.equals(StringConstants.stringConstant48)) {
         return StringLookup.formatTriple(2077, 4, 48);
      } else if (oid.equals(StringConstants.stringConstant10)) {
         return StringLookup.formatTriple(2081, 6, 101);
      } else if (oid.equals(StringConstants.stringConstant11)) {
         return StringLookup.formatTriple(2087, 6, 126);
      } else if (oid.equals(StringConstants.stringConstant12)) {
         return StringLookup.formatTriple(2093, 6, 102);
      } else if (oid.equals(StringConstants.stringConstant13)) {
         return StringLookup.formatTriple(2099, 6, 105);
      } else {
         throw new TlsException(StringLookup.formatTriple(2105, 17, 22));
      }
   }

   /**
    * Returns the key size in bits, rounded up to a multiple of 8, from the first component of a
    * two-part key, the integer of an IntField2 key or the raw bytes of a BytesValue key. Any other
    * cipher type gives 0.
    */
   public static int bitLengthOf(EncryptedContentDecoder encrypted) {
      BerReader cipher = encrypted.cipher;
      if (cipher instanceof TwoStageCodec) {
         return roundedBitLength(((TwoStageCodec)cipher).first.contents);
      }

      if (cipher instanceof IntField2) {
         return roundedBitLength(((IntField2)cipher).contents);
      }

      if (cipher instanceof BytesValue) {
         return roundedBitLength(((BytesValue)cipher).contents);
      }

      return 0;
   }

   /**
    * Parses key text in one of several marker-delimited layouts into a temporary manager, builds
    * platform key objects from it with createKey, and copies their components into holder with
    * applyMessage. holder therefore ends with its earlier contents reset and with values in
    * BigInteger.toByteArray form. Text without the first marker goes through loadKeyEntry instead
    * of decodeStructure.
    */
   public static void loadKey(KeyManager2 holder, String content) {
      KeyData keyData;
      // Without this marker the text is handed whole to loadKeyEntry, which has its own set of
      // markers.
      if (!content.contains(StringLookup.formatTriple(10217, 11, 104))) {
         KeyManager2 kh = new KeyManager2();
         loadKeyEntry(kh, content);
         keyData = createKey(kh, "");
      } else {
         KeyManager2 kh = new KeyManager2();
         boolean decodeSeq = false;
         byte[] der;
         if (content.contains(StringLookup.formatTriple(12158, 11, 65))) {
            der = Base64Utils.decodePemBlock(Base64Utils.getBytesUtf8(content), StringLookup.formatTriple(12169, 15, 104));
            kh.state = 1;
         } else if (content.contains(StringLookup.formatTriple(12184, 11, 124))) {
            der = Base64Utils.decodePemBlock(Base64Utils.getBytesUtf8(content), StringLookup.formatTriple(12195, 15, 68));
            kh.state = 2;
         } else if (content.contains(StringLookup.formatTriple(12210, 10, 119))) {
            der = Base64Utils.decodePemBlock(Base64Utils.getBytesUtf8(content), StringLookup.formatTriple(12220, 14, 17));
            kh.state = 3;
         } else {
            // Generic layout: the marker does not give the key kind, so it is read from the
            // algorithm identifier inside the DER with extractOid.
            if (!content.contains(StringLookup.formatTriple(12234, 11, 54))) {
               throw new ValidationException(271, StringLookup.formatTriple(12279, 19, 66));
            }

            der = Base64Utils.decodePemBlock(Base64Utils.getBytesUtf8(content), StringLookup.formatTriple(12245, 11, 72));
            String oid = extractOid(der);
            if (oid.equals(StringConstants.stringConstant03)) {
               kh.state = 1;
            } else if (oid.equals(StringConstants.stringConstant01)) {
               kh.state = 2;
            } else if (oid.equals(StringConstants.stringConstant15)) {
               kh.state = 3;
            } else {
               // Four identifiers lead to state 4; any other identifier is rejected, and its text
               // is included in the message.
               if (!oid.equals(StringConstants.stringConstant23) && !oid.equals(StringConstants.stringConstant24) && !oid.equals(KeyContainer.typeNameCode5) && !oid.equals(KeyContainer.typeNameCode6)) {
                  throw new ValidationException(271, StringLookup.formatTriple(12256, 23, 80) + oid);
               }

               kh.state = 4;
            }

            // Only the generic layout wraps the key together with an algorithm identifier, so only
            // this path asks decodeStructure for the wrapped layout.
            decodeSeq = true;
         }

         decodeStructure(kh, der, decodeSeq);
         keyData = createKey(kh, "");
      }

      // holder is changed only here, after parsing and key building have succeeded, so a failure
      // anywhere above leaves it untouched.
      applyMessage(holder, keyData);
   }

   /**
    * Reads a JSON object case-insensitively and leniently, takes the key kind from one member,
    * then walks the children of reader.root after a select and fills the slot for that kind. The
    * third kind takes a curve name and x, y and d; the first takes n, e, d, p, q, dp, dq and qi;
    * the fourth takes a type name, x and d. Every member is also recorded in attributes under a
    * prefix, the reader path and its key.
    */
   public static void loadJsonKey(KeyManager2 target, String json) {
      JsonCore reader = new JsonCore(null, new Object());
      reader.setMode(1);
      reader.ignoreCase = true;
      reader.lenient = true;
      reader.parse(json);
      if (reader.has(StringLookup.formatTriple(9973, 9, 102))) {
         String kty = reader.readString();
         if (kty.equals(StringLookup.formatTriple(9982, 3, 65))) {
            target.state = 1;
         } else if (kty.equals("EC")) {
            target.state = 3;
         } else {
            if (!kty.equals(StringLookup.formatTriple(9985, 3, 99))) {
               throw new ValidationException(271, StringLookup.formatTriple(9988, 18, 89));
            }

            target.state = 4;
         }

         reader.select(StringLookup.formatTriple(10021, 6, 28));
         PathNode root = reader.root;
         Vector children;
         // With no root there are no members, so the required-member checks below then fail for
         // the first and third kinds.
         if (root == null) {
            children = new Vector();
         } else {
            children = root.copyChildren();
         }

         for(int i = 0; i < children.size(); ++i) {
            String key = ((PathNode)children.get(i)).name;
            // Moves the reader to each child in turn, so readString returns that child's value.
            reader.select(StringLookup.formatTriple(10027, 6, 71) + key);
            String value = reader.readString();
            if (target.state == 3) {
               if (StringLookup.formatTriple(10033, 3, 31).equals(key)) {
                  if (StringLookup.formatTriple(10036, 5, 18).equals(value)) {
                     // Curve names map to the KeyContainer type codes 0, 1, 2 and 10, which are
                     // among the codes encodeEcKey accepts.
                     target.keyA.typeCode = 0;
                  } else if (StringLookup.formatTriple(10041, 5, 28).equals(value)) {
                     target.keyA.typeCode = 1;
                  } else if (StringLookup.formatTriple(10046, 5, 124).equals(value)) {
                     target.keyA.typeCode = 2;
                  } else {
                     if (!StringLookup.formatTriple(10051, 9, 114).equals(value)) {
                        throw new ValidationException(271, StringLookup.formatTriple(10060, 24, 112));
                     }

                     target.keyA.typeCode = 10;
                  }
               } else if ("x".equals(key)) {
                  target.keyA.keyPartA = Base64Utils.encodeText(value);
               } else if ("y".equals(key)) {
                  target.keyA.keyPartB = Base64Utils.encodeText(value);
               } else if ("d".equals(key)) {
                  target.keyA.thirdPart = Base64Utils.encodeText(value);
               }
            }

            // This test is separate from the one above, but only one of the three state tests can
            // match, because state does not change inside the loop.
            if (target.state == 1) {
               byte[] decoded = Base64Utils.encodeText(value);
               if ("n".equals(key)) {
                  target.rsaKey.ivData = decoded;
               } else if ("e".equals(key)) {
                  target.rsaKey.keyData = decoded;
               } else if ("d".equals(key)) {
                  target.rsaKey.privateExponent = decoded;
               } else if ("p".equals(key)) {
                  target.rsaKey.saltData = decoded;
               } else if ("q".equals(key)) {
                  target.rsaKey.nonceData = decoded;
               } else if ("dp".equals(key)) {
                  target.rsaKey.tagData = decoded;
               } else if ("dq".equals(key)) {
                  target.rsaKey.macData = decoded;
               } else if ("qi".equals(key)) {
                  target.rsaKey.digestData = decoded;
               }
            }

            if (target.state == 4) {
               if (StringLookup.formatTriple(10084, 3, 99).equals(key)) {
                  if (StringLookup.formatTriple(10087, 7, 117).equals(value)) {
                     target.keyB.typeCode = 3;
                  } else if (StringLookup.formatTriple(10094, 5, 14).equals(value)) {
                     target.keyB.typeCode = 4;
                  } else if (StringLookup.formatTriple(10099, 6, 44).equals(value)) {
                     target.keyB.typeCode = 5;
                  } else {
                     // The third and fourth names both give type code 5.
                     if (!StringLookup.formatTriple(10105, 4, 70).equals(value)) {
                        throw new ValidationException(271, StringLookup.formatTriple(10109, 24, 103));
                     }

                     target.keyB.typeCode = 5;
                  }
               } else if ("x".equals(key)) {
                  target.keyB.localKey = Base64Utils.encodeText(value);
               } else if ("d".equals(key)) {
                  target.keyB.peerKey = Base64Utils.encodeText(value);
               }
            }

            String attrKey = StringLookup.formatTriple(10133, 4, 88) + reader.getPath() + "_" + key;
            target.attributes.put(attrKey, value);
         }

         // Only the first and third kinds have required members, n and e or x and y; the fourth
         // kind is accepted with any set of members.
         if (target.state == 1 && (target.rsaKey.ivData == null || target.rsaKey.keyData == null)) {
            throw new ValidationException(271, StringLookup.formatTriple(10137, 39, 119));
         } else if (target.state == 3 && (target.keyA.keyPartA == null || target.keyA.keyPartB == null)) {
            throw new ValidationException(271, StringLookup.formatTriple(10176, 41, 38));
         }
      } else {
         // Text without the key-kind member is rejected with code 271.
         throw new ValidationException(271, StringLookup.formatTriple(10006, 15, 23));
      }
   }

   /**
    * Makes a big-endian magnitude safe as a positive DER INTEGER. When the top bit of the first
    * byte is set, a zero byte is put in front, so {0x80, 0x01} becomes {0x00, 0x80, 0x01};
    * otherwise the same array is returned. An empty array throws ArrayIndexOutOfBoundsException.
    */
   public static byte[] padLeadingZero(byte[] arr) {
      if ((arr[0] & 0xFF) >= 128) {
         byte[] padded = new byte[arr.length + 1];
         System.arraycopy(arr, 0, padded, 1, arr.length);
         return padded;
      } else {
         return arr;
      }
   }

    /**
     * Parses a one-line key after checking that the trimmed text starts with one of eight
     * prefixes. The data is the text between the first and second space; anything after the second
     * space is stored in attributes as a note. Example: "T AAAA my note" gives the data "AAAA" and
     * the note "my note". The data then goes to parseSimpleData, which reads its own algorithm
     * name from inside the data.
     */
    public static void parseKeyLine(KeyManager2 keyValidator, String input)
    {
        input = input.trim();
        if (!input.startsWith(StringLookup.formatTriple(11123, 8, 125)) && !input.startsWith(StringLookup.formatTriple(11131, 8, 46)) && !input.startsWith(StringLookup.formatTriple(11139, 8, 53)) && !input.startsWith(StringLookup.formatTriple(11147, 12, 105)) && !input.startsWith(StringLookup.formatTriple(11159, 10, 34)) && !input.startsWith(StringLookup.formatTriple(11169, 20, 63)) && !input.startsWith(StringLookup.formatTriple(11189, 20, 57)) && !input.startsWith(StringLookup.formatTriple(11209, 20, 66))) {
            throw new ValidationException(271, StringLookup.formatTriple(11236, 69, 102));
        }
        // With no space at all, indexOf returns -1, start becomes 0 and the whole line is taken as
        // data.
        int start = input.indexOf(' ') + 1;
        int end = input.indexOf(' ', start);
        // end > 0 means a second space exists; a note made only of spaces is not stored.
        if (end > 0 && Base64Utils.substringRange(input, end + 1, input.length()).trim().length() > 0) {
            keyValidator.attributes.put(StringLookup.formatTriple(11229, 7, 4), input.substring(end + 1, input.length()).trim());
        }
        parseSimpleData(keyValidator, Base64Utils.getBytesUtf8(Base64Utils.substringRange(input, start, (end > 0 ? end : input.length()))));
    }

    /**
     * Builds a java.security PublicKey according to the class of the key value. A two-integer
     * value gives an RSA key from modulus and exponent. An IntField2 value gives a DSA key whose
     * p, q and g come from the algorithm parameters. A BytesValue gives either a PublicKeyImpl for
     * two named types or an elliptic-curve key. Every failure becomes ValidationException 280.
     */
    public static PublicKey toPublicKey(EncryptedContentDecoder keyInfo)
    {
        PublicKey publicKey;

        if (keyInfo.cipher instanceof TwoStageCodec) {
            try {
                KeyFactory keyFactory = getKeyFactory(StringLookup.formatTriple(6800, 3, 108));
                // BigInteger(1, ...) reads the bytes as unsigned, so neither a leading zero byte
                // nor a set top bit changes the value's sign.
                BigInteger bNmod = new BigInteger(1, ((TwoStageCodec)keyInfo.cipher).first.contents);
                BigInteger bNpubexp = new BigInteger(1, ((TwoStageCodec)keyInfo.cipher).second.contents);
                RSAPublicKeySpec rsaPubKeySpec = new RSAPublicKeySpec(bNmod, bNpubexp);
                publicKey = keyFactory.generatePublic(rsaPubKeySpec);
            }
            catch (Exception e) {
                throw new ValidationException(280, StringLookup.formatTriple(6803, 28, 13));
            }
        }
        else if (keyInfo.cipher instanceof IntField2) {
            try {
                TripleSequenceCodec params = new TripleSequenceCodec();
                params.readAll(keyInfo.algorithmId.content.getEncoded());
                BigInteger bNpub = new BigInteger(1, ((IntField2)keyInfo.cipher).contents);
                BigInteger bNp = new BigInteger(1, params.first.contents);
                BigInteger bNq = new BigInteger(1, params.second.contents);
                BigInteger bNg = new BigInteger(1, params.third.contents);
                DSAPublicKeySpec dsaPubKeySpec = new DSAPublicKeySpec(bNpub, bNp, bNq, bNg);
                KeyFactory keyFactory = getKeyFactory(StringLookup.formatTriple(6831, 3, 83));
                publicKey = keyFactory.generatePublic(dsaPubKeySpec);
            }
            catch (Exception e) {
                throw new ValidationException(280, StringLookup.formatTriple(6834, 28, 37));
            }
        }
        else if (keyInfo.cipher instanceof BytesValue) {
            try {
                String keyTypeName = "";
                // With definite content, the key type is the OID read from the encoded parameters;
                // otherwise the algorithm header's OID is used.
                if (keyInfo.algorithmId.content.definite) {
                    keyTypeName = new BerNode(keyInfo.algorithmId.content.getEncoded()).readOid();
                }
                if (!keyInfo.algorithmId.content.definite) {
                    keyTypeName = keyInfo.algorithmId.header.oid;
                }
                int keySize_dec = KeyContainer.typeCodeFromName(keyTypeName);
                if (keyTypeName.equals(KeyContainer.typeNameCode3) || keyTypeName.equals(KeyContainer.typeNameCode4)) {
                    KeySizeSpec dsaParams = new KeySizeSpec(keySize_dec);
                    publicKey = new PublicKeyImpl(keyInfo.cipher.contents, dsaParams);
                }
                else {
                    ECParameterSpec curveSpec;
                    try {
                        curveSpec = ECCurveParams.getCurveSpec(keySize_dec);
                    }
                    catch (TlsException e2) {
                        throw new ValidationException(280, e2.getMessage());
                    }
                    // The contents pass through SslUtil.stripLeadingZero before decodeKeyPair
                    // splits them into keyPartA and keyPartB, which are used next as the x and y
                    // coordinates.
                    byte[] ecDERData = SslUtil.stripLeadingZero(keyInfo.cipher.contents);
                    KeyContainer sslKey = new KeyContainer();
                    sslKey.setTypeName(keyTypeName);
                    sslKey.decodeKeyPair(ecDERData);
                    BigInteger bigIntX = new BigInteger(1, sslKey.keyPartA);
                    BigInteger bigIntY = new BigInteger(1, sslKey.keyPartB);
                    publicKey = new EcPublicKeyImpl(bigIntX, bigIntY, curveSpec, keyTypeName);
                }
            }
            catch (Exception e) {
                throw new ValidationException(280, StringLookup.formatTriple(6862, 28, 95));
            }
        }
        else {
            throw new ValidationException(280, StringLookup.formatTriple(6890, 31, 21));
        }
        return publicKey;
    }

    /**
     * Inverse of flagsToString: each comma-separated, trimmed name is compared case-insensitively
     * with stringTable, and the matching BIT_MASKS bit is set. Names matching entries 0 and 2 give
     * 0x80 | 0x20 = 0xA0. Unknown names are ignored, and a repeated name changes nothing.
     */
    public static int parseUsageFlags(String flags)
    {
        int result = 0;
        String[] flagValues = Base64Utils.splitString(flags, ",");
        int idx = 0;
        while (idx < flagValues.length) {
            String flagValue = flagValues[idx].trim();
            int i = 0;
            while (i < CryptoUtil.stringTable.length) {
                if (flagValue.equalsIgnoreCase(CryptoUtil.stringTable[i])) {
                    result |= CryptoUtil.BIT_MASKS[i];
                }
                ++i;
            }
            ++idx;
        }
        return result;
    }

    /**
     * Tag 30, ASN.1 BMPString, is decoded with a named charset; tag 12, UTF8String, has trailing
     * NUL characters removed; every other tag is converted by Base64Utils.bytesToString.
     */
    public static String valueToString(BerReader asn1Value)
    {
        int berType = asn1Value.tag;
        if (berType == 30) {
            return Base64Utils.newStringCharset(asn1Value.contents, StringLookup.formatTriple(828, 8, 60));
        }
        if (berType == 12) {
            return Base64Utils.stripTrailingNul(asn1Value.contents);
        }
        return Base64Utils.bytesToString(asn1Value.contents);
    }

    /**
     * Parses name=value pairs separated by commas into a DistinguishedName that holds one
     * single-attribute RDN per pair, in input order. Names are matched case-insensitively against
     * the short labels in ALIASES and replaced by their identifier key; unmatched names, such as
     * dotted identifiers, stay as written. The ASN.1 string tag is 22 for four specific
     * attributes, 19 for printable values and 12 otherwise.
     */
    public static DistinguishedName parseAttributes(String inputStr)
    {
        DistinguishedName subject = new DistinguishedName();
        StringBuffer oidSB = new StringBuffer();
        StringBuffer valueSB = new StringBuffer();
        boolean isOid = true;
        boolean inQuotes = false;
        boolean endToken = false;
        int idx = 0;
        while (idx < inputStr.length()) {
            char currChar = inputStr.charAt(idx);
            // In the name part spaces are dropped, so " C N" reads as "CN"; the first '=' switches
            // parsing to the value part.
            if (isOid) {
                if (currChar == '=') {
                    isOid = false;
                }
                else if (currChar != ' ') {
                    oidSB.append(currChar);
                }
            }
            else {
                // Inside quotes a comma is kept as text. The quote characters stay in valueSB and
                // are removed later only when the inner text needs them.
                if (inQuotes) {
                    if (currChar == '\"') {
                        valueSB.append(currChar);
                        inQuotes = false;
                    }
                    else {
                        valueSB.append(currChar);
                    }
                }
                else if (currChar == '\"') {
                    valueSB.append(currChar);
                    inQuotes = true;
                }
                else if (currChar == ',') {
                    isOid = true;
                    endToken = true;
                }
                else {
                    valueSB.append(currChar);
                }
                // The last character ends the final pair even without a trailing comma. A pair
                // whose '=' is the last character never reaches this code, because it is still in
                // the name part, and so it is dropped.
                if (idx == inputStr.length() - 1) {
                    endToken = true;
                }
                if (endToken) {
                    PairCodec3 attrPair = new PairCodec3();
                    String oidStr = oidSB.toString();
                    // Linear search over the table: the first label equal to the name, ignoring
                    // case, supplies the identifier key.
                    KeyCursor keys = HashtableUtil.keyCursor(ALIASES);
                    while (keys.moveNext()) {
                        String tmpValue = (String)keys.current;
                        String tmpOid = (String)ALIASES.get(tmpValue);
                        if (Base64Utils.equalsIgnoreCaseStr(oidStr, tmpOid)) {
                            oidStr = tmpValue;
                            break;
                        }
                    }
                    String valueStr = valueSB.toString();
                    attrPair.header.oid = oidStr;
                    int berType = 12;
                    // These four identifiers always get tag 22, whatever characters the value
                    // contains.
                    if (oidStr.equals(StringConstants.stringConstant65) || oidStr.equals(StringConstants.stringConstant66) || oidStr.equals(StringConstants.stringConstant64) || oidStr.equals(StringConstants.stringConstant29)) {
                        berType = 22;
                    }
                    else {
                        boolean printableStr = true;
                        int i = 0;
                        while (i < valueStr.length()) {
                            char tmpChar = valueStr.charAt(i);
                            // The allowed characters are letters, digits, space and ' ( ) + , - .
                            // / : = ?. So "Acme Ltd." gets tag 19, while "a&b", or a value with
                            // any non-ASCII letter, gets tag 12.
                            if ((tmpChar < 'A' || tmpChar > 'Z') && (tmpChar < 'a' || tmpChar > 'z') && (tmpChar < '0' || tmpChar > '9') && tmpChar != ' ' && tmpChar != '\'' && tmpChar != '(' && tmpChar != ')' && tmpChar != '+' && tmpChar != ',' && tmpChar != '-' && tmpChar != '.' && tmpChar != '/' && tmpChar != ':' && tmpChar != '=' && tmpChar != '?') {
                                printableStr = false;
                                break;
                            }
                            ++i;
                        }
                        if (printableStr) {
                            berType = 19;
                        }
                    }
                    attrPair.body.tag = berType;
                    // Surrounding quotes are removed only if the inner text needs them: it
                    // contains , + = # < > or a quote, or has a leading or trailing space. A
                    // quoted ab keeps its quotes as part of the value, while a quoted a,b becomes
                    // a,b.
                    if (valueStr.startsWith("\"") && valueStr.endsWith("\"")) {
                        String tmpValue = Base64Utils.substringRange(valueStr, 1, valueStr.length() - 1);
                        boolean stripQuotes = tmpValue.contains(",") || tmpValue.contains("+") || tmpValue.contains("=") || tmpValue.contains("#") || tmpValue.contains("<") || tmpValue.contains(">") || tmpValue.contains("\"") || tmpValue.startsWith(" ") || tmpValue.endsWith(" ");
                        if (stripQuotes) {
                            valueStr = valueStr.substring(1, valueStr.length() - 1);
                            if (valueStr.contains("\\\"")) {
                                valueStr = valueStr.replace("\\\"", "\"");
                            }
                        }
                    }
                    // For tag 12 the contents go through toBytes; every other tag uses the UTF-8
                    // bytes.
                    attrPair.body.contents = ((attrPair.body.tag == 12) ? Base64Utils.toBytes(valueStr) : Base64Utils.getBytesUtf8(valueStr));
                    // Each pair becomes its own RDN, so multi-valued RDNs are never produced by
                    // this method.
                    ItemList newComp = new ItemList();
                    newComp.filters.add(attrPair);
                    subject.filters.add(newComp);
                    // Fresh buffers for the next pair; isOid was already set back to true by the
                    // comma.
                    oidSB = new StringBuffer();
                    valueSB = new StringBuffer();
                    endToken = false;
                }
            }
            ++idx;
        }
        return subject;
    }

    /**
     * Formats the date twice in a fixed time zone, once with a short-year pattern and once with a
     * four-digit-year pattern, each followed by "Z". If the four-digit year sorts below a fixed
     * four-character threshold, the short form is returned and outputType[0] is set to 23
     * (UTCTime); otherwise the long form is returned with 24 (GeneralizedTime).
     */
    public static String formatTime(Date timeValue, int[] outputType)
    {
        DateFormat utcFormat = new SimpleDateFormat(StringLookup.formatTriple(836, 12, 72));
        utcFormat.setTimeZone(TimeZone.getTimeZone(StringLookup.formatTriple(848, 3, 79)));
        String utcTime = utcFormat.format(timeValue) + "Z";
        DateFormat sslFormat = new SimpleDateFormat(StringLookup.formatTriple(851, 14, 57));
        sslFormat.setTimeZone(TimeZone.getTimeZone(StringLookup.formatTriple(865, 3, 53)));
        String sslTime = sslFormat.format(timeValue) + "Z";
        // compareTo on two four-digit strings orders them like the numbers, for example "1999" <
        // "2001", so a string comparison is enough here.
        boolean useUtc = sslTime.substring(0, 4).compareTo(StringLookup.formatTriple(868, 4, 99)) < 0;
        if (useUtc) {
            outputType[0] = 23;
            return utcTime;
        }
        outputType[0] = 24;
        return sslTime;
    }

    // Parse EC parameters and create curve spec
    public static java.security.spec.ECParameterSpec parseEcParams(byte[] data)
    {
        // Reads explicit prime-field curve parameters in this order: the field element with p, the
        // curve with a, b and an optional seed, the base point, the order and an optional
        // cofactor, and returns an ECParameterSpec. Each readContents call advances its parent
        // node, so the reads must stay in this order.
        BerNode seqNode = new BerNode(data);

        seqNode.readHeader();

        BerNode fieldIdNode = new BerNode(seqNode.readContents());
        // Steps past the field-type identifier; only a prime field (ECFieldFp) is ever built here.
        fieldIdNode.readContent();
        BigInteger p = new BigInteger(1, fieldIdNode.readContents());
        java.security.spec.ECField field = new java.security.spec.ECFieldFp(p);

        BerNode curveNode = new BerNode(seqNode.readContents());
        BigInteger a = new BigInteger(1, curveNode.readContents());
        BigInteger b = new BigInteger(1, curveNode.readContents());
        
        byte[] seed = null;
        if (!curveNode.atEnd()) {
            seed = curveNode.readBitStringBytes();
        }
        java.security.spec.EllipticCurve curve = new java.security.spec.EllipticCurve(field, a, b, seed);

        byte[] baseData = seqNode.readContents();
        // The base point must be uncompressed: a 0x04 byte followed by x and y of equal length. A
        // 65-byte point therefore gives 32-byte coordinates.
        int pointLen = (baseData.length - 1) / 2;
        byte[] xCoord = new byte[pointLen];
        byte[] yCoord = new byte[pointLen];
        if (baseData[0] != 4) {
            throw new ValidationException(StringLookup.formatTriple(13895, 27, 13));
        }
        System.arraycopy(baseData, 1, xCoord, 0, pointLen);
        System.arraycopy(baseData, pointLen + 1, yCoord, 0, pointLen);
        java.security.spec.ECPoint generator = new java.security.spec.ECPoint(
            new BigInteger(1, xCoord), new BigInteger(1, yCoord));

        BigInteger order = new BigInteger(1, seqNode.readContents());
        // A missing cofactor defaults to 1.
        int cofactor = 1;
        if (!seqNode.atEnd()) {
            cofactor = seqNode.readInteger();
        }

        return new java.security.spec.ECParameterSpec(curve, generator, order, cofactor);
    }

    /**
     * Copies RSA components from a KeyEntry into a KeyBundle as two's-complement bytes. The public
     * key fills ivData with the modulus and keyData with the exponent. The private key then
     * overwrites ivData with its own modulus and adds privateExponent; a CRT key also sets keyData
     * and the five CRT values in saltData, nonceData, tagData, macData and digestData. query true
     * leaves the private key out.
     */
    public static Object toRsaKeyInfo(KeyEntry keyEntry, boolean query)
    {
        KeyBundle keyParams = null;
        RSAPrivateKey privateKey;
        RSAPublicKey publicKey;
        if (query) {
            privateKey = null;
        }
        else {
            privateKey = (RSAPrivateKey)keyEntry.getPrivateKey();
        }
        publicKey = (RSAPublicKey)keyEntry.getPublicKey();
        // An empty key-algorithm text discards the public key, the same rule toKeyContainer and
        // convertEcKey apply.
        if (keyEntry.getKeyAlgorithm().length() <= 0) {
            publicKey = null;
        }
        if (!keyEntry.containsEntry()) {
            privateKey = null;
        }
        if(privateKey != null || publicKey != null) {
            keyParams = new KeyBundle();

            if(publicKey != null) {
                keyParams.ivData = toUnsignedBytes(publicKey.getModulus());
                keyParams.keyData = toUnsignedBytes(publicKey.getPublicExponent());
            }
            if(privateKey != null) {
                keyParams.ivData = toUnsignedBytes(privateKey.getModulus());
                keyParams.privateExponent = toUnsignedBytes(privateKey.getPrivateExponent());
                if(privateKey instanceof RSAPrivateCrtKey) {
                    RSAPrivateCrtKey privateCrtKey = (RSAPrivateCrtKey) privateKey;
                    keyParams.keyData = toUnsignedBytes(privateCrtKey.getPublicExponent());
                    keyParams.saltData = toUnsignedBytes(privateCrtKey.getPrimeP());
                    keyParams.nonceData = toUnsignedBytes(privateCrtKey.getPrimeQ());
                    keyParams.tagData = toUnsignedBytes(privateCrtKey.getPrimeExponentP());
                    keyParams.macData = toUnsignedBytes(privateCrtKey.getPrimeExponentQ());
                    keyParams.digestData = toUnsignedBytes(privateCrtKey.getCrtCoefficient());
                }
            }
        }
        return keyParams;
    }

    /**
     * DSA counterpart of toRsaKeyInfo with the same selection rules: y comes from the public key
     * and x from the private key, and p, g and q come from the private key's parameters when it
     * exists, else from the public key's.
     */
    public static Object toDsaKeyInfo(KeyEntry keyEntry)
    {
        Object keyParams = null;
        DSAPrivateKey privateKey = (DSAPrivateKey) keyEntry.getPrivateKey();
        DSAPublicKey publicKey = (DSAPublicKey) keyEntry.getPublicKey();
        DSAParams dsaParams = null;
        if (keyEntry.getKeyAlgorithm().length() <= 0) {
            publicKey = null;
        }
        if (!keyEntry.containsEntry()) {
            privateKey = null;
        }
        if(privateKey != null || publicKey != null) {
            keyParams = new CrtKeyData();
            if(publicKey != null) {
                ((CrtKeyData)keyParams).y = toUnsignedBytes(publicKey.getY());
                dsaParams = publicKey.getParams();
            }
            if(privateKey != null) {
                ((CrtKeyData)keyParams).x = toUnsignedBytes(privateKey.getX());
                dsaParams = privateKey.getParams();
            }
            if (dsaParams != null) {
                ((CrtKeyData)keyParams).p = toUnsignedBytes(dsaParams.getP());
                ((CrtKeyData)keyParams).g = toUnsignedBytes(dsaParams.getG());
                ((CrtKeyData)keyParams).q = toUnsignedBytes(dsaParams.getQ());
            }
        }
        return keyParams;
    }

    /**
     * Returns the first OID inside the first SEQUENCE of sslData, which in a public-key structure
     * is the algorithm identifier. Any other shape, or any parsing error, gives an empty string,
     * so callers compare the result with known identifiers instead of catching exceptions.
     */
    public static String readOid(byte[] sslData)
    {
        try {
            BerNode node = new BerNode(sslData);
            node.parseChildren();
            if(node.childCount() > 0) {
                if(node.child(0).tag == 0x30) {
                    node.child(0).parseChildren();
                    if(node.child(0).childCount() > 0) {
                        if(node.child(0).child(0).tag == 0x06) {
                            return node.child(0).child(0).readOid();
                        }
                    }
                }
            }
        }
        catch(Exception ex) {
            // ignore and return default.
        }
        return "";
    }

    /**
     * Decodes marker-delimited key text into keyManager. Three markers fix the key kind directly;
     * a fourth marks a wrapped key whose kind comes from its algorithm identifier. The DER is then
     * read according to the kind. Every error, including a ValidationException raised inside,
     * becomes ValidationException 280 with the cause's description appended.
     */
    public static void loadKeyEntry(KeyManager2 keyManager, String keyString)
    {
        byte[] fileBytes;
        boolean isEncrypted;
        if (keyString.contains(StringLookup.formatTriple(11910, 10, 31))) {
            byte[] contents = Base64Utils.getBytesUtf8(keyString);
            fileBytes = Base64Utils.decodePemBlock(contents, StringLookup.formatTriple(11920, 14, 75));
            keyManager.state = 1;
            isEncrypted = false;
        }
        else if (keyString.contains(StringLookup.formatTriple(11934, 10, 37))) {
            byte[] contents = Base64Utils.getBytesUtf8(keyString);
            fileBytes = Base64Utils.decodePemBlock(contents, StringLookup.formatTriple(11944, 14, 56));
            keyManager.state = 2;
            isEncrypted = false;
        }
        else if (keyString.contains(StringLookup.formatTriple(11958, 9, 126))) {
            byte[] contents = Base64Utils.getBytesUtf8(keyString);
            fileBytes = Base64Utils.decodePemBlock(contents, StringLookup.formatTriple(11967, 13, 86));
            keyManager.state = 3;
            isEncrypted = false;
        }
        else if (keyString.contains(StringLookup.formatTriple(11980, 10, 24))) {
            byte[] contents = Base64Utils.getBytesUtf8(keyString);
            fileBytes = Base64Utils.decodePemBlock(contents, StringLookup.formatTriple(11990, 10, 7));
            // For the wrapped form the identifier decides the state; four identifiers share state
            // 4.
            String keyType = readOid(fileBytes);
            if (keyType.equals(StringConstants.stringConstant03)) {
                keyManager.state = 1;
            } else if (keyType.equals(StringConstants.stringConstant01)) {
                keyManager.state = 2;
            } else if (keyType.equals(StringConstants.stringConstant15)) {
                keyManager.state = 3;
            } else if (keyType.equals(StringConstants.stringConstant23) || keyType.equals(StringConstants.stringConstant24) || keyType.equals(StringConstants.stringConstant21) || keyType.equals(StringConstants.stringConstant22)) {
                keyManager.state = 4;
            } else {
                throw new ValidationException(271, StringLookup.formatTriple(12000, 23, 122) + keyType);
            }
            // isEncrypted only records that the key is wrapped with an algorithm identifier;
            // nothing is decrypted on this path.
            isEncrypted = true;
        }
        else {
            throw new ValidationException(271, StringLookup.formatTriple(12023, 19, 123));
        }

        String decoded = "";
        try {
            BerNode node = new BerNode(fileBytes);
            node.parseTree();
            if (keyManager.state == 1) {
                if (isEncrypted) {
                    String oid = readOid(fileBytes);
                    if (!StringConstants.stringConstant03.equals(oid)) {
                        throw new Exception(StringLookup.formatTriple(12042, 27, 90));
                    }
                    // Wrapped form: child 1 is a BIT STRING whose bytes hold an inner SEQUENCE of
                    // modulus and exponent.
                    BerNode subNode = new BerNode(node.child(1).readBitStringBytes());
                    subNode.parseTree();
                    keyManager.rsaKey.ivData = subNode.child(0).readContents();
                    keyManager.rsaKey.keyData = subNode.child(1).readContents();
                }
                else {
                    keyManager.rsaKey.ivData = node.child(0).readContents();
                    keyManager.rsaKey.keyData = node.child(1).readContents();
                }
            }
            else if (keyManager.state == 2) {
                if (isEncrypted) {
                    String oid = readOid(fileBytes);
                    if (!StringConstants.stringConstant01.equals(oid)) {
                        throw new Exception(StringLookup.formatTriple(12069, 26, 124));
                    }
                    // Wrapped DSA keeps p, q and g in the algorithm parameters, found under child
                    // 0 and then its child 1, and keeps y inside the BIT STRING.
                    keyManager.crtKey.p = node.child(0).child(1).child(0).readContents();
                    keyManager.crtKey.q = node.child(0).child(1).child(1).readContents();
                    keyManager.crtKey.g = node.child(0).child(1).child(2).readContents();
                    BerNode subNode = new BerNode(node.child(1).readBitStringBytes());
                    subNode.parseTree();
                    keyManager.crtKey.y = subNode.readContents();
                }
                else {
                    keyManager.crtKey.p = node.child(0).readContents();
                    keyManager.crtKey.q = node.child(1).readContents();
                    keyManager.crtKey.g = node.child(2).readContents();
                    keyManager.crtKey.y = node.child(3).readContents();
                }
            }
            else if (keyManager.state == 3) {
                // The EC branch always reads the algorithm identifier and the curve from child 0,
                // whichever marker selected state 3.
                String oid = readOid(fileBytes);
                if (!StringConstants.stringConstant15.equals(oid)) {
                    throw new Exception(StringLookup.formatTriple(12095, 26, 11));
                }
                // A SEQUENCE in the curve position means explicit parameters, which are matched
                // back to a curve id; anything else is read as a named-curve OID.
                if (node.child(0).child(1).tag == 0x30) {
                    byte[] paramBytes = node.child(0).child(1).readContents();
                    ECParameterSpec spec = parseEcParams(paramBytes);
                    keyManager.keyA.typeCode = ECCurveParams.curveIdFromSpec(spec);
                }
                else {
                    keyManager.keyA.setTypeName(node.child(0).child(1).readOid());
                }
                byte[] orderBytes = node.child(1).readBitStringBytes();
                keyManager.keyA.decodeKeyPair(orderBytes);
            }
            else if (keyManager.state == 4) {
                // State 4 keeps the identifier as the type name and the raw BIT STRING bytes as
                // localKey.
                keyManager.keyB.setTypeName(node.child(0).child(0).readOid());
                keyManager.keyB.localKey = node.child(1).readBitStringBytes();
            }
            else {
                throw new ValidationException(280, StringLookup.formatTriple(12121, 17, 24));
            }
        }
        catch (Exception e) {
            decoded = ValidationException.describeError(e);
        }
        // An empty description means success. The check sits after the try, so every failure is
        // reported once, under a single prefix.
        if (!Base64Utils.isEmpty(decoded)) {
            throw new ValidationException(280, StringLookup.formatTriple(12138, 20, 105) + decoded);
        }
    }

    /**
     * Returns BigInteger.toByteArray(), the minimal two's-complement big-endian form: 255 becomes
     * {0x00, 0xFF} and 127 stays {0x7F}. null gives null. The readers in this class use new
     * BigInteger(1, ...), for which the extra zero byte does not change the value.
     */
    public static byte[] toUnsignedBytes(BigInteger value)
    {
        return value == null ? null : value.toByteArray();
    }

	public static final String PRIMARY_TEXT = StringLookup.formatTriple(123, 14, 42);
	
	public static final String SECONDARY_TEXT = StringLookup.formatTriple(137, 17, 23);
	
	/**
	 * This is a wrapper for creating a <CODE> KeyStore </CODE> instance. The store type
	 * is chosen from the given type code.
	 * </P>
	 * @param type An <CODE> int </CODE> value indicating the key type.
	 * @param provider An optional <CODE> String </CODE> name of the provider.
	 * @return The <CODE> KeyStore </CODE> for parsing keys.
	 */
	public static KeyStore getKeyStore(final int type, final String provider)
	{
		// Codes 2 and 3 share one store type and 4 and 5 another; every other code keeps the
		// default assigned to kst.
		KeyStore keys = null;
		
		String kst = StringLookup.formatTriple(1042, 3, 113);
		
		switch (type)
		{
			case 2:
			case 3:
				kst = StringLookup.formatTriple(1048, 6, 102);
				break;
			case 4:
			case 5:
				kst = StringLookup.formatTriple(1045, 3, 13);
				break;
		}
		
		try
		{
			// A null or empty provider name uses the platform's provider search order; a failure
			// is reported as 271.
			if ((provider == null) || (provider.length() <= 0))
			{
				keys = KeyStore.getInstance(kst);
			}
			else
			{
				keys = KeyStore.getInstance(kst, provider);
			}
		}
		catch (Exception x)
		{
			throw new ValidationException(271,
				StringLookup.formatTriple(1054, 31, 14) + ValidationException.messageOf(x));
		}
		
		return (keys);
	}
	
	/**
	 * This method will convert the extracted EC key into a public/private key pair.
	 * </P>
	 * @param info The <CODE> KeyEntry </CODE> instance holding the EC keys.
	 * @return The <CODE> KeyContainer </CODE> instance, or <CODE> null </CODE> if there is no key.
	 */
	public static Object convertEcKey(final KeyEntry info)
	{
		// Public data will be used to create a public key, and private data a private key.
		//
		// We will frequently reconstruct a full key pair from just private, or public
		// data. So we'll construct one or both keys from the exported key data.
		
		ECPrivateKey keyB = (ECPrivateKey)info.getPrivateKey(); // Raw Private key.
		ECPublicKey keyA = (ECPublicKey)info.getPublicKey(); // Raw Public key.
		
		if (info.getKeyAlgorithm().length() <= 0)
		{
			keyA = null;
		}
		
		if (!info.containsEntry())
		{
			keyB = null;
		}
		
		if ((keyB == null) && (keyA == null))
		{
			return (null);
		}
		
		KeyContainer keys = new KeyContainer();
				
		ECParameterSpec params = null;
		
		int type = -1;
		
		// The private key is read first, so its curve id wins. The public key's parameters decide
		// the id only when there is no private key or the private key's spec matched no curve.
		if (keyB != null)
		{
			params = keyB.getParams();
			
			type = ECCurveParams.curveIdFromSpec(params);
			
			byte[] priv = toUnsignedBytes(keyB.getS());
			
			// padKey brings the scalar to keyLengthForCode(type) bytes, so the stored length
			// follows the curve and not the length of toByteArray's output.
			keys.thirdPart = KeyContainer.padKey(priv, KeyContainer.keyLengthForCode(type));
		}
		
		if (keyA != null)
		{
			params = keyA.getParams();
			
			if (type == -1)
			{
				type = ECCurveParams.curveIdFromSpec(params);
			}
			
			byte[] pubA = toUnsignedBytes(keyA.getW().getAffineX());
			byte[] pubB = toUnsignedBytes(keyA.getW().getAffineY());
			
			keys.keyPartA = KeyContainer.padKey(pubA, KeyContainer.keyLengthForCode(type));
			keys.keyPartB = KeyContainer.padKey(pubB, KeyContainer.keyLengthForCode(type));
		}
		
		// params is non-null whenever a key was kept, so this check always runs on a non-empty
		// result, and a spec that matches no curve is reported as 280.
		if (params != null)
		{
			if (type == -1)
			{
				throw new ValidationException(280, StringLookup.formatTriple(872, 45, 69));
			}
			
			keys.typeCode = type;
		}
		
		return (keys);
	}

	/**
	 * This method transforms the given bytes with the algorithm named by <CODE> cipher </CODE>
	 * and returns the result as encoded text.
	 * </P>
	 * @param cipher The <CODE> String </CODE> name of the algorithm.
	 * @param iv The <CODE> byte[] </CODE> bytes to transform.
	 * @return The encoded <CODE> String </CODE>, or the empty <CODE> String </CODE> if
	 * <CODE> iv </CODE> is <CODE> null </CODE> or empty.
	 */
	public static String encryptToBase64(final String cipher, final byte[] iv)
	{
		// Null or empty input returns "" without looking up the algorithm at all.
		if ((iv == null) || (iv.length == 0))
		{
			return ("");
		}
		
		byte[] data = CipherSettings.EMPTY_BYTES;
		
		try
		{
			// A lookup or digest failure is swallowed and leaves data empty, so the method then
			// returns the encoding of zero bytes instead of throwing.
			data = SslUtil.lookupCipher(cipher).digest(iv);
		}
		catch (Exception x)
		{
			// Falls back to the empty array.
		}
		
		return (Base64Utils.newStringDefault(Base64Utils.decodeOptions(8, data, 0, data.length, false)));
	}
	
	/**
	 * This method stores the EC key components of the container within a BER
	 * encoded structure and returns it as encoded text.
	 * </P>
	 * @param container The <CODE> KeyContainer</CODE> holding the EC public/private keys.
	 * @param keyB When <CODE> true </CODE> the peer key is left out.
	 * @return The encoded <CODE> String </CODE>, or the empty <CODE> String </CODE> if there is no key.
	 */
	public static String encodeEcKey2(final KeyContainer container, final boolean keyB)
	{
		// At least a third part, a full key pair or one of the type codes that isTypeCode4Or6
		// accepts is required; otherwise "" is returned.
		if ((!container.hasThirdPart() && !container.hasFullKeyPair()) && (!container.isTypeCode4Or6()))
		{
			return ("");
		}
		
		boolean publicKey = false;
		
		// keyB true forces the public form even when a peer key exists; exportKey passes true, and
		// exportKeyProtected passes false.
		if ((!keyB) && (container.peerKey != null) && (container.peerKey.length > 0))
		{
			publicKey = true;
		}
		
		boolean keyA = false;
		
		if ((container.localKey != null) && (container.localKey.length > 0))
		{
			keyA = true;
		}
		
		BerNode root = new BerNode();
		
		root.beginSequence();
		
		if (publicKey)
		{
			// The version is 1 when a local key follows as [1], else 0.
			root.writeInt((keyA) ? 1 : 0);
		}
		
		root.beginSequence();
		root.writeOid(container.getTypeName());
		root.endSequence();
		
		if (publicKey)
		{
			// The peer key is written as an OCTET STRING nested inside a constructed OCTET STRING
			// wrapper.
			root.beginConstructed(4);
			root.writeBytes(container.peerKey, 4);
			root.closeConstructed();
			
			if (keyA)
			{
				// Tag 0x81 is context-specific [1], primitive.
				root.writeBytes(container.localKey, 0x81);
			}
		}
		else
		{
			// Public form: only the local key, written as a BIT STRING (tag 3).
			root.writeTagged(container.localKey, 3);
		}
		
		root.endSequence();
		
		byte[] bytes = root.toBytes();
		
		// The block label differs between the private and public forms, so a reader can tell the
		// two apart from the markers alone.
		return (Base64Utils.newStringDefault(Base64Utils.encodePemBlock(bytes, (publicKey) ? StringLookup.formatTriple(6603, 11, 50) :
			StringLookup.formatTriple(6614, 10, 5))));
	}
	
	/**
	 * This method encrypts the provided <CODE> bytes </CODE> using the specified
	 * <CODE> cipherID </CODE>.
	 * </P>
	 * @param bytes The <CODE> byte[] </CODE> data to encrypt.
	 * @param password The passphrase used to create the encryption key.
	 * @param cipherID The name of the cipher.
	 * @param salt The salt used to generate the key.
	 * @param useSalt Flag passed on to the key derivation; when <CODE> false </CODE> the salt also serves as the IV.
	 * @return The <CODE> byte[] </CODE> encrypted data. 
	 */
	public static byte[] cipherData(final byte[] bytes, final String password, final String cipherID, final byte[] salt,
		final boolean useSalt)
	{
		// Legacy overload: no digest name, an iteration count of 0 and no explicit IV, so
		// cipherData2 always takes its built-in KeyDerivation path.
		return (cipherData2(bytes, password, cipherID, salt, useSalt, null, 0, null));
	}
	
	/**
	 * The first five parameters of this overloaded method provide legacy functionality. This
	 * version of the method lets you specify the digest, the number of iterations
	 * used in the key derivation, and the initialization vector.
	 * </P>
	 * @param bytes The data to encrypt.
	 * @param password The passphrase with which to generate the key.
	 * @param cipherID The name of the cipher.
	 * @param salt The salt bytes when generating a key; only the first 8 bytes are used for the key.
	 * @param useSalt Flag passed on to the key derivation; when <CODE> false </CODE> the salt also serves as the IV.
	 * @param digestID The message digest algorithm name.
	 * @param iterations The number of times to iterate the digest.
	 * @param iv The bytes of the IV; used when not <CODE> null </CODE> and not empty.
	 * @return The <CODE> byte[] </CODE> data, unchanged if <CODE> cipherID </CODE> names no cipher.
	 */
	public static byte[] cipherData2(final byte[] bytes, final String password, final String cipherID, byte[] salt,
		final boolean useSalt, final String digestID, final int iterations, byte[] iv)
	{
		byte[] pwdBytes = null;
		
		// A null cipher name, or the single no-cipher name matched ignoring case, returns the
		// input array itself rather than a copy.
		if (cipherID == null)
		{
			return (bytes); // We do not need to apply encryption.
		}
		
		if (cipherID.equalsIgnoreCase(StringLookup.formatTriple(1190, 4, 44)))
		{
			return (bytes);
		}
		
		int len = 24;
		String shortID = null;
		int ver = 2;
		boolean rev = false;
		
		// The first group of three names uses a 24-byte key; version 1 is used unless the name
		// equals the text tested just below.
		if (cipherID.equals(StringLookup.formatTriple(1194, 12, 46)) ||
			cipherID.equals(StringLookup.formatTriple(1206, 8, 55)) ||
			cipherID.equals(StringLookup.formatTriple(1214, 12, 104)))
		{
			shortID = StringLookup.formatTriple(1226, 4, 25);
			len = 24;
			
			if (!cipherID.equals(StringLookup.formatTriple(1230, 12, 119)))
			{
				ver = 1;
			}
		}
		else if (cipherID.equalsIgnoreCase(StringLookup.formatTriple(1242, 11, 122)))
		{
			// 16-byte key with version 2.
			shortID = StringLookup.formatTriple(1253, 3, 127);
			len = 16;
			ver = 2;
		}
		else if (cipherID.equalsIgnoreCase(StringLookup.formatTriple(1256, 11, 15)))
		{
			// 32-byte key; the version stays at its default of 2.
			shortID = StringLookup.formatTriple(1267, 3, 47);
			len = 32;
		}
		else if (cipherID.equalsIgnoreCase(StringLookup.formatTriple(1270, 7, 0)) ||
			cipherID.equalsIgnoreCase(StringLookup.formatTriple(1277, 7, 71)))
		{
			// These two names derive 16 bytes, which are split further down into an 8-byte key and
			// an 8-byte IV.
			shortID = cipherID.equalsIgnoreCase(StringLookup.formatTriple(1284, 7, 109)) ? StringLookup.formatTriple(1291, 3, 0) :
				StringLookup.formatTriple(1294, 3, 45);
			len = 16;
			rev = true;
		}
		else
		{
			throw new ValidationException(271, StringLookup.formatTriple(1297, 60, 41) + cipherID + "\".");
		}
		
		byte[] key = new byte[len];
		byte[] iv1 = new byte[8];
		
		// Without useSalt, the salt itself becomes the IV after derivation. With useSalt, iv1
		// stays this new 8-byte array unless a non-empty iv or the rev split replaces it.
		if (!useSalt)
		{
			iv1 = null;
		}
		
		CipherBase data = null;
		
		try
		{
			data = SslUtil.parseSpec(shortID);
		}
		catch (Exception x)
		{
			throw new ValidationException(271,
				ValidationException.messageOf(x));
		}
		
		// Mode 4 when the cipher name ends with the given suffix, otherwise mode 1.
		data.mode = (cipherID.endsWith(StringLookup.formatTriple(1357, 3, 59))) ? 4 : 1;
		data.version = ver;
		
		try
		{
			byte[] kdfSalt = salt;
			
			// Only the first 8 salt bytes feed the key derivation; the full salt may still serve
			// as the IV below.
			if ((salt != null) && (salt.length > 8))
			{
				kdfSalt = Base64Utils.copyOfRange(salt, 0, 8);
			}
			
			// A digest name containing the marker selects SslUtil.deriveKeyFromPassword with the
			// caller's iteration count; otherwise KeyDerivation fills key, and that path is
			// refused when CipherSettings.providerSet is on.
			if (!Base64Utils.isEmpty(digestID) && digestID.contains(StringLookup.formatTriple(1360, 4, 126)))
			{
				key = SslUtil.deriveKeyFromPassword(iterations, digestID, password.getBytes(),
					kdfSalt, len);
			}
			else
			{
				// Built-in key derivation; not allowed when the provider setting is on.
				
				if (CipherSettings.providerSet)
				{
					throw new ValidationException(271,
						StringLookup.formatTriple(1364, 45, 6));
				}
				
				KeyDerivation kdf = new KeyDerivation();
				
				if (digestID != null)
				{
					kdf.algorithm = digestID;
				}
				
				kdf.password = password;
				kdf.salt = kdfSalt;
				
				kdf.deriveKeyAndIv(iterations, key, null, useSalt);
			}
			
			if (!useSalt)
			{
				iv1 = salt;
			}
			
			// IV precedence: the salt when !useSalt, then a non-empty iv argument, then the rev
			// split; the last of these that applies wins.
			if ((iv != null) && (iv.length > 0))
			{
				iv1 = iv;
			}
			
			if (rev)
			{
				// Split the derived bytes into an 8 byte key and an 8 byte IV.
				
				iv1 = Base64Utils.copyOfRange(key, 8, 8);
				key = Base64Utils.copyOfRange(key, 0, 8);
			}
			
			// Cipher use is serialized on the shared lock.
			
			synchronized (CryptoUtil.lock)
			{
				// finish processes the whole buffer in a single call while the lock is held.
				pwdBytes = data.createEncryptor(key, iv1).finish(bytes, 0, bytes.length);
			}
		}
		catch (Exception x)
		{
			// Every failure in the block, including the providerSet refusal, is rewrapped as 271
			// with the cause's message.
			throw new ValidationException(x, 271,
				StringLookup.formatTriple(1409, 55, 34) + ValidationException.messageOf(x) + ").");
		}
		
		return (pwdBytes);
	}
	
	/**
	 * new BigInteger(bytes) reads the bytes as signed, and bitLength counts bits without the sign.
	 * Rounding up: a bitLength of 2047 gives (2047 + 7) / 8 * 8 = 2048, and 16 stays 16. A
	 * positive value whose top bit is set therefore needs a leading zero byte in its array to be
	 * measured as positive.
	 */
	public static int roundedBitLength(final byte[] bytes)
	{
		BigInteger val = new BigInteger(bytes);
		
		// Round the bit length up to a multiple of 8.
		
		return ((val.bitLength() + 7) / 8) * 8;
	}
	
	
	/**
	 * This method extracts the algorithm's common name from the decoded data.
	 * </P>
	 * @param decoder The content decoder holding the algorithm identifier.
	 * @return A <CODE> KeyEntry.TYPE_NAME_ </CODE> version of the algorithm, or the empty <CODE> String </CODE>.
	 */
	public static String algorithmName(final EncryptedContentDecoder decoder)
	{
		// The same identifier groups map to states 1 to 4 in decodeSignedBlock and loadKey, so
		// these names line up with the KeyManager2 states.
		final String oid = decoder.algorithmId.header.oid;
		
		if (oid.equals(StringConstants.stringConstant03))
		{
			return (KeyEntry.TYPE_NAME_ONE);
		}
		
		if (oid.equals(StringConstants.stringConstant01))
		{
			return (KeyEntry.TYPE_NAME_TWO);
		}
		
		if (oid.equals(StringConstants.stringConstant15))
		{
			return (KeyEntry.TYPE_NAME_THREE);
		}
		
		if (oid.equals(StringConstants.stringConstant23) ||
			oid.equals(StringConstants.stringConstant24))
		{
			return (KeyEntry.TYPE_NAME_FOUR);
		}
		
		return ("");
	}
	
	/**
	 * This method converts the bit flags into a comma separated list of names.
	 * </P>
	 * @param fl The bitmapped flags.
	 * @return The <CODE> String </CODE> of flag names.
	 */
	public static String flagsToString(final int fl)
	{
		// Lists the names of the set bits from 0x80 down to 0x01, joined by ", ", so 0x81 gives
		// stringTable entries 0 and 7. Each mask is cleared after its test, so whatever is left
		// afterwards lies outside the low eight bits and is appended as a label plus the hex of
		// its four-byte form. 0x100 gives only that label and hex.
		int flags = fl;
		
		String result = "";
		
		if (flags == 0)
		{
			return ("");
		}
		
		for (int j = 0; j < CryptoUtil.BIT_MASKS.length; ++j)
		{
			if ((CryptoUtil.BIT_MASKS[j] & flags) == CryptoUtil.BIT_MASKS[j])
			{
				if (result.length() > 0)
				{
					result = TextUtil.concat(result, ", ");
				}
				
				result = TextUtil.newBuilder(result).append(stringTable[j]).toString();
			}
			
			flags = flags & ~CryptoUtil.BIT_MASKS[j];
		}
		
		if (flags != 0)
		{
			if (result.length() > 0)
			{
				result = TextUtil.concat(result, ", ");
			}
			
			result = TextUtil.newBuilder(result).append(StringLookup.formatTriple(7195, 16, 70))
				.append(Base64Utils.encodeHex(Base64Utils.intToBytes(flags, 4))).toString();
		}
		
		return (result);
	}
	
	/**
	 * exportKey's text as bytes, the form the key-file readers take it in.
	 */
	public static byte[] encodeKey(final KeyManager2 mgr)
	{
		return Base64Utils.toDefaultBytes(exportKey(mgr));
	}

	/**
	 * This method copies the keys of the current state and returns them
	 * as a <CODE> String </CODE> formatted for export. An unknown state
	 * throws a <CODE> ValidationException </CODE>.
	 * </P>
	 * @param mgr The <CODE> KeyManager2 </CODE> holding the keys.
	 * @return A <CODE> String </CODE> formatted for writing to a "key" file.
	 */
	public static String exportKey(final KeyManager2 mgr)
	{
		// Every state exports public material only; private values are left out here, unlike
		// exportKeyProtected.
		final int state = mgr.state;
		
		switch (state)
		{
			case 2:
			{
				if (state != 2)
				{
					throw new ValidationException(288, StringLookup.formatTriple(20307, 54, 53));
				}
				
				CrtKeyData key = new CrtKeyData();
				
				key.p = mgr.crtKey.p;
				key.q = mgr.crtKey.q;
				key.g = mgr.crtKey.g;
				
				if (mgr.crtKey.y != null)
				{
					key.y = mgr.crtKey.y;
				}
				else
				{
					// Without y, computeCrtValue derives it from x and replaces mgr.crtKey, so
					// this export also changes the manager it reads.
					if (mgr.crtKey.x != null)
					{
						mgr.crtKey = mgr.computeCrtValue(mgr.crtKey);
						key.y = mgr.crtKey.y;
					}
					else
					{
						throw new ValidationException(280, StringLookup.formatTriple(20256, 51, 115));
					}
				}
				
				return (encodePublicKeyBlob(key));
			}
			
			case 1:
			{
				if (state != 1)
				{
					throw new ValidationException(288, StringLookup.formatTriple(20111, 54, 95));
				}
				
				KeyBundle key = new KeyBundle();
				
				key.keyData = mgr.rsaKey.keyData;
				key.ivData = mgr.rsaKey.ivData;
				
				return (encodeKeyBlob(key));
			}
			
			case 3:
			{
				if (state != 3)
				{
					throw new ValidationException(288, StringLookup.formatTriple(20452, 58, 76));
				}
				
				KeyContainer key = new KeyContainer();
				
				key.typeCode = mgr.keyA.typeCode;
				key.params = mgr.keyA.params;
				key.keyPartA = mgr.keyA.keyPartA;
				key.keyPartB = mgr.keyA.keyPartB;
				
				return (encodeEcKey(key, true));
			}
			
			case 4:
			{
				if (state != 4)
				{
					throw new ValidationException(288, StringLookup.formatTriple(20645, 58, 84));
				}
				
				// State 4 needs a full key pair before it can be exported.
				if (!mgr.keyB.hasFullKeyPair())
				{
					throw new ValidationException(288, StringLookup.formatTriple(20607, 38, 32));
				}
				
				KeyContainer key = new KeyContainer();
				
				key.typeCode = mgr.keyB.typeCode;
				key.params = mgr.keyB.params;
				key.localKey = mgr.keyB.localKey;
				
				return (encodeEcKey2(key, true));
			}
		}
		
		throw new ValidationException(288, StringLookup.formatTriple(8975, 23, 107));
	}
	
	/**
	 * Looks for an INTEGER (tag 2) followed by a SEQUENCE (tag 48) whose first element is an OID
	 * (tag 6), and returns that OID. Any other layout, or any parse error, returns "".
	 * parseTypedData and decodeStructure treat a non-empty result as a sign that the data is
	 * wrapped.
	 */
	public static String extractOid(final byte[] bytes)
	{
		try
		{
			BerNode data = new BerNode(bytes);
			
			data.parse();
			
			if ((data.childCount() >= 2) && (data.childAt(0).tag == 2) && (data.childAt(1).tag == 48))
			{
				data.childAt(1).parse();
				
				if ((data.childAt(1).childCount() > 0) && (data.childAt(1).childAt(0).tag == 6))
				{
					return (data.childAt(1).childAt(0).readOid());
				}
			}
		}
		catch (Exception x)
		{
			// Malformed data yields the empty String.
		}
		
		return ("");
	}
	
	/**
	 * This method checks that the text begins with an opening marker and ends
	 * with a matching closing marker, and returns it with line breaks after the
	 * opening marker and after the body. If the data is not valid it will return
	 * an empty <CODE> String </CODE>.
	 * </P>
	 * @param str The <CODE> String </CODE> containing the data.
	 * @return The <CODE> String </CODE> or empty (if the data is invalid).
	 */
	public static String extractPemBody(final String str)
	{
		StringBuffer packet = new StringBuffer();
		String tag = str.trim();
		
		// The text must start with the four-character marker.
		if (!tag.startsWith(StringLookup.formatTriple(14152, 4, 34)))
		{
			return ("");
		}
		
		// The next marker after index 4 ends the opening line; off is where that marker begins.
		int off = tag.indexOf(StringLookup.formatTriple(14156, 4, 63), 4);
		
		if (off < 0)
		{
			return("");
		}
		
		// start is the opening line with dashes and tabs turned into spaces and one word removed;
		// it is kept for comparison with the closing line.
		String start = tag.substring(0, off + 4).replace('-', ' ').replace('\t', ' ').replace(StringLookup.formatTriple(14160, 5, 73), "").trim();
		
		// A fifth dash after the marker is counted as part of the opening line, so both four-dash
		// and five-dash forms work.
		if (((off + 4) < tag.length()) && (tag.charAt(off + 4) == '-'))
		{
			// Skip one extra '-' after the opening marker.
			
			++off;
		}
		
		// The opening line is written with CR LF, then the body with CR LF, then the closing line,
		// so a block that arrived on one line becomes three lines that parseEntries can read.
		packet.append(tag.substring(0, off + 4)).append("\r\n");
		
		// Find the matching end tag.
		
		int next = tag.indexOf(StringLookup.formatTriple(14165, 4, 61), off + 4);
		
		if (next < 0)
		{
			return ("");
		}
		
		packet.append(tag.substring(off + 4, next)).append("\r\n");
		
		tag = tag.substring(next);

		if (!tag.endsWith(StringLookup.formatTriple(14169, 4, 87)))
		{
			return ("");
		}
		
		// The closing line, normalised the same way with a different word removed, must equal the
		// opening line; a mismatch returns "".
		if (!start.equals(tag.replace('-', ' ').replace('\t', ' ').replace(StringLookup.formatTriple(14173, 3, 13), "").trim()))
		{
			return ("");
		}
		
		packet.append(tag);
		return (packet.toString());
	}
	
	/**
	 * Builds help text for the bits 0x01 and 0x20, joined by CR LF; other bits add nothing, and 0
	 * gives "".
	 */
	public static String describeUsage(final int flags)
	{
		String uses = "";
		
		if ((flags & 0x1) == 0x1)
		{
			uses = TextUtil.newBuilder(uses).append(StringLookup.formatTriple(17237, 80, 32)).toString();
		}
		
		if ((flags & 0x20) == 0x20)
		{
			if (uses.length() > 0)
			{
				uses = TextUtil.concat(uses, "\r\n");
			}
			
			uses = TextUtil.newBuilder(uses).append(StringLookup.formatTriple(17317, 67, 49)).toString();
		}
		
		return (uses);
	}

	/**
	 * This method exports the <CODE> KeyManager2 </CODE> information. If the
	 * <CODE> pwd </CODE> is not empty, the encoded key is encrypted with a key
	 * derived from it and wrapped in a BER structure. An unknown state throws a
	 * <CODE> ValidationException </CODE>.
	 * </P>
	 * @param mgr The <CODE> KeyManager2 </CODE> instance holding the raw keys.
	 * @param pwd The optional passphrase.
	 * @return The <CODE> String </CODE> holding the encoded key data.
	 */
	public static String exportKeyProtected(final KeyManager2 mgr, final String pwd)
	{
		String base64 = "";
		
		// Private forms: the buildXxx and copyKeyX results include private values, and the
		// encoders receive false so they keep them.
		switch (mgr.state)
		{
			case 2:
				base64 = encodePublicKeyBlob(mgr.buildCrtKey());
				break;
			
			case 1:
				base64 = encodeKeyBlob(mgr.buildRsaKey());
				break;
				
			case 3:
				base64 = CryptoUtil.encodeEcKey(mgr.copyKeyA(), false);
				break;
				
			case 4:
				base64 = CryptoUtil.encodeEcKey2(mgr.copyKeyB(), false);
				break;
				
			default:
				throw new ValidationException(288, StringLookup.formatTriple(8998, 23, 70));
		}
		
		// Without a password the unprotected text is returned as is.
		if (Base64Utils.isEmpty(pwd))
		{
			return (base64);
		}

		// Takes the DER back out of the text just produced, so it can be transformed and wrapped
		// below.
		byte[] bytes = Base64Utils.decodePemBlock(Base64Utils.getBytesUtf8(base64), StringLookup.formatTriple(9021, 11, 7));
		
		final String outerAlgorithm = StringLookup.formatTriple(8059, 21, 82);
		final String kdfAlgorithm = StringLookup.formatTriple(8080, 21, 61);
		final String cipherAlgorithm = StringLookup.formatTriple(8101, 18, 109);
		final byte[] salt = SslUtil.randomBytes(8);
		final int iterations = 2048;
		final byte[] iv = SslUtil.randomBytes(8);
		
		// kdfParams holds the salt as an OCTET STRING and the iteration count as an INTEGER.
		// endBlock closes each node, and each node is closed before it is written into its parent.
		BerNode kdfParams = new BerNode();
		
		kdfParams.writeBytes(salt, 4);
		kdfParams.writeInt(iterations);
		kdfParams.endBlock();
		
		BerNode kdfData = new BerNode();
		
		kdfData.writeOid(kdfAlgorithm);
		kdfData.writeNode(kdfParams);
		kdfData.endBlock();
		
		// infoData pairs the key-derivation part with the cipher part, which holds the identifier
		// and the IV. root adds the outer identifier in front, and der holds root followed by the
		// transformed key bytes.
		BerNode infoData = new BerNode();
		
		infoData.writeNode(kdfData);
		
		BerNode cipherData = new BerNode();
		
		cipherData.writeOid(cipherAlgorithm);
		cipherData.writeBytes(iv, 4);
		cipherData.endBlock();
		
		infoData.writeNode(cipherData);
		infoData.endBlock();
		
		BerNode root = new BerNode();
		
		root.writeOid(outerAlgorithm);
		root.writeNode(infoData);
		root.endBlock();
		
		BerNode der = new BerNode();
		
		der.writeNode(root);

		// These are fixed names, so which branch below runs is decided by these constants.
		String cipherID = StringLookup.formatTriple(8119, 12, 123);
		String digestID = StringLookup.formatTriple(8131, 8, 82);
		String cipherName;
		int len;
		
		if (Base64Utils.isEmpty(cipherID) ||
			cipherID.equals(StringLookup.formatTriple(1464, 12, 87)) ||
			cipherID.equals(StringLookup.formatTriple(1476, 8, 57)) ||
			cipherID.equals(StringLookup.formatTriple(1484, 12, 8)))
		{
			cipherName = StringLookup.formatTriple(1496, 4, 27);
			len = 24;
		}
		else if (cipherID.equalsIgnoreCase(StringLookup.formatTriple(1500, 11, 2)))
		{
			cipherName = StringLookup.formatTriple(1511, 3, 100);
			len = 16;
		}
		else if (cipherID.equalsIgnoreCase(StringLookup.formatTriple(1514, 11, 107)))
		{
			cipherName = StringLookup.formatTriple(1525, 3, 67);
			len = 32;
		}
		else
		{
			throw new ValidationException(271, StringLookup.formatTriple(1528, 60, 122) + cipherID + "\".");
		}
		
		byte[] key = new byte[len];
		CipherBase cipher = null;
		
		try
		{
			cipher = SslUtil.parseSpec(cipherName);
		}
		catch (Exception x)
		{
			throw new ValidationException(271,
				ValidationException.messageOf(x));
		}
		
		cipher.mode = (cipherID.endsWith(StringLookup.formatTriple(1588, 3, 13)) ? 4 : 1);
		cipher.version = 2;
		
		try
		{
			KeyDerivation kdf = new KeyDerivation();
			
			if (digestID != null)
			{
				kdf.algorithm = digestID;
			}
			
			kdf.password = pwd;
			
			// A salt longer than 8 bytes is cut to 8 for the derivation.
			if (salt.length > 8)
			{
				kdf.salt = Base64Utils.copyOfRange(salt, 0, 8);
			}
			else
			{
				kdf.salt = salt;
			}
			
			// 2048 rounds fill key; no IV is derived here, because the random iv made above is
			// passed directly.
			kdf.deriveKeyAndIv(iterations, key, null, false);
			
			// The salt is used only when iv is empty, which cannot happen with the 8 random bytes
			// made above.
			bytes = cipher.createDecryptor(key, (iv.length > 0) ? iv : salt).finish(bytes, 0, bytes.length);
		}
		catch (Exception x)
		{
			throw new ValidationException(271,
				StringLookup.formatTriple(1591, 24, 120) + ValidationException.messageOf(x) + ").");
		}
		
		// der now holds the parameters followed by the transformed key as an OCTET STRING;
		// endBlock closes the sequence before the final encoding.
		der.writeOctets(bytes);
		der.endBlock();
		
		base64 = Base64Utils.newStringDefault(Base64Utils.encodePemBlock(der.toBytes(), StringLookup.formatTriple(9032, 21, 102)));
		
		return (base64);
	}

	/** Bits mask. */
	public final static int[] bits = {
			0x80,0x40,0x20,0x10,
			0x08,0x04,0x02,0x01,
		};

	public static final String LABEL = StringLookup.formatTriple(154, 17, 72);

	/**
	 * Decrypt bytes.
	 * @param input Input bytes.
	 * @param keys Key and IV bytes, may be null.
	 * @param name Password from which the key is derived when no keys are given.
	 * @param transformName Transformation name, may be null.
	 * @return The decrypted bytes.
	 */
	public static byte[] decryptBytes(final byte[] input, final byte[] keys, 
			final String name, final String transformName) {
		byte[] ret = input;
		// A null transform name, or the no-transform name, returns input unchanged.
		if ((transformName != null) && (! transformName.equalsIgnoreCase(StringLookup.formatTriple(1666, 4, 46)))) {
			String oName = transformName.toLowerCase();
			// Names are compared lower-cased; only one name is supported, and any other name
			// throws 271 naming it.
			if (oName.equals(StringLookup.formatTriple(1670, 10, 101))) {
				CipherBase cipher = null;
				try {
					cipher = SslUtil.parseSpec(StringLookup.formatTriple(1680, 3, 41));
				} catch (Exception e) {
					throw new ValidationException(271, ValidationException.createFrom(e));
				}
				cipher.mode = 1;
				
				try {
					// A 32-byte key and a 16-byte IV.
					byte[] skey = new byte[32];
					byte[] siv = new byte[16];
					if (keys != null) {
						// Given keys must hold at least 48 bytes: the first 32 are the key and the
						// next 16 the IV. A shorter array fails in arraycopy, and that failure
						// surfaces as error 271.
						System.arraycopy(keys, 0, skey, 0, skey.length);
						System.arraycopy(keys, skey.length, siv, 0, siv.length);
					}
					else {
						// Derive the key from two counter-prefixed digests of the password
						byte[] theNameBytes = Base64Utils.toDefaultBytes(name);
						StreamDigest digest = SslUtil.lookupCipher(StringLookup.formatTriple(1683, 4, 107));
						// Counter 0 followed by the name bytes gives a 20-byte digest for
						// skey[0..20); counter 1 followed by the name gives a digest whose first
						// 12 bytes fill skey[20..32), 32 bytes in all. The counter bytes copied
						// into skey are overwritten by the digest straight after, and siv is left
						// as created.
						byte[] theTmpBytes = new byte[]{0,0,0,0};
						digest.update2(theTmpBytes, 0, theTmpBytes.length);
						System.arraycopy(theTmpBytes, 0, skey, 0, theTmpBytes.length);
						digest.digest(theNameBytes, 0, theNameBytes.length);
						System.arraycopy(digest.buffer, 0, skey, 0, 20);
						digest.reset();
						theTmpBytes = new byte[]{0,0,0,1};
						digest.update2(theTmpBytes, 0, theTmpBytes.length);
						System.arraycopy(theTmpBytes, 0, skey, 20, theTmpBytes.length);
						digest.digest(theNameBytes, 0, theNameBytes.length);
						System.arraycopy(digest.buffer, 0, skey, 20, 12);
					}
					// Same lock as cipherData2, so these two never run their ciphers at the same
					// time.
					synchronized (lock) {
						ret = cipher.createDecryptor(skey, siv).finish(input, 0, input.length);
					}
				}
				catch (Exception e) {
					throw new ValidationException(e, 271, 
							StringLookup.formatTriple(1687, 55, 83) + ValidationException.createFrom(e) + ").");
				}
			}
			else {
				throw new ValidationException(271,
						StringLookup.formatTriple(1742, 60, 119) + oName + "\".");
			}
		}
		return ret;
	}
	
	/**
	 * Create request.
	 * @param sessionKey Session key element.
	 * @param skey Password for the key derivation.
	 * @param keyPair Key pair.
	 * @param entry Entry with further elements, may be null.
	 * @return The request bytes.
	 */
	public static byte[] encodeRequest(final CachedSequenceCodec sessionKey, final String skey, final KeyManager2 keyPair, final KeyEntry entry) {
		EncodedPayload envelopedKey;
		// Each branch builds envelopedKey, the private key wrapped with its algorithm identifier.
		if (keyPair.isRsaMode()) {//Envelop rsa
			KeyBundle rsaKey = keyPair.buildRsaKey();
			//Build content
			DerChainDecoder rsa = new DerChainDecoder();
			rsa.header.value = 0; 
			// Each component is padded so its top bit cannot make the DER INTEGER negative. The
			// order is modulus, public exponent, private exponent, p, q, the two CRT exponents and
			// the coefficient.
			rsa.stage1.contents = padLeadingZero(rsaKey.modulus);
			rsa.stage2.contents = padLeadingZero(rsaKey.publicExponent);
			rsa.stage3.contents = padLeadingZero(rsaKey.privateExponent);
			rsa.stage4.contents = padLeadingZero(rsaKey.primeP);
			rsa.stage5.contents = padLeadingZero(rsaKey.primeQ);
			rsa.stage6.contents = padLeadingZero(rsaKey.primeExponentP);
			rsa.stage7.contents = padLeadingZero(rsaKey.primeExponentQ);
			rsa.stage8.contents = padLeadingZero(rsaKey.coefficient);
			rsa.optionalField.definite = false;
			
			envelopedKey = new EncodedPayload();
			envelopedKey.header.value = 0;
			envelopedKey.body.header.value = StringConstants.stringConstant09;
			envelopedKey.content.contents = rsa.getEncoded(); 
			envelopedKey.flags.definite = true;
		}
		else if (keyPair.isCrtMode()) {//Envelop crt
			CrtKeyData crtKey = keyPair.buildCrtKey();
			//Build content
			TripleSequenceCodec crt = new TripleSequenceCodec();
			// p, q and g form the algorithm parameters; x alone becomes the wrapped private value.
			crt.third.contents = padLeadingZero(crtKey.g);
			crt.first.contents = padLeadingZero(crtKey.p);
			crt.second.contents = padLeadingZero(crtKey.q);
			BerReader dq = new ChannelDefaults();
			dq.contents = padLeadingZero(crtKey.x); 
			//Outer enveloped key
			envelopedKey = new EncodedPayload();
			envelopedKey.header.value = 0;
			envelopedKey.body.header.value = StringConstants.stringConstant04;
			envelopedKey.body.content = crt;
			envelopedKey.content.contents = dq.getEncoded(); 
			envelopedKey.flags.definite = true;
		}
		else if (!keyPair.isKeyBMode() && !keyPair.isKeyAMode()) {
			// With no supported mode, envelopedKey stays null, and envelopedKey.toBytes() below
			// then throws NullPointerException.
			envelopedKey = null;
		}
		else {//Envelop key b
			KeyContainer keyB;
			if (keyPair.isKeyBMode()) {
				keyB = keyPair.copyKeyB();
			}
			else {
				keyB = keyPair.copyKeyA();
			}
			//Build content
			envelopedKey = new EncodedPayload();
			envelopedKey.header.value = 0;
			// Keys of the special type store the peer key as octets; a full pair also gets version
			// 1 and the local key as [1] (tag 129 = 0x81).
			if (keyB.isSpecialType()) {//Encoded bytes
				BerNode bom = new BerNode();
				bom.writeOctets(keyB.peerKey);
				envelopedKey.content.contents = bom.toByteArray(); 
				envelopedKey.body.header.value = keyB.getTypeName();
				envelopedKey.body.content.definite = false;
				envelopedKey.flags.definite = false;
				// Full key pair
				if (keyB.hasFullKeyPair()) {
					envelopedKey.header.value = 1;
					bom = new BerNode();
					bom.writeTagged(keyB.localKey, 129);
					envelopedKey.extra = bom.toByteArray();
				}
			}
			else {//Need further process
				// Other curve keys: a SEQUENCE of version 1, the private scalar padded to the
				// curve length as an OCTET STRING, and the public encoding as a BIT STRING inside
				// [1] (tag 161 = 0xA1). The curve OID is the algorithm parameter.
				BerNode peer = new BerNode();
				peer.reset();
				peer.writeInt(1);
				peer.writeTagged(KeyContainer.padKey(keyB.thirdPart, 
						KeyContainer.keyLengthForCode(keyB.getParamCode())), 4);
				byte[] keyBytes = keyB.exportEncoded(false);
				peer.beginConstructed(161);
				peer.writeBytes(keyBytes, 3);
				peer.closeConstructed();
				peer.endBlock();
				envelopedKey.content.contents = peer.toByteArray();
				OidValue oid = new OidValue();
				oid.oid = keyB.getTypeName();
				envelopedKey.body.header.value = StringConstants.stringConstant15;
				envelopedKey.body.content = oid;
				envelopedKey.flags.definite = true;
			}
		}
		// Encrypted key.
		SequenceWithPair salt = new SequenceWithPair();
		// An 8-byte random salt with 2000 rounds.
		byte[] theSalt = SslUtil.randomBytes(8);
		// Fill the salt with random data.
		SslUtil.fillRandomRange(theSalt, 0, theSalt.length);
		salt.header.contents = theSalt;
		salt.body.value = 2000;
		//Prepare info
		PairCodec info = new PairCodec();
		info.firstStage.header.oid = StringConstants.stringConstant36;
		info.firstStage.content = salt;
		// This call resolves to the overload taking (data, algorithm, salt, iterations, password).
		// Identifier stringConstant36 selects a 192-bit key there, that is 24 bytes from
		// expandOnes plus an 8-byte IV from expandTwos.
		byte[] data = cipherData(envelopedKey.toBytes(), StringConstants.stringConstant36, salt.header.contents, 
				salt.body.value, skey);
		info.secondStage.value = data;
		//The attributes
		StubWrapper attrs = new StubWrapper();
		attrs.baseRecord.oid = StringConstants.stringConstant32;
		BerReader ela = new OctetString();
		// Four bytes, 0x01 0x00 0x00 0x00, as the first attribute's value.
		ela.contents = Base64Utils.intToBytes4(0x01000000);
		attrs.setElement.filters.add(ela);
		//The second one
		StubWrapper secondAttrs = new StubWrapper();
		secondAttrs.baseRecord.oid = StringConstants.stringConstant25;
		// Random string of 18 digits
		String theEla = "";
		Random random = new Random();
		// Eighteen characters, each produced by nextInt(9), so only the digits 0 to 8 occur.
		for(int i = 0; i < 18; i++) {
			theEla = TextUtil.newBuilder(theEla).append(random.nextInt(9)).toString();
		}
		BerReader theStation = new BerReader();
		theStation.tag = 30;
		theStation.contents = Base64Utils.getBytesCharset(theEla, StringLookup.formatTriple(1845, 8, 50));
		secondAttrs.setElement.filters.add(theStation);
		//Outer key
		DecryptingNode outerKey = new DecryptingNode();
		outerKey.reader.oid = StringConstants.stringConstant40;
		outerKey.filter.nextCodec = info;
		outerKey.codec.filters.add(attrs);
		outerKey.codec.filters.add(secondAttrs);
		SequenceBuilder outerSeq = new SequenceBuilder();
		outerSeq.elements.add(outerKey);
		ChunkedDecoder outer = new ChunkedDecoder();
		// outerSeq is serialised now, before theSalt is refilled further down, so the salt bytes
		// written into this part keep their first value.
		outer.value = outerSeq.toBytes();
		//Packet
		Asn1Element packet = new Asn1Element();
		packet.header.oid = StringConstants.stringConstant29;
		packet.content.nextCodec = outer;
		//Session key
		ValueHolder secKey = new ValueHolder();
		secKey.contents = sessionKey.getEncoded();
		SequenceBuilder innerSeq = new SequenceBuilder();
		// The session-key element carries attrs, so the same attribute objects appear both in the
		// key part and in this part.
		addElement(innerSeq, attrs, secKey); 
		//Other infos.
		if (entry != null) {
			KeyEntry[] subEntries = entry.getSubEntries();
			for(int i = 0; i < subEntries.length; i++) {
				ValueHolder hold = new ValueHolder();
				hold.contents = subEntries[i].getRawData();
				addElement(innerSeq, null, hold); 
			}
		}
		// Refill the same salt with new random data for the inner part.
		SslUtil.fillRandomRange(theSalt, 0, theSalt.length);
		salt.header.contents = theSalt;
		//Build up the data
		CompositeCodec innerData = new CompositeCodec();
		innerData.firstStage.value = 0;
		MixedCascadeCipher part = innerData.secondStage;
		part.firstStage.oid = StringConstants.stringConstant29;
		part.secondStage.header.oid = StringConstants.stringConstant22;
		part.secondStage.content = salt;
		//encrypted part
		part.thirdStage.value = cipherData(innerSeq.toBytes(), StringConstants.stringConstant22, 
				salt.header.contents, salt.body.value, skey);
		//Save the data
		Asn1Element enc = new Asn1Element();
		enc.header.oid = StringConstants.stringConstant26;
		enc.content.nextCodec = innerData;
		SequenceNode dataSeq = new SequenceNode();
		dataSeq.filters.add(packet);
		dataSeq.filters.add(enc);
		//Seal data
		FramedCodec hmacKey = new FramedCodec();
		hmacKey.prefixDecoder.header.header.oid = StringConstants.stringConstant38;
		hmacKey.prefixDecoder.header.content.definite = false;
		//Generate random salt
		byte[] macSalt = new byte[20];
		SslUtil.fillRandomRange(macSalt, 0, 20);
		hmacKey.bodyDecoder.contents = macSalt;
		byte[] sealData = dataSeq.getEncoded();
		SeedExpander expander = new SeedExpander();
		expander.salt = macSalt;
		expander.algorithm = StringLookup.formatTriple(2490, 4, 5);
		expander.password = skey;
		//Now build up the key
		byte[] result;
		try {
			// 64 bytes of value 3 are passed as the source, with 1 round, to expand, which returns
			// the 20-byte key for the keyed hash.
			byte[] source = new byte[64];
			for(int i = 0; i < 64; i++) {
				source[i] = 3;
			}
			byte[] newKey = expander.expand(1, source, 20);
			DataHolder func = SslUtil.getHashFunction(StringLookup.formatTriple(2494, 8, 28));
			func.setData(newKey);
			// The keyed digest covers dataSeq's encoding, the same bytes wrapped below, so dataSeq
			// must not change after this point.
			result = func.digest(sealData);
		} catch (Exception e) {
			throw new ValidationException(222, StringLookup.formatTriple(2502, 38, 76));
		}
		hmacKey.prefixDecoder.body.contents = result;
		hmacKey.flagCodec.definite = false;
		ChainedDecoder theContentData = new ChainedDecoder();
		// Version value 3, then the data as an OCTET STRING, with hmacKey as the integrity part.
		theContentData.lengthReader.value = 3;
		theContentData.innerReader.header.oid = StringConstants.stringConstant29;
		theContentData.innerReader.content.nextCodec = new OctetString(dataSeq.getEncoded());
		theContentData.outerReader = hmacKey;
		return theContentData.getEncoded();
	}
	
	/**
	 * Parse key.
	 * @param keys Target for the parsed key.
	 * @param data Encoded data.
	 * @param password Password.
	 */
	public static void parseResponse(KeyManager2 keys, byte[] data, String password) {
		try {
			byte[] nkey = new byte[0];
			byte[] skey = new byte[32];
			byte[] siv = new byte[16];
			ByteBufferStream buffer = new ByteBufferStream(data);

			String block = buffer.readString();
			// The first string must equal ChainKeyStore.TYPE_NAME, ignoring case.
			if (! block.equalsIgnoreCase(ChainKeyStore.TYPE_NAME)) {
				throw new ValidationException(StringLookup.formatTriple(11635, 21, 104));
			}
			// Cipher description, lower-cased; only its prefix and two substrings are examined
			// later.
			String firstType = buffer.readLengthPrefixedString().toLowerCase();
			// Key derivation algorithm name.
			String algName  = buffer.readLengthPrefixedString();
			int iterationCount;
			// The no-derivation name carries a single options string and no round count; any other
			// name carries an integer, a salt and a round count.
			if (algName.equalsIgnoreCase(StringLookup.formatTriple(11656, 4, 60))) {
				buffer.readLengthPrefixedString();
				iterationCount = 0;
			}
			else {
				buffer.readInt();
				nkey = buffer.readLengthPrefixedBytes();
				iterationCount = buffer.readInt();
			}
			// Two integers are skipped; deriveKey then fills skey (32 bytes) and siv (16 bytes)
			// from the password.
			buffer.readInt();
			buffer.readInt();
			//Derive the key
			ChainKeyStore.deriveKey(password, algName, nkey, 
					iterationCount, skey, siv);
			//Algorithm name
			String stage = buffer.readLengthPrefixedString();
			// Skips the public-key section, whose size depends on the kind: two values, four
			// values, a string and a value, or one value. An unknown kind skips nothing.
			if (stage.equalsIgnoreCase(StringLookup.formatTriple(11660, 7, 2))) {
				buffer.readLengthPrefixedBytes();
				buffer.readLengthPrefixedBytes();
			}
			else if (stage.equalsIgnoreCase(StringLookup.formatTriple(11667, 7, 86))) {
				buffer.readLengthPrefixedBytes();
				buffer.readLengthPrefixedBytes();
				buffer.readLengthPrefixedBytes();
				buffer.readLengthPrefixedBytes();
			}
			else if (stage.startsWith(StringLookup.formatTriple(11674, 11, 48))) {
				buffer.readLengthPrefixedString();
				buffer.readLengthPrefixedBytes();
			}
			else if (stage.equalsIgnoreCase(StringLookup.formatTriple(11685, 11, 2))|| stage.equalsIgnoreCase(StringLookup.formatTriple(11696, 9, 60))) {
				buffer.readLengthPrefixedBytes();
			}
			//Length of the encrypted block
			int count = buffer.readInt();
			// Decryption happens only for this one derivation name; otherwise the reads below come
			// straight from the unencrypted buffer.
			if (algName.equalsIgnoreCase(StringLookup.formatTriple(11705, 6, 75))) {
				CipherBase cipher = null;
				if (firstType.startsWith(StringLookup.formatTriple(11711, 3, 71))) {
					try {
						cipher = SslUtil.parseSpec(StringLookup.formatTriple(11739, 3, 55));
					} catch (Exception e) {
						throw new ValidationException(271, ValidationException.createFrom(e));
					}
					//Parse the cipher mode padding
					if (firstType.indexOf(StringLookup.formatTriple(11742, 4, 109)) > 0) {
						cipher.mode = 1;
					}
					else if (firstType.indexOf(StringLookup.formatTriple(11746, 4, 26)) > 0) {
						cipher.mode = 6;
					}
					else {
						throw new ValidationException(StringLookup.formatTriple(11750, 25, 55) + firstType);
					}
					cipher.version = 1;
					//Decrypt data
					byte[] raw = cipher.createDecryptor(skey, siv).finish(buffer.readBytes(count), 0, count);
					//Replace the buffer content with the decrypted data
					buffer.reset();
					// After buffer.reset(), the plaintext is written into the buffer, so the reads
					// below continue on the decrypted bytes.
					buffer.writeBytesRange(raw, 0, raw.length);
				}
				else {
					throw new ValidationException(StringLookup.formatTriple(11714, 25, 6) + firstType);
				}
			}
			// Two check integers at the start of the private section are read and not compared.
			buffer.readInt();
			buffer.readInt();
			String string3 = buffer.readLengthPrefixedString();
			if (string3.equalsIgnoreCase(StringLookup.formatTriple(11775, 7, 45))) {
				keys.state = 1;
				// RSA field order in this format: n, e, d, coefficient, p, q.
				keys.rsaKey.modulus = (buffer.readLengthPrefixedBytes());
				keys.rsaKey.publicExponent = (buffer.readLengthPrefixedBytes());
				keys.rsaKey.privateExponent = (buffer.readLengthPrefixedBytes());
				keys.rsaKey.coefficient = (buffer.readLengthPrefixedBytes());
				keys.rsaKey.primeP = (buffer.readLengthPrefixedBytes());
				keys.rsaKey.primeQ = (buffer.readLengthPrefixedBytes());
			}
			else if (string3.equalsIgnoreCase(StringLookup.formatTriple(11782, 7, 13))) {
				// DSA field order in this format: p, q, g, y, x.
				keys.state = 2;
				//CRT
				keys.crtKey.p = (buffer.readLengthPrefixedBytes());
				keys.crtKey.q = (buffer.readLengthPrefixedBytes());
				keys.crtKey.g = (buffer.readLengthPrefixedBytes());
				keys.crtKey.y = (buffer.readLengthPrefixedBytes());
				keys.crtKey.x = (buffer.readLengthPrefixedBytes());
			}
			else if (string3.startsWith(StringLookup.formatTriple(11789, 11, 81))) {
				keys.state = 3;
				//Key A
				keys.keyA.typeCode = ECCurveParams.curveIdFromName(buffer.readLengthPrefixedString());
				keys.keyA.decodeKeyPair(buffer.readLengthPrefixedBytes());
				// The private scalar is padded to the curve's key length.
				keys.keyA.thirdPart = 
					KeyContainer.padKey(buffer.readLengthPrefixedBytes(), keys.keyA.getKeyLength());
			}
			else if (string3.equalsIgnoreCase(StringLookup.formatTriple(11800, 11, 8))) {
				byte[] newPriv = buffer.readLengthPrefixedBytes();
				byte[] pubKey = buffer.readLengthPrefixedBytes();
				String name = buffer.readLengthPrefixedString();
				// Only the first half of the second value is kept
				byte[] cleaned = new byte[pubKey.length / 2];
				// Only the first half of the second value is kept, so 64 bytes give 32, stored as
				// peerKey; the first value becomes localKey.
				System.arraycopy(pubKey, 0, cleaned, 0, cleaned.length);
				keys.state = 4;
				//Key B
				keys.keyB.typeCode = 3;
				keys.keyB.peerKey = cleaned;
				keys.keyB.localKey = newPriv;
				keys.attributes.put(StringLookup.formatTriple(11811, 7, 79), name);
			}
			else if (string3.equalsIgnoreCase(StringLookup.formatTriple(11818, 9, 124))) {
				byte[] newPriv = buffer.readLengthPrefixedBytes();
				byte[] pubKey = buffer.readLengthPrefixedBytes();
				String name = buffer.readLengthPrefixedString();
				// Only the first half of the second value is kept
				byte[] cleaned = new byte[pubKey.length / 2];
				System.arraycopy(pubKey, 0, cleaned, 0, cleaned.length);
				keys.state = 4;
				//Key B
				keys.keyB.typeCode = 4;
				keys.keyB.peerKey = cleaned;
				keys.keyB.localKey = newPriv;
				keys.attributes.put(StringLookup.formatTriple(11827, 7, 89), name);
			}
		} catch (ValidationException e) {
			// A ValidationException passes through unchanged; a TlsException or any other
			// exception becomes 271 with a describing prefix.
			throw e;
		} catch (TlsException e) {
			throw new ValidationException(271, StringLookup.formatTriple(11834, 38, 32) + ValidationException.createFrom(e));
		} catch (Exception e) {
			throw new ValidationException(271, StringLookup.formatTriple(11872, 38, 43) + ValidationException.createFrom(e));
		}
	}

   public static final String CONST_TEXT_2 = StringLookup.formatTriple(137, 17, 23);
   public static final String CONST_TEXT_3 = StringLookup.formatTriple(154, 17, 72);
   public static final String CONST_TEXT_4 = StringLookup.formatTriple(176, 20, 42);

   /**
    * Builds and signs a certificate structure for key. It is self-signed when KeyEntryCtx is null,
    * and otherwise issued and signed with KeyEntryCtx's key. Steps: choose the signature
    * identifier; fill version, serial, issuer, validity, subject and public key; add extensions;
    * sign the encoded to-be-signed part; store the signature behind a leading zero byte.
    */
   public static CachedSequenceCodec buildTicket(KeyManager2 key, String subjectDn, int nVerIssued, int nDaysBegin, int nDaysEnd, KeyEntry KeyEntryCtx, Vector extensions, String signAlg) throws TlsException {

      int typ;
      // The algorithm follows the signer's type: the manager's own state when self-signed, the
      // issuer entry's type code otherwise.
      if (KeyEntryCtx == null) {
          typ = key.state;
      } else {
          typ = KeyEntryCtx.getTypeCode();
      }
      if (typ == 1) {
          // An empty hint gives the default identifier. Otherwise the upper-cased hint is searched
          // for markers in a fixed order, the first hit wins, and a hint containing no marker is
          // kept exactly as given.
          if ((signAlg == null) ||  (signAlg.length() <= 0)) {
              signAlg = StringConstants.stringConstant06;
          } else {
              String upper = signAlg.toUpperCase();
              int posHasDot = upper.indexOf(StringLookup.formatTriple(2189, 3, 12));
              if (posHasDot >= 0) {
                  signAlg = StringConstants.stringConstant04;
              } else {
                  posHasDot = upper.indexOf(StringLookup.formatTriple(2192, 3, 97));
                  if (posHasDot >= 0) {
                      signAlg = StringConstants.stringConstant05;
                  } else {
                      posHasDot = upper.indexOf(StringLookup.formatTriple(2195, 4, 61));
                      if (posHasDot < 0) {
                          posHasDot = upper.indexOf(StringLookup.formatTriple(2199, 5, 21));
                      }
                      if (posHasDot >= 0) {
                          signAlg = StringConstants.stringConstant06;
                      } else {
                          posHasDot = upper.indexOf(StringLookup.formatTriple(2204, 6, 38));
                          if (posHasDot < 0) {
                              posHasDot = upper.indexOf(StringLookup.formatTriple(2210, 7, 21));
                          }
                          if (posHasDot >= 0) {
                              signAlg = StringConstants.stringConstant10;
                          } else {
                              posHasDot = upper.indexOf(StringLookup.formatTriple(2217, 6, 26));
                              if (posHasDot < 0) {
                                  posHasDot = upper.indexOf(StringLookup.formatTriple(2223, 7, 89));
                              }
                              if (posHasDot >= 0) {
                                  signAlg = StringConstants.stringConstant11;
                              } else {
                                  posHasDot = upper.indexOf(StringLookup.formatTriple(2230, 6, 109));
                                  if (posHasDot < 0) {
                                      posHasDot = upper.indexOf(StringLookup.formatTriple(2236, 7, 41));
                                  }
                                  if (posHasDot >= 0) {
                                      signAlg = StringConstants.stringConstant12;
                                  } else {
                                      posHasDot = upper.indexOf(StringLookup.formatTriple(2243, 6, 25));
                                      if (posHasDot < 0) {
                                          posHasDot = upper.indexOf(StringLookup.formatTriple(2249, 7, 22));
                                      }
                                      if (posHasDot >= 0) {
                                          signAlg = StringConstants.stringConstant13;
                                      }
                                  }
                              }
                          }
                      }
                  }
              }
          }
      } else if (typ == 2) {
          signAlg = StringConstants.stringConstant02;
      } else if (typ == 3) {
          int alg = key.keyA.typeCode;
          // Curve codes 0, 10, 9, 8 and 7 share one identifier; 1 and 2 each have their own, and
          // any other code throws TlsException.
          if ((alg == 0) ||  (alg == 10) ||  (alg == 9) ||  (alg == 8) ||  (alg == 7)) {
              signAlg = StringConstants.stringConstant18;
          } else if (alg == 1) {
              signAlg = StringConstants.stringConstant19;
          } else if (alg == 2) {
              signAlg = StringConstants.stringConstant20;
          } else {
              throw new TlsException(StringLookup.formatTriple(2167, 22, 7));
          }
      } else if (typ == 4) {
         signAlg = key.keyB.getTypeName();
      } else {
          signAlg = "";
      }

      // build nested SEQUENCE
      IntField val1 = new TransferConfig();
      // The value 2 in the version field encodes certificate version 3.
      val1.value = 2;
      CachedSequenceCodec seq1 = new CachedSequenceCodec();
      BranchFilterChain lev2 = seq1.header;
      lev2.versionWrapper.nextCodec = val1;
      // The serial is the four-byte form of nVerIssued read as unsigned, so -1 becomes 4294967295,
      // and toByteArray encodes it as 00 FF FF FF FF, keeping the DER INTEGER positive.
      lev2.serial.contents = new BigInteger(1, Base64Utils.intToBytes4(nVerIssued)).toByteArray();
      if (KeyEntryCtx == null) {
          // Self-signed: the issuer is the same parsed subjectDn as the subject.
          DistinguishedName arrSubj1 = CryptoUtil.parseAttributes(subjectDn);
          lev2.issuer.delegate = arrSubj1;
      } else {
          CachedSequenceCodec certSeq2 = new CachedSequenceCodec();
          // Issued: the issuer is the subject name read from the issuing certificate's raw data.
          certSeq2.readAll(KeyEntryCtx.getRawData());
          DistinguishedName arrSubj2 = certSeq2.header.subject.delegate;
          lev2.issuer.delegate = arrSubj2;
      }
      int[] minutesSince2010 = new int[1];
        Calendar calendar = Calendar.getInstance();
        // The calendar keeps moving: the start is today plus nDaysBegin days, and nDaysEnd is
        // added to that start, not to today. With begin -1 and end 365 the range runs from
        // yesterday to yesterday plus 365 days.
        calendar.add(Calendar.DATE, nDaysBegin);
        Date day1st = calendar.getTime();
        calendar.add(Calendar.DATE, nDaysEnd);
        Date day2end = calendar.getTime();
      PairSequenceCodec pair1 = lev2.validity;
        // formatTime writes the chosen time tag, 23 or 24, into the one-element array, and that
        // tag is copied to each time value.
        String strTime = CryptoUtil.formatTime(day1st, minutesSince2010);
        pair1.first.value = strTime;
      Asn1TimeValue time1 = lev2.validity.first;
      time1.tag = minutesSince2010[0];
        PairSequenceCodec pair2 = lev2.validity;
        String strTime2 = CryptoUtil.formatTime(day2end, minutesSince2010);
        pair2.second.value = strTime2;
      Asn1TimeValue time2 = lev2.validity.second;
      time2.tag = minutesSince2010[0];
      DistinguishedName arrSubj1b = CryptoUtil.parseAttributes(subjectDn);
      lev2.subject.delegate = arrSubj1b;
      EncryptedContentDecoder encObj = new EncryptedContentDecoder();
      // padAdjust prepares the stored components before exportKey encodes the public key.
      if (key.isRsaMode()) {
          SslUtil.padAdjust(key.rsaKey);
      }
      if (key.isCrtMode()) {
          SslUtil.padAdjust(key.crtKey);
      }
      // The public key is produced by exportKey and parsed back, so it has exactly the encoding an
      // exported key has.
      byte[] strEncrypt = Base64Utils.getBytesUtf8(exportKey(key));
      encObj.readAll(Base64Utils.decodePemBlock(strEncrypt, StringLookup.formatTriple(8242, 10, 118)));
      lev2.publicKeyInfo = encObj;

      lev2.signature.header.oid = signAlg;
      // Set extentions
      if ((extensions != null) &&  (extensions.size() > 0)) {
          lev2.extensions.definite = true;
          Asn1SequenceBuilder pEncoder = new Asn1SequenceBuilder();
          KeyData2 vd1 = null;
          for (int i = 0; i < extensions.size(); i++) {
              vd1 = (KeyData2)extensions.get(i);
              String attValue = vd1.alias;
              TaggedSequenceCodec decoder = new TaggedSequenceCodec();
              decoder.header.oid = attValue;
              decoder.trailer.contents = vd1.data;
              // A critical extension gets a BOOLEAN with the byte 0xFF; a non-critical one leaves
              // the field out.
              if (vd1.critical) {
                  BerReader ber = decoder.flagged;
                  ber.definite = true;
                  ber.contents = new byte[1];
                  ber.contents[0] = (byte) 255;
              } else {
                  decoder.flagged.definite = false;
              }
              pEncoder.filters.add(decoder);
          }
          byte[] arrBytes5 = pEncoder.getEncoded();
        lev2.extensions.contents = arrBytes5;
      }
      byte[] arrRawData = null;

      if (KeyEntryCtx != null) {
          // Issuer-signed: types 1 and 2 sign with the issuer entry's keys, and types 3 and 4 are
          // rejected. Any other type leaves arrRawData null.
          if (KeyEntryCtx.getTypeCode() == 1) {
              seq1.flagged.header.oid = signAlg;
              KeyBundle jRsa1 = (KeyBundle)toRsaKeyInfo(KeyEntryCtx, false);
              // create signature
              arrRawData = SslUtil.encryptWithAlgorithm(jRsa1, lev2.getEncoded(), toJavaAlgorithm(signAlg));
          } else if (KeyEntryCtx.getTypeCode() == 2) {
              seq1.flagged.header.oid = signAlg;
              CrtKeyData jDsa1 = (CrtKeyData)toDsaKeyInfo(KeyEntryCtx);
              // create signature
              final String strTmp = StringLookup.formatTriple(1882, 4, 51);
              byte[] arrSignature = SslUtil.encryptWithAlgorithm(jDsa1, lev2.getEncoded(), strTmp);
              CompositeField simpleSeq5 = new CompositeField();
              // The issuer's DSA signature is cut into two fixed parts, the first 20 and the next
              // 20 bytes, and re-encoded as a SEQUENCE of two INTEGERs.
              simpleSeq5.firstField.contents = Base64Utils.copyRange(arrSignature, 0, 20);
              simpleSeq5.secondField.contents = Base64Utils.copyRange(arrSignature, 20, 20);
              arrRawData = simpleSeq5.getEncoded();
          } else if (KeyEntryCtx.getTypeCode() == 3) {
              throw new ValidationException(StringLookup.formatTriple(1886, 45, 75));
          } else if (KeyEntryCtx.getTypeCode() == 4) {
              throw new ValidationException(StringLookup.formatTriple(1931, 45, 62));
          }
      } else {
          if (key.isRsaMode()) {
              seq1.flagged.header.oid = signAlg;
              KeyBundle jRsa1 = key.buildRsaKey();
              // create signature
              arrRawData = SslUtil.encryptWithAlgorithm(jRsa1, lev2.getEncoded(), toJavaAlgorithm(signAlg));
          } else if (key.isCrtMode()) {
              seq1.flagged.header.oid = signAlg;
              CrtKeyData jDsa1 = key.buildCrtKey();
              // create signature
              final String strTmp = StringLookup.formatTriple(1976, 4, 96);
              byte[] arrSignature = SslUtil.encryptWithAlgorithm(jDsa1, lev2.getEncoded(), strTmp);
              CompositeField simpleSeq5 = new CompositeField();
              // A self-signed DSA signature is split in half instead, so any even length is
              // handled.
              simpleSeq5.firstField.contents = Base64Utils.copyRange(arrSignature, 0, arrSignature.length / 2);
              simpleSeq5.secondField.contents = Base64Utils.copyRange(arrSignature, arrSignature.length / 2, arrSignature.length / 2);
              arrRawData = simpleSeq5.getEncoded();
          } else if (key.isKeyAMode()) {
              seq1.flagged.header.oid = signAlg;
              String strAlg = CryptoUtil.resolve(signAlg);
              // create signature
              byte[] arrSignature = SslUtil.encryptWithAlgorithm(key.copyKeyA(), lev2.getEncoded(), strAlg);
              CompositeField simpleSeq4 = new CompositeField();
              // Each EC half is passed through trimDerInteger before being placed in the SEQUENCE.
              simpleSeq4.firstField.contents = SslUtil.trimDerInteger(Base64Utils.copyRange(arrSignature, 0, arrSignature.length / 2));
              simpleSeq4.secondField.contents = SslUtil.trimDerInteger(Base64Utils.copyRange(arrSignature, arrSignature.length / 2, arrSignature.length / 2));
              arrRawData = simpleSeq4.getEncoded();
          } else if (key.isKeyBMode()) {
              seq1.flagged.header.oid = signAlg;
              seq1.flagged.content.definite = false;
              // create signature
              String strAlg = null;
              // State 4 passes a null algorithm name and stores the signature bytes exactly as
              // returned.
              byte[] arrSignature = SslUtil.encryptWithAlgorithm(key.copyKeyB(), lev2.getEncoded(), strAlg);
              arrRawData = arrSignature;
          }
      }
      // Set raw-data
      byte[] arrRawData3 = new byte[arrRawData.length + 1];
      System.arraycopy(arrRawData, 0, arrRawData3, 1, arrRawData.length);
      seq1.trailer.contents = arrRawData3;
      return seq1;
   }

   /**
    * Returns the data of the first block whose type equals key, but only when text contains both
    * marker prefixes immediately followed by key. Otherwise, or when no block parses, or no type
    * matches, it returns null.
    */
   public static byte[] findBytes(String text, String key) {
       String firstPrefix = StringLookup.formatTriple(14246, 6, 64);
       String secondPrefix = StringLookup.formatTriple(14252, 4, 95);
      if (((text.contains(firstPrefix + key)) &&  (text.contains(secondPrefix + key)))) {
         Vector names = new Vector();
         Vector extra = new Vector();
         Vector values = new Vector();

         boolean bErr = !parseEntries(text, names, extra, values);
         if (bErr) {
            return null;
         } else {
            for (int i = 0; i < names.size(); ++i) {
               Object name = names.get(i);
               String iTag = key;
               if ((iTag).equals(name)) {
                  byte[] bytes = (byte[])values.get(i);
                  return bytes;
               }
            }
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Sorts entries by the chain order of their tlv values: sortChain reorders the key vector, and
    * each entry is then placed at the index where its tlv ended up, found with indexOf, which
    * compares by equals.
    */
   public static void sortByKey(Vector entries) {
      Vector copies = new Vector();
      Vector keys = new Vector();

      for (int i = 0; i < entries.size(); ++i) {
         keys.add(((CertEntry)entries.get(i)).tlv);
         copies.add(entries.get(i));
      }

      sortChain(keys);

      for (int i = 0; i < entries.size(); ++i) {
         int index = keys.indexOf(((CertEntry)copies.get(i)).tlv);
         entries.setElementAt(copies.get(i), index);
      }

   }

   /**
    * Checks a certificate's signature with a public key given as bytes. The key becomes a type-9
    * KeyEntry, and the encoding of the decoded to-be-signed part is verified against the trailer
    * using the certificate's own signature identifier.
    */
   public static boolean verifySignature(byte[] certBytes, byte[] keyData) throws TlsException {
      TlvDecoder decNode = new TlvDecoder();
      decNode.readAll(certBytes);
      CachedSequenceCodec seqObj1 = decNode.sequenceDecoder;
      KeyEntry keyEntryCtx = new KeyEntry(9, keyData, "", "*", LineSeparators.EMPTY_BYTES);
      boolean bRet = verifyWithType(seqObj1.trailer.contents, seqObj1.header.getEncoded(), seqObj1.flagged.header.oid, keyEntryCtx);
      return bRet;
   }

   /**
    * Verifies sigBytes over rbBytes with the key in keyEntryCtx, chosen by its type code: 1 uses
    * RSA with the name from toJavaAlgorithm, 2 uses DSA with a fixed digest name, and 3 and 4 drop
    * the leading byte first. Any other type returns false.
    */
   public static boolean verifyWithType(byte[] sigBytes, byte[] rbBytes, String strSignAlg, KeyEntry keyEntryCtx) throws TlsException {
       if (keyEntryCtx.getTypeCode() == 1) {
           KeyBundle rsaVerifyObj = (KeyBundle) toRsaKeyInfo(keyEntryCtx, false);
           boolean bRet = SslUtil.verify(rsaVerifyObj, sigBytes, rbBytes, toJavaAlgorithm(strSignAlg));
           return bRet;
       } else if (keyEntryCtx.getTypeCode() == 2) {
           CrtKeyData dsa2 = (CrtKeyData) toDsaKeyInfo(keyEntryCtx);
           CompositeField simpleSeq = new CompositeField();
           // The DSA signature SEQUENCE is read from offset 1, past the leading byte, and its two
           // integers are joined back to back for SslUtil.verify.
           simpleSeq.readValue(sigBytes, 1);
           byte[] arrT11 = new byte[simpleSeq.firstField.contents.length + simpleSeq.secondField.contents.length];
           System.arraycopy(simpleSeq.firstField.contents, 0, arrT11, 0, simpleSeq.firstField.contents.length);
           System.arraycopy(simpleSeq.secondField.contents, 0, arrT11, simpleSeq.firstField.contents.length, simpleSeq.secondField.contents.length);
           byte[] signBigEndian = arrT11;
           final String strSha6 = StringLookup.formatTriple(2067, 4, 96);
           boolean bRet = SslUtil.verify(dsa2, signBigEndian, rbBytes, strSha6);
           return bRet;
       } else if (keyEntryCtx.getTypeCode() == 3) {
           boolean bRet2 = false;
           KeyContainer eccKeyCtx = (KeyContainer) CryptoUtil.convertEcKey(keyEntryCtx);
           int nChop = 256;
           // Both paths copy bytes 1 to the end: through the 256-byte scratch array when fewer
           // than 256 remain, else through copyRange. A 65-byte value leaves 64 bytes.
           byte[] arrChopped = new byte[nChop];
           int nOffset = 1;
           int nBytes = sigBytes.length - nOffset;
           if (nChop > nBytes) {
               System.arraycopy(sigBytes, nOffset, arrChopped, 0, nBytes);
           } else {
               arrChopped = Base64Utils.copyRange(sigBytes, nOffset, nBytes);
           }
           byte[] arrTrimmed = new byte[nBytes];
           System.arraycopy(arrChopped, 0, arrTrimmed, 0, nBytes);
           byte[] signBigEndianEcc = arrTrimmed;
           // EC goes through resolve, which throws TlsException for any identifier outside its
           // five.
           String strSign = CryptoUtil.resolve(strSignAlg);
           bRet2 = SslUtil.verify(eccKeyCtx, signBigEndianEcc, rbBytes, strSign);
           return bRet2;
       } else if (keyEntryCtx.getTypeCode() == 4) {
           boolean bRet2 = false;
           KeyContainer piDhAg = (KeyContainer) toKeyContainer(keyEntryCtx);
           int nChop = 256;
           byte[] arrChopped = new byte[nChop];
           int nOffset = 1;
           int nBytes = sigBytes.length - nOffset;
           if (nChop > nBytes) {
               System.arraycopy(sigBytes, nOffset, arrChopped, 0, nBytes);
           } else {
               arrChopped = Base64Utils.copyRange(sigBytes, nOffset, nBytes);
           }
           byte[] arrTrimmed = new byte[nBytes];
           System.arraycopy(arrChopped, 0, arrTrimmed, 0, nBytes);
           byte[] signBigEndianDh = arrTrimmed;
           String strSignDh = null;
           bRet2 = SslUtil.verify(piDhAg, signBigEndianDh, rbBytes, strSignDh);
           return bRet2;
       }
      return false;
   }

   /**
    * Password-based transform chosen by algorithm identifier; Java tells this overload apart from
    * the five-argument one by its int iterations parameter. Key length in bits: 128 for 34, 37 and
    * 38; 40 for 35, 39 and any other identifier; 192 for 36. SeedExpander then gives keylen / 8
    * key bytes (192 gives 24) and an 8-byte IV.
    */
   public static byte[] cipherData(byte[] data, String algorithm, byte[] salt, int iterations, String password) {
      byte[] result;
      int keylen;
      if (algorithm.equals(StringConstants.stringConstant34)) {
         keylen = 128;
      } else if (algorithm.equals(StringConstants.stringConstant35)) {
         keylen = 40;
      } else if (algorithm.equals(StringConstants.stringConstant36)) {
         keylen = 192;
      } else if (!algorithm.equals(StringConstants.stringConstant37) && !algorithm.equals(StringConstants.stringConstant38)) {
         if (algorithm.equals(StringConstants.stringConstant39)) {
            keylen = 40;
         } else {
            keylen = 40;
         }
      } else {
         keylen = 128;
      }

      SeedExpander reduce = new SeedExpander();
      reduce.salt = salt;
      reduce.algorithm = StringLookup.formatTriple(2256, 4, 0);
      reduce.password = password;

      try {
         byte[] e = reduce.expandOnes(iterations, keylen / 8);
         byte[] iv = reduce.expandTwos(iterations, 8);
         // Dispatch: 34 and 35 use ChallengeUtil.encryptAes with the key only; 36 and 37 a
         // CipherBase decryptor in mode 1, version 2; 38 encryptRc2 with 128 bits; 39 encryptRc2
         // with keylen. Any other identifier returns CipherSettings.EMPTY_BYTES instead of
         // throwing, and the encryptAes and encryptRc2 paths are refused when
         // CipherSettings.providerSet is on.
         if (!algorithm.equals(StringConstants.stringConstant34)) {
            if (!algorithm.equals(StringConstants.stringConstant35)) {
               if (!algorithm.equals(StringConstants.stringConstant36)) {
                  if (!algorithm.equals(StringConstants.stringConstant37)) {
                     if (!algorithm.equals(StringConstants.stringConstant38)) {
                        if (algorithm.equals(StringConstants.stringConstant39)) {
                           if (CipherSettings.providerSet) {
                              throw new ValidationException(271, StringLookup.formatTriple(2345, 76, 81));
                           }

                           result = ChallengeUtil.encryptRc2(data, e, iv, keylen);
                        } else {
                           result = CipherSettings.EMPTY_BYTES;
                        }
                     } else {
                        if ((CipherSettings.providerSet)) {
                            throw new ValidationException(271, StringLookup.formatTriple(2345, 76, 81));
                        } else {
                            result = ChallengeUtil.encryptRc2(data, e, iv, 128);
                        }
                     }
                  } else {
                     CipherBase cipher = SslUtil.parseSpec(StringLookup.formatTriple(2336, 9, 9));
                     cipher.mode = 1;
                     cipher.version = 2;
                     result = cipher.createDecryptor(e, iv).finish(data, 0, data.length);
                  }
               } else {
                  CipherBase cipher = SslUtil.parseSpec(StringLookup.formatTriple(2336, 9, 9));
                  cipher.mode = 1;
                  cipher.version = 2;
                  result = cipher.createDecryptor(e, iv).finish(data, 0, data.length);
               }
            } else {
               if (CipherSettings.providerSet) {
                  throw new ValidationException(271, StringLookup.formatTriple(2260, 76, 127));
               }

               result = ChallengeUtil.encryptAes(data, e);
            }
         } else {
            if (CipherSettings.providerSet) {
               throw new ValidationException(271, StringLookup.formatTriple(2260, 76, 127));
            }

            result = ChallengeUtil.encryptAes(data, e);
         }

         return result;
      } catch (ValidationException ex) {
         throw new ValidationException(271, ex.getMessage());
      } catch (Exception ex) {
         throw new ValidationException(271, StringLookup.formatTriple(2421, 69, 41));
      }
   }

   /**
    * Appends one bag to target: the value is wrapped under identifier 33, that wrapper under
    * identifier 42, and decNode's attributes are attached when decNode is given.
    */
   public static void addElement(SequenceBuilder
                   target, StubWrapper decNode, ValueHolder str) {
      ChainedCodec3 adv = new ChainedCodec3();
      adv.header.oid = StringConstants.stringConstant33;
      adv.body.nextCodec = str;
      DecryptingNode node = new DecryptingNode();
      node.reader.oid = StringConstants.stringConstant42;
      node.filter.nextCodec = adv;
      if ((decNode != null)) {
         node.codec.filters.add(decNode);
      }

      target.elements.add(node);
   }

   /**
    * Tokenizer for name strings. After leading whitespace it returns "=" or "," as a one-character
    * token, a quoted run through its closing quote with the quotes kept, or plain text up to the
    * next unescaped comma or equals sign, which stays in sb. "CN=a,O=b" yields CN, =, a, ",", O,
    * =, b, then null once sb is empty.
    */
   public static String nextToken(TextField sb) {
       TextField sb2 = new TextField();
       sb.trimLeading();

       if (sb.length() == 0) {
           return null;
       } else if ((sb.charAt(0) == '=') ||  (sb.charAt(0) == ',')) {
           sb2.appendRange(sb.toString(), 1);
           sb.skip(1);
           return sb2.toString();
       } else if (sb.charAt(0) == '\"') {
           // An unterminated quote consumes nothing and falls through to return null.
           for (int i1 = 1; i1 < sb.length(); i1++) {
               // A backslash skips the character after it, so an escaped quote, comma or equals
               // sign does not end the token.
               if (sb.charAt(i1) == '\\') {
                   i1++;
               } else {
                   if (sb.charAt(i1) == '\"') {
                       sb2.appendRange(sb.toString(), i1 + 1);
                       sb.skip(i1 + 1);
                       return sb2.toString();
                   }
               }
           }
       } else {
           for (int i2 = 0; i2 < sb.length(); i2++) {
               if (sb.charAt(i2) == '\\') {
                   i2++;
               } else {
                   if ((sb.charAt(i2) == ',') || (sb.charAt(i2) == '=')) {
                       sb2.appendRange(sb.toString(), i2);
                       sb.skip(i2);
                       return sb2.toString();
                   }
               }
           }

           sb2.append(sb);
           sb.consumeAll();
           return sb2.toString();
       }
       return null;
   }

   /**
    * Turns a name string into a canonical form for comparison: names upper-cased, dotted
    * identifiers replaced by short labels, a few labels renamed, "#" hex values turned into text,
    * and pairs sorted by name and then value and joined with "," without spaces. "O=x, CN=y"
    * becomes "CN=y,O=x". Text that does not parse as name = value pairs comes back unchanged.
    */
   public static String normalizeParams(String dn) {
      try {
         Vector keys = new Vector();
         Vector values = new Vector();
         TextField buffer = new TextField();
         buffer.set(dn);

         while (buffer.length() > 0) {
            String name = nextToken(buffer);
            String tmpStr2 = nextToken(buffer);
            // A missing '=' means the text is not a name list, so it is returned as is.
            if (tmpStr2 == null ||  !tmpStr2.equals("=")) {
               return dn;
            }

            String strOrigValue = nextToken(buffer);
            tmpStr2 = name.toUpperCase();
            if (tmpStr2.startsWith(StringLookup.formatTriple(2540, 4, 59)) && CryptoUtil.isDottedNumeric(name.substring(4))) {
               name = name.substring(4);
            }

            if (CryptoUtil.isDottedNumeric(name)) {
               // Only dotted names registered in ALIASES are replaced by their short label.
               if (CryptoUtil.ALIASES.containsKey(name)) {
                  name = CryptoUtil.lookup(name);
               }
            }

            keys.add(name.toUpperCase());
            values.add(strOrigValue);
            strOrigValue = nextToken(buffer);
            // End of text after a value ends the loop; otherwise the next token must be a comma. A
            // null token with text left over makes equals throw, and the catch below returns the
            // input.
            if (strOrigValue == null && buffer.length() == 0) {
               break;
            }

            if (strOrigValue.equals(",") == false) {
               return dn;
            }
         }

         for (int i = 0; i < keys.size(); ++i) {
            // Renames keep spellings consistent: S becomes ST, two other spellings become E, and
            // one becomes T.
            if (((String)keys.get(i)).equals("S")) {
               keys.setElementAt("ST", i);
            }

            if (((String)keys.get(i)).equals(StringLookup.formatTriple(2544, 5, 16))) {
               keys.setElementAt("E", i);
            }

            if (((String)keys.get(i)).equals(StringLookup.formatTriple(2549, 12, 94))) {
               keys.setElementAt("E", i);
            }

            if (((String)keys.get(i)).equals(StringLookup.formatTriple(2561, 5, 112))) {
               keys.setElementAt("T", i);
            }

            // A value starting with '#' is hex for a BER element; it is decoded and replaced by
            // its text through valueToString.
            if (((String)values.get(i)).startsWith("#")) {
               String str4 = Base64Utils.substringFrom((String)values.get(i), 1);
               BerReader node3 = new BerReader();
               node3.checkTag = false;
               node3.readAll(Base64Utils.decodeString(str4));
               values.setElementAt(CryptoUtil.valueToString(node3), i);
            }
         }

         int i;
         int j;
         String newUpper0;
         String newUpper;
         // Bubble sort: each pass moves the smallest remaining pair to position i, ordered by name
         // and, for equal names, by value. Both compareTo calls are case-sensitive.
         for (i = 0; i < keys.size(); ++i) {
            for (j = keys.size() - 1; j > i; --j) {
               newUpper0 = (String)keys.get(j - 1);
               newUpper = (String)keys.get(j);
               String member0 = (String)values.get(j - 1);
               String member1 = (String)values.get(j);
               if (newUpper0.compareTo(newUpper) > 0 || newUpper0.compareTo(newUpper) == 0 && member0.compareTo(member1) > 0) {
                  keys.setElementAt(newUpper, j - 1);
                  values.setElementAt(member1, j - 1);
                  keys.setElementAt(newUpper0, j);
                  values.setElementAt(member0, j);
               }
            }
         }

         String joined = "";
         for (i = 0; i < keys.size(); ++i) {
            if (joined.length() > 0) {
               joined = joined + ",";
            }

            joined = joined + keys.get(i) + "=" + values.get(i);
         }
         dn = joined;
         return dn;
      } catch (Exception e) {
         // input that cannot be parsed is returned unchanged
      }

      return dn;
   }

   /**
    * True when seg occurs literally in subj, otherwise when the normalised seg occurs in the
    * normalised subj. "CN=y" is found in "O=x, CN=y" literally, while "CN=y,O=x" is found only
    * after both are normalised.
    */
   public static boolean containsParam(String seg, String subj) {
      return subj.indexOf(seg) >= 0 ? true : normalizeParams(subj).indexOf(normalizeParams(seg)) >= 0;
   }

 public static final String LONG_LABEL = StringLookup.formatTriple(137, 17, 23);
 public static final String SHORT_LABEL = StringLookup.formatTriple(171, 5, 22);

 /**
  * Encodes an RSA key as a marker-delimited block. It is the private form when privateExponent or
  * both primes are present: version 0, an algorithm identifier with a NULL parameter, and the
  * inner SEQUENCE (version 0 followed by the present components) as an OCTET STRING. Otherwise it
  * is the public form, with the inner SEQUENCE as a BIT STRING.
  */
 public static String encodeKeyBlob(KeyBundle key) {
  BerNode outer = new BerNode();
  outer.asSequence();
  boolean saltMode = false;
  if (key.privateExponent != null && key.privateExponent.length > 0) {
   saltMode = true;
  } else if (key.primeP != null && key.primeP.length > 0 && key.primeQ != null && key.primeQ.length > 0) {
   saltMode = true;
  }

  BerNode wrapper = new BerNode();
  wrapper.asSequence();
  if (key.privateExponent != null && key.privateExponent.length > 0) {
   wrapper.writeInt(0);
  } else if (key.primeP != null && key.primeP.length > 0 && key.primeQ != null && key.primeQ.length > 0) {
   wrapper.writeInt(0);
  }

  // Fixed order: modulus, public exponent, private exponent, p, q, the two CRT exponents,
  // coefficient. A null or empty component is skipped, and the later ones move forward one
  // position.
  if (key.modulus != null && key.modulus.length > 0) wrapper.writeBigInteger(key.modulus);
  if (key.publicExponent != null && key.publicExponent.length > 0) wrapper.writeBigInteger(key.publicExponent);
  if (key.privateExponent != null && key.privateExponent.length > 0) wrapper.writeBigInteger(key.privateExponent);
  if (key.primeP != null && key.primeP.length > 0) wrapper.writeBigInteger(key.primeP);
  if (key.primeQ != null && key.primeQ.length > 0) wrapper.writeBigInteger(key.primeQ);
  if (key.primeExponentP != null && key.primeExponentP.length > 0) wrapper.writeBigInteger(key.primeExponentP);
  if (key.primeExponentQ != null && key.primeExponentQ.length > 0) wrapper.writeBigInteger(key.primeExponentQ);
  if (key.coefficient != null && key.coefficient.length > 0) wrapper.writeBigInteger(key.coefficient);

  byte[] wrapperData = wrapper.toByteArray();
  if (saltMode) {
   outer.writeInt(0);
  }

  BerNode info = new BerNode();
  info.asSequence();
  info.writeOid(StringConstants.stringConstant03);
  // algorithm parameters: ASN.1 NULL
  try {
   BerNode.writeHeader(info.out, 5, 0);
  } catch (IOException e) {
   throw new ValidationException(e);
  }
  outer.writeNode(info);
  if (saltMode) {
   outer.writeTagged(wrapperData, 4);
  } else {
   outer.writeBitString(wrapperData, 3);
  }

  byte[] raw = outer.toByteArray();
  String result;
  if (saltMode) {
   result = Base64Utils.newStringDefault(Base64Utils.encodePemBlock(raw, StringLookup.formatTriple(6540, 11, 73)));
  } else {
   result = Base64Utils.newStringDefault(Base64Utils.encodePemBlock(raw, StringLookup.formatTriple(6551, 10, 77)));
  }
  return result;
 }

 /**
  * DSA counterpart of encodeKeyBlob. It is the private form when x is present: version 0, p, q and
  * g in the algorithm parameters, and x as an INTEGER inside an OCTET STRING. Otherwise it is the
  * public form, with y as an INTEGER inside a BIT STRING.
  */
 public static String encodePublicKeyBlob(CrtKeyData pubKey) {
  BerNode outer = new BerNode();
  outer.asSequence();
  boolean saltMode = false;
  if (pubKey.x != null && pubKey.x.length > 0) {
   saltMode = true;
  }

  if (saltMode) {
   outer.writeInt(0);
  }

  BerNode params = new BerNode();
  params.asSequence();
  params.writeOid(StringConstants.stringConstant01);
  BerNode keyParts = new BerNode();
  keyParts.asSequence();
  keyParts.writeBigInteger(pubKey.p);
  keyParts.writeBigInteger(pubKey.q);
  keyParts.writeBigInteger(pubKey.g);
  params.writeNode(keyParts);
  outer.writeNode(params);

  if (saltMode) {
   BerNode saltNode = new BerNode();
   saltNode.writeBigInteger(pubKey.x);
   outer.writeTagged(saltNode.toByteArray(), 4);
  } else {
   BerNode saltNode = new BerNode();
   saltNode.writeBigInteger(pubKey.y);
   outer.writeBitString(saltNode.toByteArray(), 3);
  }

  byte[] raw = outer.toByteArray();
  String result;
  if (saltMode) {
   result = Base64Utils.newStringDefault(Base64Utils.encodePemBlock(raw, StringLookup.formatTriple(6561, 11, 123)));
  } else {
   result = Base64Utils.newStringDefault(Base64Utils.encodePemBlock(raw, StringLookup.formatTriple(6572, 10, 103)));
  }
  return result;
 }

 /**
  * Encodes an EC key; only type codes 0, 1, 2, 10, 9, 8 and 7 are supported, and any other gives
  * "". The private form holds version 0, the algorithm SEQUENCE with the EC and curve identifiers,
  * and an OCTET STRING wrapping version 1, the scalar and an optional [1] public point. The public
  * form holds only the point, as a BIT STRING.
  */
 public static String encodeEcKey(KeyContainer ecKey, boolean omitPrivate) {
  if (ecKey.typeCode != 0
    && ecKey.typeCode != 1
    && ecKey.typeCode != 2
    && ecKey.typeCode != 10
    && ecKey.typeCode != 9
    && ecKey.typeCode != 8
    && ecKey.typeCode != 7) {
   return "";
  }
  boolean includeParams = !omitPrivate && ecKey.thirdPart != null && ecKey.thirdPart.length > 0;
  BerNode outer = new BerNode();
  outer.beginSequence();

  if (includeParams) {
   outer.writeInt(0);
  }
  outer.beginSequence();
  outer.writeOid(StringConstants.stringConstant15);

  // coordinate length in bytes for the chosen curve
  int fieldBits = 32;
  if (ecKey.typeCode == 0) {
   outer.writeOid(KeyContainer.typeNameCode0);
   fieldBits = 32;
  } else if (ecKey.typeCode == 1) {
   outer.writeOid(KeyContainer.typeNameCode1);
   fieldBits = 48;
  } else if (ecKey.typeCode == 2) {
   outer.writeOid(KeyContainer.typeNameCode2);
   fieldBits = 66;
  } else if (ecKey.typeCode == 10) {
   outer.writeOid(KeyContainer.typeNameCode10);
   fieldBits = 32;
  } else if (ecKey.typeCode == 9) {
   outer.writeOid(KeyContainer.typeNameCode9);
   fieldBits = 28;
  } else if (ecKey.typeCode == 8) {
   outer.writeOid(KeyContainer.typeNameCode8);
   fieldBits = 24;
  } else if (ecKey.typeCode == 7) {
   outer.writeOid(KeyContainer.typeNameCode7);
   fieldBits = 20;
  }
  outer.endSequence();

  if (includeParams) {
   outer.beginConstructed(4);
   outer.beginSequence();
   outer.writeInt(1);
   outer.writeTagged(ecKey.thirdPart, 4);
   // The public point is added to the private form only when both coordinates are present.
   if (ecKey.keyPartA != null
     && ecKey.keyPartA.length > 0
     && ecKey.keyPartB != null
     && ecKey.keyPartB.length > 0) {
    ByteArrayBuilder pubPoint = new ByteArrayBuilder();
    // Uncompressed point: 0x04 followed by x and y, each padded to the coordinate length, so 1 +
    // 32 + 32 = 65 bytes for code 0 and 1 + 66 + 66 = 133 for code 2.
    pubPoint.appendByte((byte) 4);
    pubPoint.append(KeyContainer.padKey(ecKey.keyPartA, fieldBits));
    pubPoint.append(KeyContainer.padKey(ecKey.keyPartB, fieldBits));
    outer.beginConstructed(161);
    outer.writeBitString(pubPoint.toByteArray(), 3);
    outer.closeConstructed();
   }
   outer.endSequence();
   outer.closeConstructed();
  } else {
   ByteArrayBuilder pubPoint = new ByteArrayBuilder();
   pubPoint.appendByte((byte) 4);
   pubPoint.append(KeyContainer.padKey(ecKey.keyPartA, fieldBits));
   pubPoint.append(KeyContainer.padKey(ecKey.keyPartB, fieldBits));
   outer.writeBitString(pubPoint.toByteArray(), 3);
  }
  outer.endSequence();

  byte[] raw = outer.toByteArray();
  String result;
  if (includeParams) {
   result = Base64Utils.newStringDefault(Base64Utils.encodePemBlock(raw, StringLookup.formatTriple(6582, 11, 84)));
  } else {
   result = Base64Utils.newStringDefault(Base64Utils.encodePemBlock(raw, StringLookup.formatTriple(6593, 10, 31)));
  }
  return result;
 }

 /**
  * Reads an encoded list of names and joins them with ",", each with a prefix chosen by its type:
  * type 0 has none, and types 1, 2, 4, 6, 7 and 8 each have their own. Entries with a null address
  * are skipped, and any other type throws.
  */
 public static String formatUsageNames(byte[] extData) {
  SequenceEncoder fields = new SequenceEncoder();
  fields.readAll(extData);
  String result = "";
  for (int i = 0; i < fields.filterCount(); i++) {
   NetworkAddressField field = (NetworkAddressField) fields.getFilter(i);
   if (field.address != null) {
    if (result.length() > 0) result = TextUtil.concat(result, ",");
    switch (field.type) {
     case 0 :
      result = TextUtil.newBuilder(result).append(field.address).toString();
      break;
     case 1 :
      result = TextUtil.newBuilder(result)
       .append(StringLookup.formatTriple(6728, 6, 30))
       .toString();
      result = TextUtil.newBuilder(result).append(field.address).toString();
      break;
     case 2 :
      result = TextUtil.newBuilder(result)
       .append(StringLookup.formatTriple(6734, 4, 15))
       .toString();
      result = TextUtil.newBuilder(result).append(field.address).toString();
      break;
     case 4 :
      result = TextUtil.newBuilder(result)
       .append(StringLookup.formatTriple(6738, 8, 78))
       .toString();
      result = TextUtil.newBuilder(result).append(field.address).toString();
      break;
     case 6 :
      result = TextUtil.newBuilder(result)
       .append(StringLookup.formatTriple(6746, 4, 123))
       .toString();
      result = TextUtil.newBuilder(result).append(field.address).toString();
      break;
     case 7 :
      result = TextUtil.newBuilder(result)
       .append(StringLookup.formatTriple(6750, 3, 86))
       .toString();
      result = TextUtil.newBuilder(result).append(field.address).toString();
      break;
     case 8 :
      result = TextUtil.newBuilder(result)
       .append(StringLookup.formatTriple(6753, 4, 104))
       .toString();
      result = TextUtil.newBuilder(result).append(field.address).toString();
      break;
     default :
      throw new ValidationException(StringLookup.formatTriple(6757, 37, 63));
    }
   }
  }
  return result;
 }

 public static String encodeToString(EncryptedContentDecoder ecd) {
  return Base64Utils.newStringDefault(
    Base64Utils.encodePemBlock(ecd.getEncoded(), StringLookup.formatTriple(6921, 10, 91)));
 }

 /**
  * Wraps the structure in a marker block and hands it to loadKeyEntry, which chooses the layout
  * from the markers it finds in the text.
  */
 public static void loadFromEncoded(KeyManager2 km, EncryptedContentDecoder ecd) {
  String text =
   Base64Utils.newStringDefault(
     Base64Utils.encodePemBlock(
       ecd.getEncoded(),
       StringLookup.formatTriple(8252, 10, 66)));
  loadKeyEntry(km, text);
 }

 /**
  * Converts encoded extensions into KeyData2 entries of identifier, value and critical flag.
  * critical is true only when the flag field is present and its first byte is non-zero, the
  * inverse of what buildTicket writes.
  */
 public static Vector toAttributeList(Asn1SequenceBuilder seq) {
  Vector result = new Vector();
  for (int i = 0; i < seq.filterCount(); i++) {
   TaggedSequenceCodec attr = (TaggedSequenceCodec) seq.getFilter(i);
   KeyData2 info =
    new KeyData2(
     attr.header.oid,
     attr.trailer.value,
     attr.flagged.definite && attr.flagged.contents[0] != 0);
   result.add(info);
  }
  return result;
 }

 /**
  * Builds platform key objects from the manager's bytes for the current state and returns them in
  * a KeyData subclass with publicKey and privateKey set where possible. Every byte array is read
  * as unsigned. A state other than 1 to 4 returns null.
  */
 public static KeyData createKey(KeyManager2 km, String provider) {
  KeyData result = null;
  if (km.state == 1) {
   RsaPrivateKey key = new RsaPrivateKey();
   result = key;
   if (km.rsaKey.modulus != null && km.rsaKey.modulus.length > 0)
    key.modulus = new BigInteger(1, km.rsaKey.modulus);
   if (km.rsaKey.publicExponent != null && km.rsaKey.publicExponent.length > 0)
    key.publicExponent = new BigInteger(1, km.rsaKey.publicExponent);
   if (km.rsaKey.privateExponent != null && km.rsaKey.privateExponent.length > 0)
    key.privateExponent = new BigInteger(1, km.rsaKey.privateExponent);
   if (km.rsaKey.primeP != null && km.rsaKey.primeP.length > 0)
    key.prime1 = new BigInteger(1, km.rsaKey.primeP);
   if (km.rsaKey.primeQ != null && km.rsaKey.primeQ.length > 0)
    key.prime2 = new BigInteger(1, km.rsaKey.primeQ);
   if (km.rsaKey.primeExponentP != null && km.rsaKey.primeExponentP.length > 0)
    key.exponent1 = new BigInteger(1, km.rsaKey.primeExponentP);
   if (km.rsaKey.primeExponentQ != null && km.rsaKey.primeExponentQ.length > 0)
    key.exponent2 = new BigInteger(1, km.rsaKey.primeExponentQ);
   if (km.rsaKey.coefficient != null && km.rsaKey.coefficient.length > 0)
    key.coefficient = new BigInteger(1, km.rsaKey.coefficient);
   // RSA needs the modulus and at least one of the two exponents.
   if (key.modulus == null) {
    throw new ValidationException(
     280,
     StringLookup.formatTriple(
      19498,
      34,
      55));
   } else if (key.publicExponent == null && key.privateExponent == null)
    throw new ValidationException(
     280,
     StringLookup.formatTriple(
      19532,
      51,
      115));
   else {
    try {
     KeyFactory factory = KeyData.keyFactory(
       StringLookup.formatTriple(19583, 3, 26), provider);
     if (key.publicExponent != null)
      result.publicKey = factory.generatePublic(
        new RSAPublicKeySpec(key.modulus, key.publicExponent));
     if (key.privateExponent != null) {
      // With e, p and q known, missing CRT values are derived: dP = d mod (p-1), dQ = d mod (q-1),
      // qInv = q^-1 mod p. Example with p = 11, q = 5, e = 3, d = 27: dP = 27 mod 10 = 7, dQ = 27
      // mod 4 = 3, qInv = 9, since 5 * 9 = 45 = 1 mod 11.
      if (key.publicExponent != null
        && key.prime1 != null
        && key.prime2 != null) {
       // derive missing CRT values from the primes
       if (key.exponent1 == null)
        key.exponent1 = key.privateExponent.mod(
          key.prime1.subtract(
            BigInteger.ONE));
       if (key.exponent2 == null)
        key.exponent2 = key.privateExponent.mod(
          key.prime2.subtract(
            BigInteger.ONE));
       if (key.coefficient == null)
        key.coefficient = key.prime2.modInverse(key.prime1);
       result.privateKey = factory.generatePrivate(
         new RSAPrivateCrtKeySpec(
           key.modulus,
           key.publicExponent,
           key.privateExponent,
           key.prime1,
           key.prime2,
           key.exponent1,
           key.exponent2,
           key.coefficient));
      } else {
       // Without e or both primes, only a plain modulus and private-exponent key can be built.
       result.privateKey = factory.generatePrivate(
         new RSAPrivateKeySpec(key.modulus, key.privateExponent));
      }
     }
    } catch (Exception ex) {
     throw new ValidationException(
      280,
      StringLookup.formatTriple(
       19586,
       32,
       42));
    }
   }
  } else if (km.state == 3) {
   ECCurveParams key = new ECCurveParams();
   result = key;
   if (km.keyA.keyPartA != null
     && km.keyA.keyPartB != null
     && km.keyA.keyPartA.length > 0
     && km.keyA.keyPartB.length > 0) {
    key.modulus = new BigInteger(1, km.keyA.keyPartA);
    key.coefficient = new BigInteger(1, km.keyA.keyPartB);
    // curveId is copied only together with both coordinates.
    key.curveId = km.keyA.typeCode;
   }
   if (km.keyA.thirdPart != null && km.keyA.thirdPart.length > 0)
    key.order = new BigInteger(1, km.keyA.thirdPart);
   // A curve id of -1 is rejected; otherwise the key needs both coordinates or the private scalar.
   if (key.curveId == -1) {
    throw new ValidationException(
     280,
     StringLookup.formatTriple(
      19867,
      38,
      51));
   } else if ((key.modulus == null || key.coefficient == null) && key.order == null) {
    throw new ValidationException(
     280,
     StringLookup.formatTriple(
      19905,
      50,
      65));
   } else {
    try {
     String curveName = KeyContainer.nameForTypeCode(key.curveId);
     ECParameterSpec spec = ECCurveParams.getCurveSpecUnchecked(
       key.curveId);
     if (key.modulus != null && key.coefficient != null) {
      result.publicKey = new EcPublicKeyImpl(key.modulus, key.coefficient, spec, curveName);
     }
     if (key.order != null) {
      // key.modulus and key.coefficient may still be null here when only the private value was supplied.
      result.privateKey = new EcPrivateKeyImpl(key.order, key.modulus, key.coefficient, spec, curveName);
     }
    } catch (Exception ex) {
     throw new ValidationException(
      280,
      StringLookup.formatTriple(
       19955,
       31,
       87));
    }
   }
  } else if (km.state == 4) {
   String attributeValue = (String) km.attributes.get(
     StringLookup.formatTriple(8262, 7, 96));
   // State 4 passes the raw bytes and the named attribute, or "" when it is absent, to
   // KeyMaterial2.
   result = new KeyMaterial2(
     km.keyB.typeCode,
     km.keyB.localKey,
     km.keyB.peerKey,
     attributeValue == null ? "" : attributeValue,
     provider);
  } else if (km.state == 2) {
   // Field mapping for this state: modulus holds p, exponent q, publicKey g, privateKey y and
   // prime x.
   BigIntegerParams key = new BigIntegerParams();
   result = key;
   if (km.crtKey.p != null && km.crtKey.p.length > 0)
    key.modulus = new BigInteger(1, km.crtKey.p);
   if (km.crtKey.q != null && km.crtKey.q.length > 0)
    key.exponent = new BigInteger(1, km.crtKey.q);
   if (km.crtKey.g != null && km.crtKey.g.length > 0)
    key.publicKey = new BigInteger(1, km.crtKey.g);
   if (km.crtKey.y != null && km.crtKey.y.length > 0)
    key.privateKey = new BigInteger(1, km.crtKey.y);
   if (km.crtKey.x != null && km.crtKey.x.length > 0)
    key.prime = new BigInteger(1, km.crtKey.x);
   if (key.modulus == null
     || key.exponent == null
     || key.publicKey == null) {
    throw new ValidationException(
     280,
     StringLookup.formatTriple(
      19618,
      47,
      126));
   } else if (key.privateKey == null && key.prime == null) {
    throw new ValidationException(
     280,
     StringLookup.formatTriple(
      19665,
      51,
      66));
   } else {
    // public value y = g^x mod p when only the private value is known
    if (key.privateKey == null)
     key.privateKey = key.publicKey.modPow(key.prime, key.modulus);
    // Example for the step above: p = 23, g = 5, x = 6 gives y = 15625 mod 23 = 8.
    try {
     KeyFactory factory = KeyData.keyFactory(
       StringLookup.formatTriple(19716, 3, 103), provider);
     // privateKey, holding y, is always set by this point, so the public key is always built.
     if (key.privateKey != null)
      result.publicKey = factory.generatePublic(
        new DSAPublicKeySpec(
          key.privateKey,
          key.modulus,
          key.exponent,
          key.publicKey));
     if (key.prime != null)
      result.privateKey = factory.generatePrivate(
        new DSAPrivateKeySpec(
          key.prime,
          key.modulus,
          key.exponent,
          key.publicKey));
    } catch (Exception ex) {
     throw new ValidationException(
      280,
      StringLookup.formatTriple(
       19719,
       32,
       51));
    }
   }
  }
  return result;
 }

 /**
  * A manager with key material exports the unprotected private form through exportKeyProtected
  * with an empty password; any other manager exports only the public form.
  */
 public static String toText(KeyManager2 km) {
  return km.hasKeyMaterial()
    ? exportKeyProtected(km, "")
    : exportKey(km);
 }

	public static final String LABEL_TEXT = IntFormatter3.formatTriple(123, 14, 42);

	public static final String SUFFIX_TEXT = IntFormatter3.formatTriple(137, 17, 23);

	public static final String KEY_TYPE_TEXT = IntFormatter3.formatTriple(176, 20, 42);

	/**
	 * The message parseKeyValueBlock uses for every failure while reading key components.
	 */
	public static final String KEY_DATA_ERROR = IntFormatter3.formatTriple(389, 58, 56);

	public static final String EC_KEY_TYPE_FIRST = IntFormatter3.formatTriple(447, 19, 75);

	public static final String EC_KEY_TYPE_SECOND = IntFormatter3.formatTriple(466, 19, 69);

	public static final String EC_KEY_TYPE_THIRD = IntFormatter3.formatTriple(485, 19, 80);

	public static final String RSA_KEY_TYPE = IntFormatter3.formatTriple(504, 7, 12);

	public static final String CRT_KEY_TYPE = IntFormatter3.formatTriple(511, 7, 86);

	public static final String KEY_B_TYPE = IntFormatter3.formatTriple(518, 11, 72);

	public static final String KEY_B_ALT_TYPE = IntFormatter3.formatTriple(529, 9, 17);

	/**
	 * Copies a KeyData built by createKey back into km after reset(). BigInteger.toByteArray is
	 * used, so values may gain a leading zero byte; EC values are padded to the curve's key length
	 * instead.
	 */
	public static void applyMessage(KeyManager2 km, KeyData keyData) {
		km.reset();
		if (keyData.keyType == 1) {
			RsaPrivateKey k = (RsaPrivateKey) keyData;
			km.state = 1;
			if (k.publicExponent != null) {
				km.rsaKey.publicExponent = k.publicExponent.toByteArray();
			}
			if (k.modulus != null) {
				km.rsaKey.modulus = k.modulus.toByteArray();
			}
			if (k.prime1 != null) {
				km.rsaKey.primeP = k.prime1.toByteArray();
			}
			if (k.prime2 != null) {
				km.rsaKey.primeQ = k.prime2.toByteArray();
			}
			if (k.exponent1 != null) {
				km.rsaKey.primeExponentP = k.exponent1.toByteArray();
			}
			if (k.exponent2 != null) {
				km.rsaKey.primeExponentQ = k.exponent2.toByteArray();
			}
			if (k.coefficient != null) {
				km.rsaKey.coefficient = k.coefficient.toByteArray();
			}
			if (k.privateExponent != null) {
				km.rsaKey.privateExponent = k.privateExponent.toByteArray();
			}
		} else if (keyData.keyType == 2) {
			BigIntegerParams k = (BigIntegerParams) keyData;
			km.state = 2;
			if (k.modulus != null) {
				km.crtKey.p = k.modulus.toByteArray();
			}
			if (k.exponent != null) {
				km.crtKey.q = k.exponent.toByteArray();
			}
			if (k.publicKey != null) {
				km.crtKey.g = k.publicKey.toByteArray();
			}
			if (k.privateKey != null) {
				km.crtKey.y = k.privateKey.toByteArray();
			}
			if (k.prime != null) {
				km.crtKey.x = k.prime.toByteArray();
			}
		} else if (keyData.keyType == 3) {
			ECCurveParams k = (ECCurveParams) keyData;
			// The state comes from the key object's keyType, which is 3 in this branch.
			km.state = k.keyType;
			km.keyA.typeCode = k.curveId;
			if (k.modulus != null) {
				km.keyA.keyPartA = KeyContainer.padKey(k.modulus.toByteArray(), km.keyA.getKeyLength());
			}
			if (k.coefficient != null) {
				km.keyA.keyPartB = KeyContainer.padKey(k.coefficient.toByteArray(), km.keyA.getKeyLength());
			}
			if (k.order != null) {
				km.keyA.thirdPart = KeyContainer.padKey(k.order.toByteArray(), km.keyA.getKeyLength());
			}
		} else if (keyData.keyType == 4) {
			KeyMaterial2 k = (KeyMaterial2) keyData;
			km.state = k.keyType;
			km.keyB.typeCode = k.keySize;
			if (k.publicKey != null) {
				km.keyB.localKey = k.publicKeyBytes;
			}
			if (k.privateKey != null) {
				km.keyB.peerKey = k.privateKeyBytes;
			}
		}
	}

	/**
	 * Parses a text key file made of "name: value" header lines and multi-line data sections; two
	 * headers give the line counts of the public and the private section. After the headers are
	 * checked against one of two layouts, the private section is decrypted with decryptBytes,
	 * optionally with a key derived from the password. Both sections are then read as
	 * length-prefixed fields into km according to the key type.
	 */
	public static void parseKeyValueBlock(KeyManager2 km, String text, String password) {
		Hashtable properties = new Hashtable<String, String>();
		Map chunks = new Hashtable();
		int ends = text.length();
		String[] line = { "" };
		int lineStart = 0;
		while (lineStart < ends) {
			// readLine returns the index after the line and its CR, LF or CR LF ending.
			lineStart = readLine(text, lineStart, line);
			line[0] = line[0].trim();
			if (line[0].contains(":")) {
				int sep = line[0].indexOf(":");
				String key = line[0].substring(0, sep).trim();
				String value = line[0].substring(sep + 1).trim();
				properties.put(key, value);
				// the value gives how many following lines belong to this section
				if (key.equals(IntFormatter3.formatTriple(14256, 12, 8))) {
					// A value of 2 followed by the lines "AB" and "CD" stores "ABCD"; the counted
					// lines are taken even if they contain colons. A non-numeric count throws
					// NumberFormatException.
					int lines = Integer.parseInt(value);
					String chunk = "";
					for (int i = 0; i < lines; i++) {
						lineStart = readLine(text, lineStart, line);
						line[0] = line[0].trim();
						chunk = TextUtil.newBuilder(chunk).append(line[0]).toString();
					}
					chunks.put(IntFormatter3.formatTriple(14268, 6, 108), chunk);
				}
				if (key.equals(IntFormatter3.formatTriple(14274, 13, 118))) {
					int lines = Integer.parseInt(value);
					String chunk = "";
					for (int i = 0; i < lines; i++) {
						lineStart = readLine(text, lineStart, line);
						line[0] = line[0].trim();
						chunk = TextUtil.newBuilder(chunk).append(line[0]).toString();
					}
					chunks.put(IntFormatter3.formatTriple(14287, 7, 73), chunk);
				}
			}
		}
		// checks the header fields and values required by either supported layout
		boolean valid = false;
		String keyType;
		// First layout: a description header must be one of a fixed list, and the format header
		// decides whether five further headers are required.
		if (properties.containsKey(IntFormatter3.formatTriple(14294, 21, 99))) {
			if (properties.containsKey(IntFormatter3.formatTriple(14315, 10, 94)) && properties.containsKey(IntFormatter3.formatTriple(14325, 7, 108))
					&& properties.containsKey(IntFormatter3.formatTriple(14332, 12, 40)) && properties.containsKey(IntFormatter3.formatTriple(14344, 13, 26))
					&& properties.containsKey(IntFormatter3.formatTriple(14357, 11, 109))) {
				String desc = (String) properties.get(IntFormatter3.formatTriple(14368, 21, 58));
				if (desc.equals(IntFormatter3.formatTriple(14389, 7, 41)) || desc.equals(IntFormatter3.formatTriple(14396, 7, 15))
						|| desc.equals(IntFormatter3.formatTriple(14403, 7, 51)) || desc.equals(IntFormatter3.formatTriple(14410, 11, 30))
						|| desc.equals(IntFormatter3.formatTriple(14421, 9, 65)) || desc.equals(IntFormatter3.formatTriple(14430, 19, 101))
						|| desc.equals(IntFormatter3.formatTriple(14449, 19, 51)) || desc.equals(IntFormatter3.formatTriple(14468, 19, 52))) {
					String format = (String) properties.get(IntFormatter3.formatTriple(14487, 10, 78));
					if (format.equals(IntFormatter3.formatTriple(14497, 10, 14))) {
						valid = properties.containsKey(IntFormatter3.formatTriple(14507, 14, 47))
								&& properties.containsKey(IntFormatter3.formatTriple(14521, 13, 67))
								&& properties.containsKey(IntFormatter3.formatTriple(14534, 13, 61))
								&& properties.containsKey(IntFormatter3.formatTriple(14547, 18, 97))
								&& properties.containsKey(IntFormatter3.formatTriple(14565, 11, 63));
					} else valid = format.equals(IntFormatter3.formatTriple(14576, 4, 17));
				}
			}
		} else if ((properties.containsKey(IntFormatter3.formatTriple(14580, 21, 117)) || properties.containsKey(IntFormatter3.formatTriple(14601, 21, 29)))
				&& properties.containsKey(IntFormatter3.formatTriple(14622, 10, 96)) && properties.containsKey(IntFormatter3.formatTriple(14632, 7, 62))
				&& properties.containsKey(IntFormatter3.formatTriple(14639, 12, 17)) && properties.containsKey(IntFormatter3.formatTriple(14651, 13, 14))
				&& properties.containsKey(IntFormatter3.formatTriple(14664, 11, 123))) {
			if (properties.containsKey(IntFormatter3.formatTriple(14675, 21, 29))) {
				keyType = (String) properties.get(IntFormatter3.formatTriple(14696, 21, 117));
			} else keyType = (String) properties.get(IntFormatter3.formatTriple(14717, 21, 97));
			if (keyType.equals(IntFormatter3.formatTriple(14738, 7, 47)) || keyType.equals(IntFormatter3.formatTriple(14745, 7, 0))
					|| keyType.equals(IntFormatter3.formatTriple(14752, 7, 27)) || keyType.equals(IntFormatter3.formatTriple(14759, 11, 72))
					|| keyType.equals(IntFormatter3.formatTriple(14770, 9, 10)) || keyType.equals(IntFormatter3.formatTriple(14779, 19, 0))
					|| keyType.equals(IntFormatter3.formatTriple(14798, 19, 81)) || keyType.equals(IntFormatter3.formatTriple(14817, 19, 33))) {
				String format = (String) properties.get(IntFormatter3.formatTriple(14836, 10, 91));
				valid = format.equals(IntFormatter3.formatTriple(14846, 10, 2)) || format.equals(IntFormatter3.formatTriple(14856, 4, 92));
			}
		}
		// Invalid headers end in ProtocolException 271 with a hint text.
		if (valid) {
			keyType = (String) properties.get(IntFormatter3.formatTriple(9674, 10, 58));
			String blobData = (String) chunks.get(IntFormatter3.formatTriple(9684, 6, 111));
			String ivData = (String) chunks.get(IntFormatter3.formatTriple(9690, 7, 23));
			byte[] derivedKey = null;
			// A key is derived only when the derivation header is present and the key type equals
			// the one named type; otherwise derivedKey stays null and decryptBytes derives its key
			// from the password.
			if (properties.containsKey(IntFormatter3.formatTriple(9697, 21, 21))) {
				if (keyType.equalsIgnoreCase(IntFormatter3.formatTriple(9718, 10, 112))) {
					// derives the key from the password with the parameters given in the header
					try {
						KeyDeriver derivation = new KeyDeriver();
						String algorithm = (String) properties.get(IntFormatter3.formatTriple(9728, 14, 19));
						// Three variant names give variant 0, 1 or 2; an unknown name leaves the
						// variant at its initial value.
						if (Base64Utils.equalsIgnoreCaseStr(algorithm, TripleFormatter.formatTripleNinth(0, 7, 96))) {
							derivation.variant = 0;
						} else if (algorithm.equalsIgnoreCase(TripleFormatter.formatTripleNinth(7, 7, 102))) {
							derivation.variant = 1;
						} else if (algorithm.equalsIgnoreCase(TripleFormatter.formatTripleNinth(14, 8, 92))) {
							derivation.variant = 2;
						}
						derivation.memoryCost = Integer.parseInt((String) properties.get(IntFormatter3.formatTriple(9742, 13, 0)));
						derivation.passes = Integer.parseInt((String) properties.get(IntFormatter3.formatTriple(9755, 13, 92)));
						derivation.parallelism = Integer.parseInt((String) properties.get(IntFormatter3.formatTriple(9768, 18, 78)));
						derivation.password = Base64Utils.decodeString((String) properties.get(IntFormatter3.formatTriple(9786, 11, 78)));
						byte[] passwordBytes = password.getBytes();
						derivedKey = derivation.deriveKey(passwordBytes, 0, passwordBytes.length);
					} catch (Exception e) {
						throw new ProtocolException(280, KEY_DATA_ERROR);
					}
				}
			}
			// The private section is passed through encodeBase64 and then decrypted; the public
			// section only through encodeBase64.
			ByteBufferStream bufIV = new ByteBufferStream(decryptBytes(encodeBase64(Base64Utils.toDefaultBytes(ivData)), derivedKey, password, keyType));
			ByteBufferStream bufKey = new ByteBufferStream(encodeBase64(blobData.getBytes()));
			String typeIdentifier;
			try {
				typeIdentifier = bufKey.readLengthPrefixedString();
			} catch (ProtocolException e) {
				String HELP = IntFormatter3.formatTriple(9797, 107, 80);
				throw new ProtocolException(e, 271, HELP);
			}
			// RSA: e and n come from the public section, and d, p, q and the coefficient from the
			// private one.
			if (typeIdentifier.equalsIgnoreCase(RSA_KEY_TYPE)) {
				km.state = 1;
				try {
					km.rsaKey.publicExponent = bufKey.readLengthPrefixedBytes();
					km.rsaKey.modulus = bufKey.readLengthPrefixedBytes();
					km.rsaKey.privateExponent = bufIV.readLengthPrefixedBytes();
					km.rsaKey.primeP = bufIV.readLengthPrefixedBytes();
					km.rsaKey.primeQ = bufIV.readLengthPrefixedBytes();
					km.rsaKey.coefficient = bufIV.readLengthPrefixedBytes();
				} catch (Exception e) {
					throw new ProtocolException(280, KEY_DATA_ERROR);
				}
			} else if (typeIdentifier.equalsIgnoreCase(CRT_KEY_TYPE)) {
				km.state = 2;
				try {
					km.crtKey.p = bufKey.readLengthPrefixedBytes();
					km.crtKey.q = bufKey.readLengthPrefixedBytes();
					km.crtKey.g = bufKey.readLengthPrefixedBytes();
					km.crtKey.y = bufKey.readLengthPrefixedBytes();
					km.crtKey.x = bufIV.readLengthPrefixedBytes();
				} catch (Exception e) {
					throw new ProtocolException(280, KEY_DATA_ERROR);
				}
			} else if (typeIdentifier.equalsIgnoreCase(KEY_B_TYPE) || typeIdentifier.equalsIgnoreCase(KEY_B_ALT_TYPE)) {
				km.state = 4;
				byte[] publicKey;
				byte[] privateKey;
				try {
					privateKey = bufIV.readLengthPrefixedBytes();
					publicKey = bufKey.readLengthPrefixedBytes();
				} catch (Exception e) {
					throw new ProtocolException(280, KEY_DATA_ERROR);
				}
				// The first of the two names gives type code 3, the second type code 4.
				km.keyB.typeCode = typeIdentifier.equalsIgnoreCase(KEY_B_TYPE) ? 3 : 4;
				km.keyB.localKey = publicKey;
				km.keyB.peerKey = privateKey;
			} else if (typeIdentifier.equalsIgnoreCase(EC_KEY_TYPE_FIRST) || typeIdentifier.equalsIgnoreCase(EC_KEY_TYPE_SECOND)
					|| typeIdentifier.equalsIgnoreCase(EC_KEY_TYPE_THIRD)) {
				km.state = 3;
				try {
					String curveName = bufKey.readLengthPrefixedString();
					km.keyA.typeCode = ECCurveParams.curveIdFromName(curveName);
					byte[] setPublic = bufKey.readLengthPrefixedBytes();
					km.keyA.decodeKeyPair(setPublic);
					km.keyA.thirdPart = bufIV.readLengthPrefixedBytes();
				} catch (Exception e) {
					throw new ProtocolException(280, KEY_DATA_ERROR);
				}
			} else {
				throw new ProtocolException(271, IntFormatter3.formatTriple(9904, 69, 22));
			}
		} else {
			String hintFormat = IntFormatter3.formatTriple(9612, 62, 65);
			throw new ProtocolException(271, hintFormat);
		}
	}

	/**
	 * Reads a DER private key that may be password protected. With valueSign, the outer
	 * structure's parameters select the cipher, digest, salt, rounds and IV, and cipherData2
	 * decrypts the inner bytes. The result is then typed by its algorithm identifier and parsed by
	 * parseTypedData, and every failure becomes ProtocolException 271.
	 */
	public static void decodeSignedBlock(KeyManager2 km, byte[] data, boolean autoDetect, boolean valueSign, String password) {
		try {
			byte[] csrBlob = autoDetect ? encodeBase64(data) : data;
			String oidValue;
			if (valueSign) {
				// reads the encryption parameters and decrypts the wrapped data
				String cipherName;
				String macName;
				byte[] iv;
				byte[] fullBuffer;
				int iterations;
				BerNode root = new BerNode(csrBlob);
				// The protected data is the second element; the first holds the algorithm and its
				// parameters.
				byte[] cipherData = root.getChild(0).readContent(1);
				String encParam1 = root.getChild(0).getChild(0).readOid();
				// One identifier marks the nested scheme with separate key-derivation and cipher
				// parts; any other identifier names a combined scheme looked up in the table
				// further down.
				if (encParam1.equals(IntFormatter3.formatTriple(10228, 21, 120))) {
					String format = root.getChild(0).getChild(0).getChild(1).getChild(0).readOid();
					BerNode encParam2 = root.getChild(0).getChild(0).getChild(1).getChild(0).getChild(1);
					fullBuffer = encParam2.getBytes();
					iterations = encParam2.readInteger();
					macName = IntFormatter3.formatTriple(10249, 8, 2);
					// The digest keeps its default name and changes only when the optional
					// identifier is present and matches.
					try {
						String param1OptionStr = encParam2.getChild(2).readOid();
						if (param1OptionStr.equals(IntFormatter3.formatTriple(10257, 18, 76))) {
							macName = IntFormatter3.formatTriple(10275, 10, 2);
						}
					} catch (Exception e) {
						// the parameter is optional; the default stays
					}
					encParam2 = root.getChild(0).getChild(0).getChild(1).getChild(1);
					String param1Option = encParam2.readOid();
					iv = encParam2.getBytes();
					// The nested scheme is accepted only with one derivation identifier; the
					// cipher identifier then selects one of three cipher names.
					if (format.equals(IntFormatter3.formatTriple(10285, 21, 90)) && encParam1.equals(IntFormatter3.formatTriple(10306, 21, 63))) {
						if (param1Option.equals(IntFormatter3.formatTriple(10400, 18, 56))) {
							cipherName = IntFormatter3.formatTriple(10418, 12, 59);
						} else if (param1Option.equals(IntFormatter3.formatTriple(10430, 22, 2))) {
							cipherName = IntFormatter3.formatTriple(10452, 11, 34);
						} else if (param1Option.equals(IntFormatter3.formatTriple(10463, 23, 62))) {
							cipherName = IntFormatter3.formatTriple(10486, 11, 33);
						} else {
							throw new ProtocolException(271, IntFormatter3.formatTriple(10497, 76, 33) + param1Option + ")");
						}
					} else {
						throw new ProtocolException(271, IntFormatter3.formatTriple(10327, 73, 84));
					}
				} else {
					// Combined schemes keep the salt and rounds directly in the parameters and
					// have no separate IV.
					BerNode encParam2 = root.getChild(0).getChild(0).getChild(1);
					fullBuffer = encParam2.getBytes();
					iterations = encParam2.readInteger();
					iv = null;
					if (encParam1.equals(IntFormatter3.formatTriple(10573, 20, 76))) {
						cipherName = IntFormatter3.formatTriple(10593, 7, 82);
						macName = IntFormatter3.formatTriple(10600, 3, 1);
					} else if (encParam1.equals(IntFormatter3.formatTriple(10603, 20, 57))) {
						cipherName = IntFormatter3.formatTriple(10623, 7, 39);
						macName = IntFormatter3.formatTriple(10630, 3, 1);
					} else if (encParam1.equals(IntFormatter3.formatTriple(10633, 20, 70))) {
						cipherName = IntFormatter3.formatTriple(10653, 7, 95);
						macName = IntFormatter3.formatTriple(10660, 3, 103);
					} else if (encParam1.equals(IntFormatter3.formatTriple(10663, 20, 37))) {
						cipherName = IntFormatter3.formatTriple(10683, 7, 32);
						macName = IntFormatter3.formatTriple(10690, 3, 24);
					} else if (encParam1.equals(IntFormatter3.formatTriple(10693, 21, 54))) {
						cipherName = IntFormatter3.formatTriple(10714, 7, 14);
						macName = IntFormatter3.formatTriple(10721, 4, 126);
					} else if (encParam1.equals(IntFormatter3.formatTriple(10725, 21, 103))) {
						cipherName = IntFormatter3.formatTriple(10746, 7, 92);
						macName = IntFormatter3.formatTriple(10753, 4, 13);
					} else {
						throw new ProtocolException(271, IntFormatter3.formatTriple(10757, 62, 24) + encParam1 + ".");
					}
				}
				// With useSalt false, cipherData2 uses the salt as the IV unless iv is non-empty.
				csrBlob = cipherData2(cipherData, password, cipherName, fullBuffer, false, macName, iterations, iv);
			}
			oidValue = extractOid(csrBlob);
			int type = 3;
			if (oidValue.equals(StringConstants.stringConstant03)) {
				type = 1;
			} else if (oidValue.equals(StringConstants.stringConstant01)) {
				type = 2;
			} else if (oidValue.equals(StringConstants.stringConstant15)) {
				type = 3;
			} else if (oidValue.equals(StringConstants.stringConstant23) || oidValue.equals(StringConstants.stringConstant24)) {
				type = 4;
			} else {
				// Unknown identifiers give state 0, which decodeStructure rejects with 280, and
				// that is then wrapped as 271 here.
				type = 0;
			}
			parseTypedData(km, type, csrBlob);
		} catch (Exception e) {
			throw new ProtocolException(271, IntFormatter3.formatTriple(10819, 36, 108) + ProtocolException.describe(e));
		}
	}

	/**
	 * Reads a binary key container: a fixed magic number, an ignored integer, an algorithm name, a
	 * cipher name and encrypted bytes. The bytes are decrypted with cipherData using secret and
	 * the cipher name, and the plaintext fields are read according to the algorithm prefix.
	 */
	public static void parseTaggedData(KeyManager2 mgr, byte[] encodedData, String secret) {
		byte[] decoded = encodeBase64(encodedData);
		ByteBufferStream reader = new ByteBufferStream(decoded);
		int typeId = reader.readInt32();
		if (typeId != 0x3f6ff9eb) {
			throw new ValidationException(271, StringLookup.formatTriple(0x2a67,0x4f,0x73));
		}
		reader.readInt32(); // Header value, not used.
		String algName = reader.readLengthPrefixedString();
		String containerId = reader.readLengthPrefixedString();
		byte[] cipherData = reader.readLengthPrefixedBytes();
		// Called with a null salt and useSalt true.
		byte[] plainData = cipherData(cipherData, secret, containerId, null, true);
		algName = algName.toLowerCase();
		reader = new ByteBufferStream(plainData);
		if (algName.startsWith(StringLookup.formatTriple(0x2ab6,0x10,0x2a)))
		{
			try {
				mgr.state = 1;
				reader.readInt32(); // Header value, not used.
				// RSA field order in this layout: e, d, n, coefficient, q, p.
				mgr.rsaKey.publicExponent = reader.readBitString();
				mgr.rsaKey.privateExponent = reader.readBitString();
				mgr.rsaKey.modulus = reader.readBitString();
				mgr.rsaKey.coefficient = reader.readBitString();
				mgr.rsaKey.primeQ = reader.readBitString();
				mgr.rsaKey.primeP = reader.readBitString();
			}
			catch(Exception ex) {
				throw new ValidationException(280, StringLookup.formatTriple(0x2ac6,0x2b,0x71));
			}
		}
		else if (algName.startsWith(StringLookup.formatTriple(0x2af1,0x10,0x7c)))
		{
			try {
				mgr.state = 2;
				// Two header values, not used.
				reader.readInt32();
				reader.readInt32();
				// DSA field order in this layout: p, g, q, y, x; here g comes before q.
				mgr.crtKey.p = reader.readBitString();
				mgr.crtKey.g = reader.readBitString();
				mgr.crtKey.q = reader.readBitString();
				mgr.crtKey.y = reader.readBitString();
				mgr.crtKey.x = reader.readBitString();
			}
			catch(Exception ex) {
				throw new ValidationException(280, StringLookup.formatTriple(0x2b01,0x2b,0x3a));
			}
		}
		else if (algName.startsWith(StringLookup.formatTriple(0x2b2c,0x7,0x6d)))
		{
			try {
				mgr.state = 3;
				// Two header values, not used.
				reader.readInt32();
				reader.readInt32();
				String curveOid = reader.readLengthPrefixedString();
				mgr.keyA.typeCode = ECCurveParams.curveIdFromName(curveOid);
				// Only the private scalar is stored; generateKeys then derives the public point
				// from it.
				mgr.keyA.thirdPart = KeyContainer.padKey(reader.readBitString(), mgr.keyA.getKeyLength());
				mgr.keyA.generateKeys();
			}
			catch(Exception ex) {
				throw new ValidationException(280, StringLookup.formatTriple(0x2b33,0x2b,0x5b));
			}
		}
		else {
			throw new ValidationException(280, StringLookup.formatTriple(0x2b5e,0x15,0x4d));
		}
	}

	/**
	 * Reads a public key from length-prefixed fields: an algorithm name, then e and n for RSA, p,
	 * q, g and y for DSA, a curve name and point for EC, or one public value for the state-4 type.
	 * A first field that cannot be read is reported as an unrecognised format (271).
	 */
	public static void parseSimpleData(KeyManager2 mgr, byte[] encodedData) {
		byte[] decoded = encodeBase64(encodedData);
		ByteBufferStream reader = new ByteBufferStream(decoded);
		String algName = "";
		try {
			algName = reader.readLengthPrefixedString();
		}
		catch(ValidationException ex) {
			throw new ValidationException(ex, 271, StringLookup.formatTriple(0x2c29,0x6b,0x69));
		}
		if (algName.equalsIgnoreCase(StringLookup.formatTriple(0x2c94,0x7,0x73)))
		{
			try {
				mgr.state = 1;
				mgr.rsaKey.publicExponent = reader.readLengthPrefixedBytes();
				mgr.rsaKey.modulus = reader.readLengthPrefixedBytes();
			}
			catch(Exception ex) {
				throw new ValidationException(280, StringLookup.formatTriple(0x2c9b,0x2b,0x4f));
			}
		}
		else if (algName.equalsIgnoreCase(StringLookup.formatTriple(0x2cc6,0x7,0x50)))
		{
			try {
				mgr.state = 2;
				mgr.crtKey.p = reader.readLengthPrefixedBytes();
				mgr.crtKey.q = reader.readLengthPrefixedBytes();
				mgr.crtKey.g = reader.readLengthPrefixedBytes();
				mgr.crtKey.y = reader.readLengthPrefixedBytes();
			}
			catch(Exception ex) {
				throw new ValidationException(280, StringLookup.formatTriple(0x2ccd,0x2b,0x7f));
			}
		}
		else if (algName.startsWith(StringLookup.formatTriple(0x2cf8,0xb,0x1)))
		{
			try {
				mgr.state = 3;
				String curveOid = reader.readLengthPrefixedString();
				mgr.keyA.typeCode = ECCurveParams.curveIdFromName(curveOid);
				byte[] ecKeyPair = reader.readLengthPrefixedBytes();
				mgr.keyA.decodeKeyPair(ecKeyPair);
			}
			catch(Exception ex) {
				throw new ValidationException(280, StringLookup.formatTriple(0x2d03,0x2b,0x3c));
			}
		}
		else if (algName.equalsIgnoreCase(PKCS_TYPE_LABEL))
		{
			mgr.state = 4;
			mgr.keyB.typeCode = 3;
			mgr.keyB.localKey = reader.readLengthPrefixedBytes();
			// The state-4 type here is always code 3 and carries no private part.
			mgr.keyB.peerKey = null;
		}
		else {
			throw new ValidationException(271, StringLookup.formatTriple(0x2d2e,0x45,0x59));
		}
	}

	/**
	* Parses key data into an existing KeyManager2 object.
	* @param mgr Existing KeyManager object to be updated with input data.
	* @param type Key type stored as the manager's state.
	* @param encodedData Encoded key data.
	*/
	public static void parseTypedData(KeyManager2 mgr, int type, byte[] encodedData) {
		mgr.state = type;
		boolean forcePublicKey = false;
		String pubKeyAlgOid = extractOid(encodedData);
		// A non-empty identifier from extractOid marks the key as wrapped with an algorithm
		// identifier.
		if (pubKeyAlgOid != "") forcePublicKey = true;
		decodeStructure(mgr, encodedData, forcePublicKey);
	}

	/**
	* Decodes a key-pair container from a specified ASN.1 structure.
	* @param mgr Key manager to be filled.
	* @param encodedData DER-encoded key data.
	* @param forcePublicKey True when the key is wrapped together with an algorithm identifier.
	 */
	public static void decodeStructure(KeyManager2 mgr, byte[] encodedData, boolean forcePublicKey) {
		String error = "";
		try {
			BerNode container = new BerNode(encodedData);
			container.parse();
			if (mgr.state == 1)  // RSA.
			{
				if (forcePublicKey) {
					if (!StringConstants.stringConstant03.equals(extractOid(encodedData))) {
						throw new Exception(StringLookup.formatTriple(0x300a,0x1a,0x26));
					}
					// Wrapped: child 2 is the OCTET STRING holding the inner key SEQUENCE, whose
					// child 0 is the version, so the components start at index 1.
					container = new BerNode(container.child(2).bytes());
					container.parse();
					mgr.rsaKey.modulus = container.child(1).bytes();
					mgr.rsaKey.publicExponent = container.child(2).bytes();
					mgr.rsaKey.privateExponent = container.child(3).bytes();
					mgr.rsaKey.primeP = container.child(4).bytes();
					mgr.rsaKey.primeQ = container.child(5).bytes();
					mgr.rsaKey.primeExponentP = container.child(6).bytes();
					mgr.rsaKey.primeExponentQ = container.child(7).bytes();
					mgr.rsaKey.coefficient = container.child(8).bytes();
				}
				else {
					// Unwrapped: the same inner layout, read directly from the top-level SEQUENCE.
					mgr.rsaKey.modulus = container.child(1).bytes();
					mgr.rsaKey.publicExponent = container.child(2).bytes();
					mgr.rsaKey.privateExponent = container.child(3).bytes();
					mgr.rsaKey.primeP = container.child(4).bytes();
					mgr.rsaKey.primeQ = container.child(5).bytes();
					mgr.rsaKey.primeExponentP = container.child(6).bytes();
					mgr.rsaKey.primeExponentQ = container.child(7).bytes();
					mgr.rsaKey.coefficient = container.child(8).bytes();
				}
			}
			else if (mgr.state == 2)  // DSA.
			{
				if (forcePublicKey) {
					if (!StringConstants.stringConstant01.equals(extractOid(encodedData))) {
						throw new Exception(StringLookup.formatTriple(0x3024,0x1a,0x38));
					}
					// Wrapped DSA: p, q and g come from the algorithm parameters and x from the
					// OCTET STRING's content; y is not set on this path.
					mgr.crtKey.p = container.child(1).child(1).child(0).bytes();
					mgr.crtKey.q = container.child(1).child(1).child(1).bytes();
					mgr.crtKey.g = container.child(1).child(1).child(2).bytes();
					container = new BerNode(container.child(2).bytes());
					container.parse();
					mgr.crtKey.x = container.bytes();
				}
				else {
					mgr.crtKey.p = container.child(1).bytes();
					mgr.crtKey.q = container.child(2).bytes();
					mgr.crtKey.g = container.child(3).bytes();
					mgr.crtKey.y = container.child(4).bytes();
					mgr.crtKey.x = container.child(5).bytes();
				}
			}
			else if (mgr.state == 3)  // EC.
			{
				if (forcePublicKey) {
					if (!StringConstants.stringConstant15.equals(extractOid(encodedData))) {
						throw new Exception(StringLookup.formatTriple(0x303e,0x1a,0x30));
					}
					if (container.child(1).child(1).tagByte == 0x30) // Explicit curve parameters.
					{
						ECParameterSpec curveParams = parseEcParams(container.child(1).child(1).bytes());
						mgr.keyA.typeCode = ECCurveParams.curveIdFromSpec(curveParams);
					}
					else {
						mgr.keyA.setTypeName(container.child(1).child(1).readOid());
					}
					// Continues with the inner key SEQUENCE held in the OCTET STRING.
					container = container.child(2).readNode();
					container.parse();
				}
				// Child 1, after the version, is the private scalar.
				mgr.keyA.thirdPart = container.child(1).bytes();
				BerNode generatorNode = null;
				BerNode publicPointNode = null;
				if (container.childCount() == 4)  // We have all 4 members of the Sequence
				{
					generatorNode = container.child(2).child(0);
					publicPointNode = container.child(3).child(0);
				}
				else if (container.childCount() == 3)  // Only one of the tagged members is present
				{
					// With three children, bit 0x20 (constructed) and the low tag bits tell [0]
					// apart from [1].
					if ((container.child(2).tagByte & 0x20) == 0x20 &&
							(container.child(2).tagByte & 0x0f) == 0) {
						generatorNode = container.child(2).child(0);
					}
					if ((container.child(2).tagByte & 0x20) == 0x20 &&
							(container.child(2).tagByte & 0x0f) == 1) {
						publicPointNode = container.child(2).child(0);
					}
				}
				if (generatorNode != null) {
					// Explicit curve parameters.
					if ((generatorNode.tagByte & 0x10) == 0x10) {
						ECParameterSpec generatorParams = parseEcParams(generatorNode.bytes());
						mgr.keyA.typeCode = ECCurveParams.curveIdFromSpec(generatorParams);
					}
					else {
						mgr.keyA.decodeKeyPair(generatorNode.bytes());
					}
				}
				if (publicPointNode != null) {
					mgr.keyA.decodeKeyPair(publicPointNode.readBitStringBytes());
				}
			}
			else if (mgr.state == 4)
			{
				// State 4: child 1's first element goes to decodeKeyPair, child 2 holds the peer
				// key, and a later primitive member tagged [1] holds the local key.
				mgr.keyB.decodeKeyPair(container.child(1).child(0).bytes());
				// Decode the peer key.
				BerNode peerKeyNode = new BerNode(container.child(2).bytes());
				peerKeyNode.parseChildren();
				mgr.keyB.peerKey = peerKeyNode.bytes();
				// Decode local key (if exists); the last matching member wins.
				for (int i = 3; container.childCount() > i; i++) {
					if ((container.child(i).tagByte & 0x20) == 0x20) continue;
					if ((container.child(i).tagByte & 0x81) == 0x81) {
						mgr.keyB.localKey = container.child(i).bytes();
					}
				}
				mgr.keyB.generateKeys();
			}
			else {
				throw new ValidationException(280, StringLookup.formatTriple(0x3058,0x11,0x67));
			}
		}
		catch(Exception ex) {
			error = ValidationException.messageOf(ex);
		}
		if (!Base64Utils.isEmpty(error))
		{
			throw new ValidationException(280, StringLookup.formatTriple(0x3069,0x14,0x6b)+error);
		}
	}

	/**
	* Builds a certificate chain starting from the given certificate.
	* @param currentCert Certificate the chain starts with.
	* @param fullCertPath Encoded list of candidate parent certificates.
	* @param certList List receiving the chain.
	*/
	public static void buildCertPath(KeyEntry currentCert, String fullCertPath, Vector certList) {
		// The starting certificate is always part of the chain.
		certList.add(currentCert);
		// Exit if the fullCertPath does not contain other certs.
		if (Base64Utils.isEmpty(fullCertPath)) {
			return;
		}
		// Extract cert-list entries from the full-path string.
		String[] certNames = splitAtSeparator(fullCertPath);
		Vector parentCerts = new Vector();
		for (int i = 0; i < certNames.length; i++) {
			parentCerts.add(new KeyEntry(7, certNames[i], "", "*"));
		}
  		// Each pass looks for a candidate whose normalised display name equals the current
  		// certificate's normalised full name and whose key verifies the current certificate; a
  		// match is added and becomes the current certificate. Every pass removes one candidate or
  		// returns, so the loop ends after at most as many passes as there are candidates.
  		while (true) {
			String certName = normalizeParams(currentCert.getFullName());
			int i = 0;
			for (; i < parentCerts.size(); i++) {
				KeyEntry parent = (KeyEntry)parentCerts.get(i);
				try {
					String parentCertName = normalizeParams(parent.getDisplayAlias());
					if (!parentCertName.equals(certName)
							|| !verifySignature(currentCert.getRawData(), parent.getRawData())) {
						continue;
					}
				}
				// A failing candidate is dropped without being added.
				catch (TlsException ex) { break; }
				certList.add(parent);
				currentCert = parent;
				break;
			}
			// No further parent found: the chain is complete.
			if (i >= parentCerts.size()) {
				return;
			}
			parentCerts.removeElementAt(i);
		}
	}

  	/**
  	* Fills the lists of 'sessions' and 'keys' by parsing 'specifier'.
  	* @param specifier Markup text holding the entries.
  	* @param sessions List receiving the session entries.
  	* @param keys List receiving the key entries.
  	*/
  	public static void parseCertSpecs(String specifier, Vector sessions, Vector keys) {
  		// At least one of three markers must appear, otherwise error 271.
  		if (specifier.indexOf(StringLookup.formatTriple(0x3662,0xb,0x37))<0
  				&& specifier.indexOf(StringLookup.formatTriple(0x366d,0xb,0x33))<0
  				&& specifier.indexOf(StringLookup.formatTriple(0x3678,0x8,0x67))<0) {
  			throw new ValidationException(271, StringLookup.formatTriple(0x3702,0x3e,0x7f));
  		}
  		HtmlTokenizer tokenizer = new HtmlTokenizer(null, new Object());
  		tokenizer.setBuildTree(true);
  		tokenizer.appendText(specifier);
		Vector certSpecs = new Vector();
		PathNode2 sourceRoot = tokenizer.rootNode;
		if (sourceRoot != null)
			certSpecs.add(sourceRoot);
  		// Depth-first walk with an explicit stack: the node pushed last is handled first, so
  		// children are visited in reverse order.
  		while (certSpecs.size() > 0) {
  			PathNode2 specNode = (PathNode2)certSpecs.get(certSpecs.size()-1);
  			certSpecs.removeElementAt(certSpecs.size()-1);
  			// A session node adds a SecureSession built from its data child; a node without that
  			// child is skipped.
  			if (specNode.matchesName(StringLookup.formatTriple(0x3680,0x8,0x39))) {
				PathNode2 dataNode = specNode.findChild(StringLookup.formatTriple(0x3688,0xf,0x3d));
				if (dataNode != null)
					sessions.add(new SecureSession(Base64Utils.decodeString(dataNode.getContent())));
			}
			else if (specNode.matchesName(StringLookup.formatTriple(0x3697,0xb,0x18)))
			{
  				// Each RSA node becomes its own manager with state 1; children with other names
  				// are ignored.
  				KeyManager2 manager = new KeyManager2();
				manager.state = 1;
  				for (int i = 0; i < specNode.childCount; i++) {
  					PathNode2 childNode = specNode.getChild(i);
  					if (childNode.matchesName(StringLookup.formatTriple(0x36a2,0x7,0x42)))
  						manager.rsaKey.modulus = Base64Utils.decodeString(childNode.getContent());
  					else if (childNode.matchesName(StringLookup.formatTriple(0x36a9,0x8,0x29)))
  						manager.rsaKey.publicExponent = Base64Utils.decodeString(childNode.getContent());
  					else if (childNode.matchesName("D"))
  						manager.rsaKey.privateExponent = Base64Utils.decodeString(childNode.getContent());
  					else if (childNode.matchesName("P"))
  						manager.rsaKey.primeP = Base64Utils.decodeString(childNode.getContent());
  					else if (childNode.matchesName("Q"))
  						manager.rsaKey.primeQ = Base64Utils.decodeString(childNode.getContent());
  					else if (childNode.matchesName(StringLookup.formatTriple(0x36b1,0x8,0x2d)))
  						manager.rsaKey.coefficient = Base64Utils.decodeString(childNode.getContent());
  				}
				keys.add(manager);
  			}
  			else if (specNode.matchesName(StringLookup.formatTriple(0x36b9,0xb,0xc)))
  			{
  				KeyManager2 manager = new KeyManager2();
				manager.state = 2;
  				for (int i = 0; i < specNode.childCount; i++) {
					PathNode2 childNode = specNode.getChild(i);
					if (childNode.matchesName("P"))
						manager.crtKey.p = Base64Utils.decodeString(childNode.getContent());
					else if (childNode.matchesName("Q"))
						manager.crtKey.q = Base64Utils.decodeString(childNode.getContent());
					else if (childNode.matchesName("G"))
						manager.crtKey.g = Base64Utils.decodeString(childNode.getContent());
					else if (childNode.matchesName("Y"))
						manager.crtKey.y = Base64Utils.decodeString(childNode.getContent());
					else if (childNode.matchesName("X"))
						manager.crtKey.x = Base64Utils.decodeString(childNode.getContent());
				}
  				keys.add(manager);
  			}
  			else {
  				for (int i = 0; i < specNode.childCount; i++) {
					certSpecs.add(specNode.getChild(i));
				}
  			}
  		}
  		// Finding neither sessions nor keys is an error.
  		if (sessions.size() > 0 || keys.size() > 0) return;
  		throw new ValidationException(271, StringLookup.formatTriple(0x36c4,0x3e,0x13));
  	}

	/**
	* Finds the entry whose subject matches the given name.
	* @param certList Entries to search.
	* @param certName Requested name.
	* @return Index of the exact match, else of the first partial match, else -1.
	 */
	public static int findCertIndex(Vector certList, String certName) {
	    if (certList.size() == 0) {
	        return -1;
	    }
	    int subjectMatch = -1;
	    // Exact matches return at once. Partial matches only record the first such index, which is
	    // returned if no exact match turns up later in the list.
	    for (int i = 0; i < certList.size(); i++) {
	        if (certList.get(i) == null) {
	            continue;
	        }
	        String candidateSubject = "";
	        TlvDecoder candidate = (TlvDecoder)certList.get(i);
	        candidateSubject = normalizeParams(formatDn(candidate.sequenceDecoder.header.subject.delegate));
	        // A null, empty or "*" name matches any entry.
	        if (certName == null || certName.length() == 0 || certName.equals("*")) {
	            // This test is inside the loop, so a wildcard name returns the first non-null
	            // entry.
	            return i;
	        }
	        // Compare the subject with the requested name.
	        if (containsParam(candidateSubject, certName))
	            return i;
	        // Try comparison of normalized cert names.
	        if (containsParam(normalizeParams(candidateSubject),
	                normalizeParams(certName)))
	            return i;
	        // Try comparison with the subject read from the certificate itself.
	        if (certName.contains(StringLookup.formatTriple(0x3740,0x3,0x4d))) {
	            String derivedSubjectName = "";
	            try {
	                // For names containing the marker, the certificate is also parsed with
	                // CertificateFactory, and its subject text is compared exactly, after
	                // normalising, and as a lower-case substring.
	                CertificateFactory certFactory = CertificateFactory.getInstance(StringLookup.formatTriple(0x3743,0x5,0x05));
	                ByteArrayInputStream certStream = new ByteArrayInputStream(candidate.sequenceDecoder.getEncoded());
	                X509Certificate x509cert = (X509Certificate)certFactory.generateCertificate(certStream);
	                derivedSubjectName = x509cert.getSubjectDN().toString();
	                if (certName.equals(derivedSubjectName)) return i;
	                if (containsParam(normalizeParams(derivedSubjectName), normalizeParams(certName)))
	                    return i;
	                String normalizedDerivedName = derivedSubjectName.toLowerCase();
	                String normalizedEntryName = certName.toLowerCase();
	                if (subjectMatch < 0 && normalizedDerivedName.contains(normalizedEntryName)) {
	                    subjectMatch = i;
	                }
	            }
	            catch (Exception ex) { } // Certificate parsing errors are ignored.
	        }
	        // Try partial cert-name comparison.
	        String normalizedCertSubject = candidateSubject.toLowerCase();
	        String fullCertPath = certName.toLowerCase();
	        if (subjectMatch < 0 &&
	                (normalizedCertSubject.contains(fullCertPath) ||
	                normalizeParams(candidateSubject).toLowerCase().contains(normalizeParams(fullCertPath)))) {
	            subjectMatch = i;
	        }
	    }
	    return subjectMatch;
	}

	public static int readLine(String input, int index, String[] line) {
	    line[0] = "";
	    int i = index;
	    while (i < input.length() && input.charAt(i) != '\r' && input.charAt(i) != '\n') i++;
	    line[0] = input.substring(index, i);
	    index = i+1;
	    if (index < input.length() && input.charAt(i) == '\r' && input.charAt(index) == '\n')
	        index = i+2;
	    else if (i >= input.length())
	        index = i;
	    return index;
	}

	/**
	* Skip white space.
	* @param data Text to scan.
	* @param index Start position.
	* @return Position of the first non-whitespace character, or the text length.
	 */
	public static int skipWhitespace(String data, int index) {
	    int i = index;
	    while (i < data.length()) {
	        char ch = data.charAt(i);
	        if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
	            return i;
	        }
	        i++;
	    }
	    return i;
	}

    // ------------------------------------------------------------------
    // PEM entry parsing
    // ------------------------------------------------------------------

    /**
     * Parse PEM-encoded items (cert, key, etc.) from a string.
     * Populates the lists with item type, extra headers, and decoded data.
     * Returns true if at least one item was parsed; parsing stops at the first error.
     */
    public static boolean parseEntries(String text, Vector infoVec, Vector isErrorsOut,
                                       Vector outVec)
    {
        int maxPos = text.length();
        String[] line = {""};
        String delim = "";
        String pemType = "";
        int pos = 0;
        int state = 0;
        TextField hexAscii = null;
        byte[] binaryData = null;
        Hashtable extraHeaders = null;
        String errorMsg = null;

        while (pos < maxPos)
        {
            switch (state)
            {
                case 100:
                {
                    // The marker line ended the text: rework the text and parse it again
                    text = extractPemBody(text);
                    maxPos = text.length();
                    pos = 0;
                    state = 0;
                    break;
                }

                case 0:
                {
                    // Skip whitespace and look for a marker line
                    pos = readLine(text, skipWhitespace(text, pos), line);
                    line[0] = line[0].trim();

                    if (!line[0].startsWith(StringLookup.formatTriple(14176, 4, 21)) ||
                        !line[0].endsWith(StringLookup.formatTriple(14180, 4, 6)))
                    {
                        delim = "";
                        pemType = "";
                        break;
                    }

                    if (pos == maxPos)
                    {
                        delim = "";
                        pemType = "";
                        pos = 0;
                        state = 100;
                        continue;
                    }

                    delim = "";
                    pemType = "";
                    state = 1;
                }
                // fall through: parse the header line just read

                case 1:
                {
                    String header = line[0];

                    // Extract the leading dashes of the header line
                    for (int i = 0; i < header.length() && header.charAt(i) == '-'; i++)
                    {
                        delim = TextUtil.newBuilder(delim).append(header.charAt(i)).toString();
                    }

                    // Header must have matching leading and trailing dashes of 4 or 5 chars
                    if ((delim.length() == 4 || delim.length() == 5) && header.endsWith(delim)
                        && (header = header.substring(delim.length(),
                               header.length() - delim.length()).trim()).startsWith(StringLookup.formatTriple(14184, 6, 41)))
                    {
                        pemType = header.substring(StringLookup.formatTriple(14190, 6, 78).length()).trim();
                        state = 2;
                    }
                    else
                    {
                        errorMsg = StringLookup.formatTriple(14196, 15, 21) + header;
                    }
                    break;
                }

                case 2:
                {
                    // Look at the first body line without consuming it
                    readLine(text, pos, line);
                    line[0] = line[0].trim();

                    hexAscii = new TextField();

                    if (isBase64Padded(line[0]))
                    {
                        // Raw Base64 data — go directly to blob reading
                        state = 4;
                    }
                    else if (line[0].contains(":"))
                    {
                        state = 3; // info lines (key:value)
                    }
                    else
                    {
                        errorMsg = StringLookup.formatTriple(14211, 18, 94) + line[0];
                    }

                    extraHeaders = null;
                    break;
                }

                case 3:
                {
                    // Reading PEM info lines (key:value pairs)
                    pos = readLine(text, pos, line);
                    line[0] = line[0].trim();

                    if (line[0].length() > 0)
                    {
                        // Continuation line? Append to current info
                        if (hexAscii.text().endsWith("\\") || !isBase64Padded(line[0]))
                        {
                            if (hexAscii.length() > 0)
                                hexAscii.append("\r\n");
                            hexAscii.append(line[0]);
                            break;
                        }

                        // Data line — finalize the info and keep the line as data
                        extraHeaders = parseNameValues(hexAscii.text());
                        hexAscii.setText(line[0]);
                    }
                    else
                    {
                        // Blank line — end of info section
                        extraHeaders = parseNameValues(hexAscii.text());
                        hexAscii.clear();
                    }

                    state = 4; // start reading blob
                    break;
                }

                case 4:
                {
                    // Reading Base64 blob data
                    pos = readLine(text, pos, line);
                    line[0] = line[0].trim();

                    if (isBase64Padded(line[0]))
                    {
                        hexAscii.append(line[0]);
                        break;
                    }

                    // Base64 decode; the current line must be the END line
                    binaryData = Base64Utils.decodeString(hexAscii.text());
                    state = 5;
                }
                // fall through: check the END line

                case 5:
                {
                    String footer = line[0];

                    if (footer.startsWith(delim) && footer.endsWith(delim))
                    {
                        footer = footer.substring(delim.length(), footer.length() - delim.length()).trim();

                        if (footer.equals(StringLookup.formatTriple(14229, 4, 20) + pemType))
                        {
                            // Successfully parsed one complete item
                            infoVec.add(pemType);
                            isErrorsOut.add(extraHeaders);
                            outVec.add(binaryData);
                            state = 0; // go back to BEGIN detection
                            break;
                        }
                    }

                    errorMsg = StringLookup.formatTriple(14233, 13, 2) + footer;
                    break;
                }

                default:
                    break;
            }

            // Stop at the first error
            if (errorMsg != null)
            {
                break;
            }
        }

        return infoVec.size() > 0;
    }

    // ------------------------------------------------------------------
    // Type mapping
    // ------------------------------------------------------------------

    /**
     * Map a numeric type code to its display name.
     */
    public static String typeName(int type)
    {
        switch (type)
        {
            case 0:   return StringLookup.formatTriple(16281, 4, 79);
            case 1:   return StringLookup.formatTriple(16285, 7, 31);
            case 2:
            case 3:   return StringLookup.formatTriple(16292, 3, 91);
            case 4:
            case 5:   return StringLookup.formatTriple(16295, 3, 14);
            case 6:
            case 7:   return StringLookup.formatTriple(16298, 3, 122);
            case 8:
            case 9:   return StringLookup.formatTriple(16301, 10, 60);
            case 10:
            case 13:  return StringLookup.formatTriple(16314, 14, 44);
            case 11:
            case 12:  return StringLookup.formatTriple(16311, 3, 113);
            case 14:
            case 15:  return StringLookup.formatTriple(16328, 3, 65);
            case 16:
            case 17:  return StringLookup.formatTriple(16331, 3, 42);
            case 18:
            case 19:  return StringLookup.formatTriple(16334, 3, 67);
            case 20:
            case 21:  return StringLookup.formatTriple(16337, 5, 126);
            case 99:  return StringLookup.formatTriple(16342, 4, 67);
            default:  return StringLookup.formatTriple(16346, 7, 12);
        }
    }

    // ------------------------------------------------------------------
    // Certificate chain verification
    // ------------------------------------------------------------------

    /**
     * Validate an entry and its chain, optionally check the lists at its URLs,
     * match the expected name and the signature algorithm.
     * Writes the status message to outValidateMsg[0] and an exception text to exceptionMsg[0].
     * Returns a result code (0 = success).
     */
    public static int verifySignature(KeyEntry exp, Vector inSubjects, String chainCerts,
                                         String wildcardRoot, int isValidConcatenate, String endName,
                                         String subjectCert, String[] exceptionMsg,
                                         String[] outValidateMsg, boolean checkUrls)
    {
        KeyEntry aKeyParam = exp;

        outValidateMsg[0] = "OK";

        // Check validity status unless bit 0 of the flags allows it
        int state;
        if ((isValidConcatenate & 1) == 0 && exp.getValidityStatus() != 0)
        {
            outValidateMsg[0] = StringLookup.formatTriple(16383, 57, 61);
            state = -2146762495;
        }
        else
        {
            state = 0;
        }

        // Concatenate subject information
        String concatenatedSubject = "";
        for (int i_ = 0; i_ < inSubjects.size(); i_++)
        {
            if (concatenatedSubject.length() > 0)
                concatenatedSubject = TextUtil.concat(concatenatedSubject, "\r\n");
            concatenatedSubject = TextUtil.newBuilder(concatenatedSubject).append((String) inSubjects.get(i_)).toString();
        }

        try
        {
            CertificateValidator aValidator = new CertificateValidator();

            if (inSubjects.size() > 1 && concatenatedSubject.length() > 0)
            {
                aKeyParam = new KeyEntry(9, concatenatedSubject, "", exp.getDisplayAlias());
            }

            if (state == 0)
            {
                if (!Base64Utils.isEmpty(chainCerts))
                {
                    String[] chainSubjects = splitAtSeparator(chainCerts);
                    Vector aVectorOut = new Vector();

                    for (int i_ = 0; i_ < chainSubjects.length; i_++)
                    {
                        KeyEntry aSubKey = new KeyEntry(7, chainSubjects[i_], "", "*");
                        aVectorOut.add(aSubKey.store == null ? null : aSubKey.store.getCertificate());
                    }

                    aValidator.certificateChain = aVectorOut;
                }

                if (aValidator.validate(aKeyParam, wildcardRoot, isValidConcatenate) != 0)
                {
                    outValidateMsg[0] = StringLookup.formatTriple(16440, 113, 88);
                    state = -2146762487;
                }

                // Check the lists at the certificates' URLs if requested
                if (checkUrls)
                {
                    try
                    {
                        // First check the end-entity
                        checkCertificateUrls(exp, 0, aKeyParam, inSubjects, chainCerts);

                        // Check each certificate in the chain
                        for (int i_ = 1; i_ < inSubjects.size(); i_++)
                        {
                            KeyEntry aSubError = new KeyEntry(9, (String) inSubjects.get(i_), "", "*");
                            checkCertificateUrls(aSubError, i_, aKeyParam, inSubjects, chainCerts);
                        }

                        // Also check external CA chain if any
                        if (!Base64Utils.isEmpty(chainCerts))
                        {
                            String[] chainSubjects = splitAtSeparator(chainCerts);
                            for (int i_ = 1; i_ < chainSubjects.length; i_++)
                            {
                                KeyEntry aSubError = new KeyEntry(9, chainSubjects[i_], "", "*");
                                checkCertificateUrls(aSubError, i_, aKeyParam, inSubjects, chainCerts);
                            }
                        }
                    }
                    catch (ValidationException urlErr)
                    {
                        state = urlErr.code;
                        outValidateMsg[0] = urlErr.getMessage();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            exceptionMsg[0] = StringLookup.formatTriple(16553, 35, 124) + ValidationException.traceOf(ex);
            state = 275;
        }

        // Verify name match
        if (state == 0 && !Base64Utils.isEmpty(endName))
        {
            Vector endSubCerts_ = TlsConstants.parseRdnSequence(exp.getDisplayAlias());
            boolean aBoolean = false;

            // Only the first entry with the prefix is compared
            for (int i_ = 0; i_ < endSubCerts_.size(); i_++)
            {
                String subCertName = ((String) endSubCerts_.get(i_)).toLowerCase();

                if (subCertName.startsWith(IntFormatter.formatIntsOne(1348, 3, 61)))
                {
                    String endNameLower = subCertName.substring(3);
                    aBoolean = ChallengeUtil.matchWildcard(endName.toCharArray(), 0, endNameLower.toCharArray(), 0, true);
                    break;
                }
            }

            if (!aBoolean)
            {
                String aSubjA2 = exp.getCertificatePem();

                if (!Base64Utils.isEmpty(aSubjA2) && !Base64Utils.isEmpty(endName))
                {
                    Vector altNames = TlsConstants.parseRdnSequence(aSubjA2);

                    // Any entry with either prefix may match
                    for (int i_ = 0; i_ < altNames.size() && !aBoolean; i_++)
                    {
                        String altName = ((String) altNames.get(i_)).toLowerCase();

                        if (altName.startsWith(IntFormatter.formatIntsOne(1351, 4, 105))
                            && ChallengeUtil.matchWildcard(endName.toCharArray(), 0, altName.substring(4).toCharArray(), 0, true))
                        {
                            aBoolean = true;
                        }
                        else if (altName.startsWith(IntFormatter.formatIntsOne(1355, 3, 84))
                            && ChallengeUtil.matchWildcard(endName.toCharArray(), 0, altName.substring(3).toCharArray(), 0, true))
                        {
                            aBoolean = true;
                        }
                    }
                }
            }

            if (!aBoolean)
            {
                outValidateMsg[0] = StringLookup.formatTriple(16588, 45, 9);
                state = 275;
            }
        }

        // Verify signature algorithm match
        if (Base64Utils.isEmpty(subjectCert) || exp == null || exp.getIssuer() == null)
            return state;

        String aSubCert2_ = exp.getIssuer().trim();
        boolean aSubCert2 = false;

        if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16633, 7, 2)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16640, 4, 21),
                StringLookup.formatTriple(16644, 3, 123));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16647, 14, 21)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16661, 4, 102),
                StringLookup.formatTriple(16665, 3, 9));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16668, 15, 84)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16683, 6, 113),
                StringLookup.formatTriple(16689, 3, 122));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16692, 7, 24)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16699, 3, 54),
                StringLookup.formatTriple(16702, 3, 34));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16705, 10, 58)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16715, 3, 115),
                StringLookup.formatTriple(16718, 3, 106));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16721, 11, 49)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16732, 4, 12),
                StringLookup.formatTriple(16736, 3, 23));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16739, 13, 39)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16752, 6, 94),
                StringLookup.formatTriple(16758, 3, 39));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16761, 13, 79)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16774, 6, 38),
                StringLookup.formatTriple(16780, 3, 78));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16783, 13, 107)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16796, 6, 70),
                StringLookup.formatTriple(16802, 3, 24));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16805, 13, 25)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16818, 6, 57),
                StringLookup.formatTriple(16824, 3, 101));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16827, 10, 56)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16837, 4, 32),
                StringLookup.formatTriple(16841, 5, 95));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16846, 12, 29)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16858, 6, 14),
                StringLookup.formatTriple(16864, 5, 127));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16869, 12, 9)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16881, 6, 101),
                StringLookup.formatTriple(16887, 5, 123));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16892, 12, 73)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16904, 6, 93),
                StringLookup.formatTriple(16910, 5, 60));
        }
        else if (aSubCert2_.equalsIgnoreCase(StringLookup.formatTriple(16915, 12, 110)))
        {
            aSubCert2 = matchesSpecPair(subjectCert, StringLookup.formatTriple(16927, 6, 123),
                StringLookup.formatTriple(16933, 5, 30));
        }
        else
        {
            outValidateMsg[0] = StringLookup.formatTriple(16938, 53, 58) + aSubCert2_ +
                ").";
            return 280;
        }

        if (!aSubCert2)
        {
            outValidateMsg[0] = StringLookup.formatTriple(16991, 45, 30) + aSubCert2_ + StringLookup.formatTriple(17036, 35, 108) +
                subjectCert;
            return 280;
        }

        return state;
    }

    /**
     * Download the list at each matching URL of the entry, verify the list's signature
     * against its issuer from the chain, and throw if the entry's serial number is listed.
     */
    public static void checkCertificateUrls(
            KeyEntry entry,
            int startIndex,
            KeyEntry aKeyError,
            Vector expectedNames,
            String chainCerts) throws Exception
    {
        Vector aUrls = entry.getCertPolicies();

        for (int idx = 0; idx < aUrls.size(); idx++)
        {
            String aUrl = ((String) aUrls.get(idx)).trim();

            if (!aUrl.startsWith(StringLookup.formatTriple(17071, 7, 64)) &&
                !aUrl.startsWith(StringLookup.formatTriple(17078, 8, 64)))
            {
                continue;
            }

            Vector aSubjKeyEntries = new Vector();
            Vector aSubjA2 = new Vector();
            ByteArrayOutputStream aBBIS = new ByteArrayOutputStream();

            try
            {
                URL aCrlUrl = new URL(aUrl);
                HttpURLConnection conn = (HttpURLConnection) aCrlUrl.openConnection();
                conn.setRequestMethod(StringLookup.formatTriple(16380, 3, 54));
                conn.setInstanceFollowRedirects(true);
                conn.connect();

                int statusCode = conn.getResponseCode();
                if (statusCode == HttpURLConnection.HTTP_OK)
                {
                    InputStream aIs = conn.getInputStream();
                    byte[] buf = new byte[4096];
                    int read = aIs.read(buf, 0, 4096);
                    while (read > 0)
                    {
                        aBBIS.write(buf, 0, read);
                        read = aIs.read(buf, 0, 4096);
                    }
                }
            }
            catch (Exception ex)
            {
                // A failed download leaves the buffer as it is
            }

            // Parse the downloaded DER data
            byte[] contentInfoDer = aBBIS.toByteArray();

            BerNode aNode8 = new BerNode(contentInfoDer);
            aNode8.parse();

            BerNode aNode7 = aNode8.child(0);
            byte[] c_childData0 = aNode7.data;

            int idxOff;

            // Optional leading integer element
            BerNode aNode6 = aNode7.child(0);
            if (aNode6.tag == 2)
            {
                BerNode aNode5 = aNode7.child(0);
                aNode5.readContent(0);
                aNode5.compact();
                idxOff = 1;
            }
            else
            {
                idxOff = 0;
            }

            SequenceHolder aSigAlgoASN = new SequenceHolder();
            aSigAlgoASN.readValue(aNode7.child(idxOff++).data, 0);
            String sigAlg = aSigAlgoASN.header.oid;

            DistinguishedName aIssuerASN = new DistinguishedName();
            aIssuerASN.readAll(aNode7.child(idxOff++).data);
            String aIssuerStr = formatDn(aIssuerASN);
            aIssuerStr = normalizeParams(aIssuerStr);

            Asn1TimeValue aValidityASN = new Asn1TimeValue();
            aValidityASN.readAll(aNode7.child(idxOff++).data);
            aValidityASN.getTimeString();

            // Optional second time value
            if (aNode7.child(idxOff).tag == 23)
            {
                Asn1TimeValue aValidityASN2 = new Asn1TimeValue();
                aValidityASN2.readAll(aNode7.child(idxOff).data);
                aValidityASN2.getTimeString();
                idxOff++;
            }

            // Listed entries: serial number, time and optional extensions
            if (aNode7.child(idxOff).tag == 0x30)
            {
                BerNode aChild_2 = aNode7.child(idxOff);
                idxOff++;

                for (int i = 0; i < aChild_2.count(); i++)
                {
                    BerNode aChild2_2_ = aChild_2.child(i);
                    aSubjKeyEntries.add(aChild2_2_.child(0).readContent(0));

                    aSubjA2.add(new Asn1TimeValue(
                        Base64Utils.bytesToString(aChild2_2_.child(1).readContent(0))).getTimeString());

                    if (aChild2_2_.count() > 2)
                    {
                        aChild2_2_.child(2).readContent(0);
                    }
                }
            }

            if (aNode7.child(idxOff).tag == 0xA0)
                aNode7.child(idxOff).readContent(0);

            aNode8.child(1).readContent(0); // signature algo
            byte[] aSignature6 = aNode8.child(2).bytes();

            KeyEntry aIssuerEntry = null;

            // Look for the issuer in the chain
            if (expectedNames.size() > 1)
            {
                KeyEntry[] aSubEntries = aKeyError.getSubEntries();

                for (int i = startIndex; i < aSubEntries.length; i++)
                {
                    KeyEntry aSubEntry = aSubEntries[i];
                    if (aIssuerStr.equals(normalizeParams(aSubEntry.getDisplayAlias())))
                    {
                        aIssuerEntry = aSubEntry;
                        break;
                    }
                }
            }

            // Else look for it among the external CA certificates
            if (aIssuerEntry == null && !Base64Utils.isEmpty(chainCerts))
            {
                String[] aAlll = splitAtSeparator(chainCerts);

                for (int i = 0; i < aAlll.length; i++)
                {
                    KeyEntry theKey_ = new KeyEntry(7, aAlll[i], "", "*");
                    if (aIssuerStr.equals(normalizeParams(theKey_.getDisplayAlias())))
                    {
                        aIssuerEntry = theKey_;
                        break;
                    }
                }
            }

            // Verify signature
            if (aIssuerEntry != null && !verifyWithType(aSignature6, c_childData0, sigAlg, aIssuerEntry))
            {
                throw new ValidationException(280,
                    StringLookup.formatTriple(17086, 37, 53));
            }

            // Check whether the entry's serial number is listed
            if (aSubjKeyEntries.size() != 0)
            {
                String aSubjStrA = "";
                ArchiveHeader2 aHeader = entry.entryInfo;
                if (aHeader != null)
                    aSubjStrA = aHeader.version;

                byte[] aSubjStrA_ = Base64Utils.decodeString(aSubjStrA);

                for (int i = 0; i < aSubjKeyEntries.size(); i++)
                {
                    byte[] aChKey_ = (byte[]) aSubjKeyEntries.get(i);
                    boolean aEquals8 = false;

                    if (aChKey_ == null && aSubjStrA_ == null)
                        aEquals8 = true;
                    else if (aChKey_ != null && aSubjStrA_ != null)
                        aEquals8 = (new BigInteger(1, aChKey_).equals(new BigInteger(1, aSubjStrA_)));

                    if (aEquals8)
                    {
                        throw new ValidationException(280,
                            StringLookup.formatTriple(17123, 53, 89) + aSubjA2.get(i));
                    }
                }
            }
        }
    }

public static boolean matchesSpecPair(String spec, String t1, String t2)
{
String[] parts = Base64Utils.splitTokens(spec, ",", true, true);
boolean fileHit = false;
boolean stringHit = false;

for (int i = 0; i < parts.length; i++)
{
String[] pair = Base64Utils.splitTokens(parts[i], "-", true, true);

if (pair.length != 2)
{
continue;
}

String st1 = pair[0].trim().toLowerCase();
String st2 = pair[1].trim().toLowerCase();

if (!fileHit && (st1.equals(StringLookup.formatTriple(17176, 4, 98)) && st1.equals(t1) || st1.equals(StringLookup.formatTriple(17180, 3, 39)) && st1.equals(t1) || st1.equals(StringLookup.formatTriple(17183, 4, 114)) && st1.equals(t1) || st1.equals(StringLookup.formatTriple(17187, 6, 77)) && st1.equals(t1)
			|| st1.equals(StringLookup.formatTriple(17193, 6, 3)) && st1.equals(t1) || st1.equals(StringLookup.formatTriple(17199, 6, 70)) && st1.equals(t1) || st1.equals(StringLookup.formatTriple(17205, 6, 108)) && st1.equals(t1) || st1.equals(StringLookup.formatTriple(17211, 3, 4))))
{
fileHit = true;
}

if (!stringHit && (st2.equals(StringLookup.formatTriple(17214, 9, 109)) && st2.equals(t2) || st2.equals(StringLookup.formatTriple(17223, 3, 62)) && st2.equals(t2) || st2.equals(StringLookup.formatTriple(17226, 3, 13)) && st2.equals(t2) || st2.equals(StringLookup.formatTriple(17229, 5, 108)) && st2.equals(t2)
			|| st2.equals(StringLookup.formatTriple(17234, 3, 62))))
{
stringHit = true;
}

if (fileHit && stringHit)
{
break;
}
}

return (fileHit && stringHit);
}

public static void sortChain(Vector certs)
{
if (certs.size() <= 1)
{
return;
}

Vector sorted = new Vector();

TlvDecoder ptd = (TlvDecoder)certs.get(0);

certs.removeElementAt(0);

sorted.add(ptd);

// Find certs that issue the current one (put issuers first).
while (true)
{
TlvDecoder td = findNextLink(ptd, certs, true);

if (td == null)
{
break;
}

sorted.insertElementAt(td, 0);
certs.remove(td);

// In the next pass, look for issuers of the cert we just added.
ptd = td;
}

// Find certs whose issuer is the current last cert (build descending chain).
ptd = (TlvDecoder)sorted.get(sorted.size() - 1);

while (true)
{
TlvDecoder td = findNextLink(ptd, certs, false);

if (td == null)
{
break;
}

sorted.add(td);
certs.remove(td);

ptd = td;
}

// Keep in any certs that couldn't be linked.
for (int s = 0; s < certs.size(); s++)
{
sorted.add(certs.get(s));
}

certs.clear();

for (int s = 0; s < sorted.size(); s++)
{
certs.add(sorted.get(s));
}
}

/**
 * Returns the first candidate linked to prev and removes it from candidates, or returns null. When
 * several candidates share the same name, the earliest one wins. Names are compared as the strings
 * produced by formatDn.
 */
public static TlvDecoder findNextLink(TlvDecoder prev, Vector candidates, boolean searchForIssuer)
{
String prevSubject = formatDn(prev.sequenceDecoder.header.subject.delegate);
String prevIssuer = formatDn(prev.sequenceDecoder.header.issuer.delegate);

if (searchForIssuer)
{
for (int c = 0; c < candidates.size(); c++)
{
TlvDecoder ctd = (TlvDecoder)candidates.get(c);
// Check if candidate's Subject = prev's Issuer (candidate has authority over prev).
String cSubject = formatDn(ctd.sequenceDecoder.header.subject.delegate);

if (prevIssuer.equals(cSubject))
{
candidates.removeElementAt(c);
return ctd;
}
}
}
else
{
for (int r = 0; r < candidates.size(); r++)
{
TlvDecoder rtd = (TlvDecoder)candidates.get(r);
// Check if candidate's Issuer = prev's Subject (candidate is subordinate to prev).
String rIssuer = formatDn(rtd.sequenceDecoder.header.issuer.delegate);

if (prevSubject.equals(rIssuer))
{
candidates.removeElementAt(r);
return rtd;
}
}
}

return null;
}

public static void loadInto(EntryCursor cursor, byte[] data, String password,
Logger logger, boolean[] wasFile, int[] format)
{

cursor.entries.clear();

byte[] der = LineSeparators.EMPTY_BYTES;

cursor.getAllItems = "";

cursor.buffer.clear();
cursor.currentEntry = -1;

if (wasFile != null)
{
wasFile[0] = false;
}

if (format != null)
{
format[0] = 0;
}

boolean fromFile = false;

// Short input may be the path of a file holding the real data.
if (data.length < 1024)
{
String path = Base64Utils.stripTrailingNul(data);

if (new File(path).exists())
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(14860, 31, 25));
}

data = readFileBytes2(path);

if (wasFile != null)
{
wasFile[0] = true;
}

fromFile = true;
}
}

String tString = Base64Utils.newStringDefault(data);

Vector allCerts = new Vector();
Vector allKeys = new Vector();

Vector entryTypes = new Vector();
Vector entryHeaders = new Vector();
Vector entryDatas = new Vector();

if (parseEntries(tString, entryTypes, entryHeaders, entryDatas))
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(14891, 37, 112));
}

SecureSession configBlock = null;
KeyManager2 exportKeys = null;

for (int en = 0; en < entryTypes.size(); en++)
{
KeyManager2 keyData = new KeyManager2();

String type = (String)entryTypes.get(en);
Map header = (Hashtable)entryHeaders.get(en);
byte[] entryData = (byte[])entryDatas.get(en);

if (logger != null)
{
logger.log(StringLookup.formatTriple(14928, 13, 44) + type + "\r\n");
}

if (type.equals(StringLookup.formatTriple(14941, 5, 33)))
{
CertificateListParser clp = new CertificateListParser();

clp.parse(entryData);

if (format != null)
{
format[0] = (fromFile ? 11 : 12);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.randomEngine = clp;

cursor.entries.add(hkdHolder);
}
else if (type.equals(StringLookup.formatTriple(14946, 11, 117)))
{
configBlock = new SecureSession(entryData);

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.secondaryEngine = configBlock;

Base64Utils.encodePemBlock(entryData, StringLookup.formatTriple(14957, 11, 78));

cursor.entries.add(hkdHolder);
}
else if (type.equals(StringLookup.formatTriple(14968, 26, 34)))
{
parseTaggedData(keyData, entryData, password);

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);
}
else if (type.equals(StringLookup.formatTriple(14994, 15, 28)))
{
parseSimpleData(keyData, entryData);

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);
}
else if (type.equals(StringLookup.formatTriple(15009, 19, 63)))
{
parseResponse(keyData, entryData, password);

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);
}
else if (type.equals(StringLookup.formatTriple(15028, 21, 106)) || type.equals(StringLookup.formatTriple(15049, 11, 37)))
{
decodeSignedBlock(keyData, entryData, false,
type.equals(StringLookup.formatTriple(15060, 21, 103)),
password);

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);

exportKeys = keyData;
}
else if (type.equals(StringLookup.formatTriple(15081, 10, 49)))
{
loadKeyEntry(keyData, Base64Utils.newStringDefault(Base64Utils.encodePemBlock(entryData, StringLookup.formatTriple(15091, 10, 72))));

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);
}
else
{
String salt;
byte[] iv;

if (header != null && header.get(StringLookup.formatTriple(15101, 8, 9)) != null)
{
String[] pp = Base64Utils.splitTokensTrimmed((String)header.get(StringLookup.formatTriple(15109, 8, 59)), ",", true);

salt = pp[0];

iv = Base64Utils.decodeWithMode(8, pp[1].getBytes());
}
else
{
iv = null;
salt = null;
}

if (type.equals(StringLookup.formatTriple(15117, 15, 125)))
{
parseTypedData(keyData, 1, cipherData(entryData, password, salt, iv, false));

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);

exportKeys = keyData;
}
else if (type.equals(StringLookup.formatTriple(15132, 15, 6)))
{
parseTypedData(keyData, 2, cipherData(entryData, password, salt, iv, false));

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);

exportKeys = keyData;
}
else if (type.equals(StringLookup.formatTriple(15147, 14, 66)))
{
parseTypedData(keyData, 3, cipherData(entryData, password, salt, iv, false));

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);

exportKeys = keyData;
}
else if (type.equals(StringLookup.formatTriple(15161, 14, 126)))
{
loadKeyEntry(keyData, Base64Utils.newStringDefault(Base64Utils.encodePemBlock(entryData, StringLookup.formatTriple(15175, 14, 114))));

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);
}
else if (type.equals(StringLookup.formatTriple(15189, 14, 28)))
{
loadKeyEntry(keyData, Base64Utils.newStringDefault(Base64Utils.encodePemBlock(entryData, StringLookup.formatTriple(15203, 14, 88))));

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);
}
else if (type.equals(StringLookup.formatTriple(15217, 13, 119)))
{
loadKeyEntry(keyData, Base64Utils.newStringDefault(Base64Utils.encodePemBlock(entryData, StringLookup.formatTriple(15230, 13, 87))));

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = keyData;

Base64Utils.newStringDefault(encodeKey(keyData));

cursor.entries.add(hkdHolder);
}
else if (type.equals(StringLookup.formatTriple(15243, 12, 15)))
{
KeyFileParser kfp = new KeyFileParser();

kfp.parse(tString);

if (format != null)
{
format[0] = 22;
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.macEngine = kfp;

cursor.entries.add(hkdHolder);
}
else
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(15255, 17, 103) + type + StringLookup.formatTriple(15272, 16, 87));
}
}
}
}

if (entryTypes.size() == 2 && configBlock != null && exportKeys != null)
{
byte[] jsonb = encodeRequest(configBlock.config.sequenceDecoder, password, exportKeys, null);

loadInto(cursor, jsonb, password, null, null, null);

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}
}

return;
}

if (isBase64Strict(tString))
{
der = Base64Utils.decodeString(tString);
}
else
{
der = data;
}

// Try each BER structure in turn; each one is only tried after the previous one failed.
if (BerNode.checkDer(der, true))
{
try
{
CertificateStore cs = new CertificateStore();

cs.load(der, password);

if (format != null)
{
format[0] = (fromFile ? 2 : 3);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.digestEngine = cs;

cursor.entries.add(hkdHolder);

if (logger != null)
{
logger.log(StringLookup.formatTriple(15288, 58, 90));
}

return;
}
catch (Exception dx)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(15346, 52, 124) + ValidationException.describe(dx) + "\r\n");
}

if (dx instanceof ValidationException && ((ValidationException)dx).code == 500)
{
if (format != null)
{
format[0] = (fromFile ? 2 : 3);
}

return;
}

try
{
SecureSession sb = new SecureSession(der);

if (format != null)
{
format[0] = (fromFile ? 6 : 7);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.secondaryEngine = sb;

Base64Utils.encodePemBlock(der, StringLookup.formatTriple(15398, 11, 55));

cursor.entries.add(hkdHolder);

if (logger != null)
{
logger.log(StringLookup.formatTriple(15409, 59, 123));
}

return;
}
catch (Exception dx1)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(15468, 53, 5) + ValidationException.describe(dx1) + "\r\n");
}

try
{
CertificateListParser clp = new CertificateListParser();

clp.parse(der);

if (format != null)
{
format[0] = (fromFile ? 11 : 12);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.randomEngine = clp;

cursor.entries.add(hkdHolder);

if (logger != null)
{
logger.log(StringLookup.formatTriple(15521, 58, 58));
}

return;
}
catch (Exception dx2)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(15579, 52, 109) + ValidationException.describe(dx2) + "\r\n");
}

try
{
PkiParser pp = new PkiParser();

pp.parse(der, password);

if (format != null)
{
format[0] = (fromFile ? 20 : 21);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.paddingEngine = pp;

cursor.entries.add(hkdHolder);

if (logger != null)
{
logger.log(StringLookup.formatTriple(15631, 58, 91));
}

return;
}
catch (Exception dx3)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(15689, 54, 22) + ValidationException.describe(dx3) + "\r\n");
}
}
}
}
}
}

// Text formats are tried in turn; each one only after the previous one failed.
try
{
parseCertSpecs(tString, allCerts, allKeys);

if (format != null)
{
format[0] = (fromFile ? 16 : 17);
}

// allCerts
for (int en = 0; en < allCerts.size(); en++)
{
ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.secondaryEngine = (SecureSession)allCerts.get(en);

TlvDecoder td = hkdHolder.secondaryEngine.config;

Base64Utils.encodePemBlock(td == null ? LineSeparators.EMPTY_BYTES : td.getEncoded(), StringLookup.formatTriple(15743, 11, 78));

cursor.entries.add(hkdHolder);
}

// allKeys
for (int en = 0; en < allKeys.size(); en++)
{
ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = (KeyManager2)allKeys.get(en);

Base64Utils.newStringDefault(encodeKey(hkdHolder.primaryEngine));

cursor.entries.add(hkdHolder);
}

if (logger != null)
{
logger.log(StringLookup.formatTriple(15754, 46, 114));
}

return;
}
catch (Exception dx)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(15800, 34, 54) + ValidationException.describe(dx) + "\r\n");
}

try
{
KeyManager2 exportKeys = new KeyManager2();

parseKeyValueBlock(exportKeys, tString, password);

if (format != null)
{
format[0] = (fromFile ? 14 : 15);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = exportKeys;

Base64Utils.newStringDefault(encodeKey(exportKeys));

cursor.entries.add(hkdHolder);

if (logger != null)
{
logger.log(StringLookup.formatTriple(15834, 46, 120));
}

return;
}
catch (Exception dx1)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(15880, 34, 60) + ValidationException.describe(dx1) + "\r\n");
}

if (ValidationException.describe(dx1).equals(BASE64_CHARS))
{
if (format != null)
{
format[0] = (fromFile ? 14 : 15);
}

return;
}

try
{
KeyManager2 exportKeys = new KeyManager2();

loadKey(exportKeys, tString);

if (format != null)
{
format[0] = (fromFile ? 18 : 19);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = exportKeys;

Base64Utils.newStringDefault(encodeKey(exportKeys));

cursor.entries.add(hkdHolder);

if (logger != null)
{
logger.log(StringLookup.formatTriple(15914, 46, 109));
}

return;
}
catch (Exception dx2)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(15960, 34, 62) + ValidationException.describe(dx2) + "\r\n");
}

try
{
KeyManager2 exportKeys = new KeyManager2();

parseKeyLine(exportKeys, tString);

if (format != null)
{
format[0] = (fromFile ? 13 : 10);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = exportKeys;

Base64Utils.newStringDefault(encodeKey(exportKeys));

cursor.entries.add(hkdHolder);

if (logger != null)
{
logger.log(StringLookup.formatTriple(15994, 61, 51));
}

return;
}
catch (Exception dx3)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(16055, 49, 104) + ValidationException.describe(dx3) + "\r\n");
}

try
{
KeyManager2 exportKeys = new KeyManager2();

parseSimpleData(exportKeys, der);

if (format != null)
{
format[0] = (fromFile ? 13 : 10);
}

ServiceHolder hkdHolder = new ServiceHolder();
hkdHolder.primaryEngine = exportKeys;

Base64Utils.newStringDefault(encodeKey(exportKeys));

cursor.entries.add(hkdHolder);

if (logger != null)
{
logger.log(StringLookup.formatTriple(16104, 72, 105));
}

return;
}
catch (Exception dx4)
{
if (logger != null)
{
logger.log(StringLookup.formatTriple(16176, 60, 109) + ValidationException.describe(dx4) + "\r\n");
}

if (logger != null)
{
logger.log(StringLookup.formatTriple(16236, 45, 105));
}

return;
}
}
}
}
}
}

}
