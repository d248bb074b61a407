package crypto;

import java.util.AbstractList;
import java.util.List;

/**
 * A list view over another list whose elements are mapped out through convertOut and back in
 * through convertIn (as ConvertingListIterator does for iterators); a read-only view refuses
 * changes.
 */
public abstract class ConvertingList extends AbstractList<Object> {
    public List list;
    public boolean readOnly;

    public ConvertingList(List list, boolean readOnly) {
        this.list = list;
        this.readOnly = readOnly;
    }

    // Maps an element of this view to the wrapped list's element.
    public abstract Object convertIn(Object elt);

    // Maps an element of the wrapped list to this view's element.
    public abstract Object convertOut(Object elt);

    private void checkWritable() {
        if (readOnly) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Object get(int index) {
        Object elt = list.get(index);
        return elt == null ? null : convertOut(elt);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Object set(int index, Object elt) {
        checkWritable();
        Object old = list.set(index, elt == null ? null : convertIn(elt));
        return old == null ? null : convertOut(old);
    }

    @Override
    public void add(int index, Object elt) {
        checkWritable();
        list.add(index, elt == null ? null : convertIn(elt));
    }

    @Override
    public Object remove(int index) {
        checkWritable();
        Object old = list.remove(index);
        return old == null ? null : convertOut(old);
    }
}
