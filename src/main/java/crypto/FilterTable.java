package crypto;

import java.util.Vector;

/**
 * Dynamic table of the header compression: entries from index 1, the newest first; trimTo evicts
 * the oldest until the entries' size (name, value and 32 bytes each) fits.
 */
public class FilterTable {
    public Vector entries = new Vector();

    public FilterTable() {
        reset();
    }

    public void reset() {
        entries.clear();
        entries.add(null);
    }

    public NameValuePair getEntry(int index) {
        return (NameValuePair) entries.get(index);
    }

    public void addEntry(String name, String value) {
        entries.add(1, new NameValuePair(name, value));
    }

    public int size() {
        int size = 0;
        for (int i = 1; i < entries.size(); i++) {
            NameValuePair e = (NameValuePair) entries.get(i);
            size += e.name.length() + e.value.length() + 32;
        }
        return size;
    }

    public void trimTo(int maxSize) {
        while (entries.size() > 1 && size() > maxSize) {
            entries.remove(entries.size() - 1);
        }
    }
}
