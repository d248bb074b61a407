package crypto;

import java.util.prefs.Preferences;

/**
 * Reads a named value under a key of the system's settings store: on Java that is the JDK's
 * Preferences (the current user's tree for root 0x80000001, the system tree otherwise); "" when
 * the key or value is not there.
 */
public final class TextFormatter {
    public static String format(int root, String key, String name) {
        try {
            Preferences tree = root == 0x80000001 ? Preferences.userRoot() : Preferences.systemRoot();
            String path = key.replace('\\', '/');
            if (!tree.nodeExists(path))
                return "";
            return tree.node(path).get(name, "");
        } catch (Exception e) {
            return "";
        }
    }
}
