package crypto;

/**
 * Message2's JSON reader and writer under the names its callers use for walking parsed entries.
 */
public class JsonStreamWriter extends Message2 {

    public JsonStreamWriter(Object data, Object provider) {
        super(data, provider);
    }

    /** Moves to the entry at path; false when there is none. */
    public boolean select(String path) {
        return hasName(path);
    }

    public String currentName() {
        return getLastName();
    }

    public String currentValue() {
        return getLastValue();
    }

    /** The value type of the current entry as writeValue takes it: 2 text, 3 number, 4 boolean, 5 null, 1 other. */
    public int currentKind() {
        String v = getLastValue().trim();
        if (v.equals("true") || v.equals("false")) {
            return 4;
        }
        if (v.equals("null")) {
            return 5;
        }
        if (v.startsWith("{") || v.startsWith("[")) {
            return 1;
        }
        try {
            Double.parseDouble(v);
            return 3;
        } catch (NumberFormatException e) {
            return 2;
        }
    }

    public void setLevel(int level) {
        setIndent(level);
    }

    public void setCompact(boolean compact) {
        setPrettyPrint(!compact);
    }
}
