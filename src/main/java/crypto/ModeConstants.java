package crypto;

/** Names of the compression mode; their texts are in the hidden string table. */
public class ModeConstants {
    public static String MODE_NAME;
    public static String MODE_VALUE;
}
