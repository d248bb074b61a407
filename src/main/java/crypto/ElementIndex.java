/*
 * Keeps NamedValue entries in groups and finds one by name, newest group first. add appends to the
 * open group, creating and registering it on first use; if pendingNulls is set at that moment,
 * pendingNulls minus one null placeholder groups are inserted before it and the counter is reset.
 */
package crypto;

import java.util.ArrayList;
import java.util.List;

public class ElementIndex {
    public int pendingNulls = 0;
    public List<NamedValue> currentList;
    public List<List<NamedValue>> lists = new ArrayList<List<NamedValue>>();

    public void add(NamedValue value) {
        if (currentList == null) {
            if (pendingNulls > 0) {
                for (int i = 0; i < pendingNulls - 1; ++i) {
                    lists.add(null);
                }
                pendingNulls = 0;
            }

            currentList = new ArrayList<NamedValue>();
            lists.add(currentList);
        }

        currentList.add(value);
    }

    // Searches the most recently added groups first
    public NamedValue findByName(String name) {
        if (name == null) name = "";

        for (int i = lists.size() - 1; i >= 0; --i) {
            List<NamedValue> group = lists.get(i);
            // Null placeholder groups are skipped; within a group the earliest match wins.
            if (group == null) continue;

            for (int j = 0; j < group.size(); ++j) {
                NamedValue v = group.get(j);
                if (name.equals(v.name)) {
                    return v;
                }
            }
        }

        return null;
    }
}
