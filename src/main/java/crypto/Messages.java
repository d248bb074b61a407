package crypto;

/**
 * One directory server's defaults for HostResolver: its id, key and CA list. Its texts are in
 * the hidden string table.
 */
public final class Messages {
    public static String label;
    public static String banner;
    public static String footer;
}
