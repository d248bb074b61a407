package crypto;

/**
 * The object identifiers of the distinguished-name attributes CryptoUtil gives short labels to;
 * their texts are in the hidden string table.
 */
public class NameAttributes {
    public static String EMAIL;
    public static String COMMON_NAME;
    public static String COUNTRY;
    public static String LOCALITY;
    public static String STATE;
    public static String SIX_CHAR_ALIAS_ATTRIBUTE;
    public static String ORGANIZATION;
    public static String ORGANIZATIONAL_UNIT;
    public static String TITLE;
    public static String TEN_CHAR_ALIAS_ATTRIBUTE;
    public static String FIVE_CHAR_ALIAS_ATTRIBUTE;
    public static String SURNAME;
    public static String GIVEN_NAME;
    public static String INITIALS;
    public static String DOMAIN_COMPONENT;
    public static String THREE_CHAR_ALIAS_ATTRIBUTE;
    public static String TWELVE_CHAR_ALIAS_ATTRIBUTE;
}
