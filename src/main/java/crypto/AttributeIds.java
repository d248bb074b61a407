package crypto;

/**
 * The attribute OIDs key entries are tagged with; their texts are in the hidden string table.
 */
public class AttributeIds {
    public static String ATTR_PEM;
    public static String ATTR_SECURITY_LEVEL;
    public static String ATTR_CERT_POLICIES;
    public static String ATTR_RAW_EXTENSION;
}
