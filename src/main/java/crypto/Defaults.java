package crypto;

public class Defaults {
    /** A connection's session id before the server gives one. */
    public static final String SESSION_ID = "";
}
