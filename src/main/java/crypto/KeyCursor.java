package crypto;

import java.util.Enumeration;

/**
 * Walks the keys of a table: each moveNext puts the next key in current.
 */
public class KeyCursor {
    public Object current;
    private final Enumeration keys;

    public KeyCursor(Enumeration keys) {
        this.keys = keys;
    }

    public boolean moveNext() {
        if (!keys.hasMoreElements()) {
            return false;
        }
        current = keys.nextElement();
        return true;
    }
}
