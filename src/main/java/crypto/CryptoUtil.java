package crypto;
import java.util.Hashtable;

public class CryptoUtil
{
   /**
    * The array of bit masks.
    */
   public static final int BIT_MASKS[] =
   { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

   public static final String stringTable[] =
   { StringConstants.decode( 0, 18, 102 ), StringConstants.decode( 18, 18, 118 ),
         StringConstants.decode( 36, 14, 77 ), StringConstants.decode( 50, 15, 18 ),
         StringConstants.decode( 65, 13, 30 ), StringConstants.decode( 78, 19, 93 ),
         StringConstants.decode( 97, 11, 122 ), StringConstants.decode( 108, 15, 10 ) };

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

   public static final String BASE64_CHARS = StringConstants.decode( 389, 58, 56 );

   public static final String ENCODED_5 = StringConstants.decode( 447, 19, 75 );

   public static final String RECORD_SEPARATOR = StringConstants.decode( 466, 19, 69 );

   public static final String TYPE_3C_ID = StringConstants.decode( 485, 19, 80 );

   public static final String FILE_SCHEME = StringConstants.decode( 504, 7, 12 );

   public static final String CONFIG_PATH = StringConstants.decode( 511, 7, 86 );

   public static final String PKCS_TYPE_LABEL = StringConstants.decode( 518, 11, 72 );

   public static final String CONFIG_DEFAULT = StringConstants.decode( 529, 9, 17 );

   /**
    * Both patterns are compiled once during class loading, after their source strings, which are
    * declared above them.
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

   public static Object lock = new Object();

   /**
    * Runs after every static field above has been set, so the decoded strings are ready when the
    * aliases are added.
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
      // Hashtable is synchronized, so single put and get calls are atomic without external
      // locking.
      Hashtable result = new Hashtable<>();
      if ((text != null) && (text.length() > 0)) {
         int x = 0;
         // The loop runs only while a ':' exists after position x but not at index 0, so text
         // starting with ':' yields no entries and null.
         while ((x < text.length()) && (text.indexOf(':', x) > 0)) {
            String value = "";
            String name = "";
            // The name runs up to the next ':', which the loop condition guarantees exists, so
            // this scan cannot run past the end.
            for(;text.charAt(x)!=':';x++) {
               name = TextUtil.builder(name).append(text.charAt(x)).toString();
            }
            // Skips the ':' and any spaces after it; the value starts at the first other
            // character.
            do {
               x++;
            } while ((x < text.length()) && (text.charAt(x)==' '));
            // A value ends at a CR; a lone LF does not end it and stays in the value.
            while ((x<text.length()) && (text.charAt(x)!='\r')) {
               // Backslash, CR, LF is dropped as a whole and the value continues on the next line.
               // For "a: x\\\r\ny\r\n" the value is "xy".
               if((text.charAt(x)=='\\')&&(x+2 < text.length())
                  &&(text.charAt(x+1)=='\r')&&(text.charAt(x+2)=='\n')){
                  x += 3;
                  continue;
               }
               value = TextUtil.builder(value).append(text.charAt(x)).toString();
               x++;
            }
            // Steps over the CR LF pair. If the text ends without one, x goes past the length and
            // the outer loop stops.
            x += 2;
            name = name.trim();
            value = value.trim();
            // A name seen again replaces the earlier value. Hashtable rejects null keys and
            // values, but name and value are never null here.
            result.put(name,value);
         }
      }
      // An empty map is reported as null, the same as for null or empty text, so callers must
      // check for null rather than for size.
      if (result.size() <= 0) {
         return null;
      }
      return result;
   }

}
