package crypto;

import java.util.Hashtable;

public class HashtableUtil {

    public static KeyCursor keyCursor(Hashtable table) {
        return new KeyCursor(table.keys());
    }
}
