/*
 * Adapts a ListIterator of one element type to another. Reads turn inner elements into outer ones
 * through the inherited convert, and writes map outer values back through toInner. Index and
 * position queries are delegated unchanged, and null elements pass through in both directions
 * without conversion.
 */
package crypto;

import java.util.ListIterator;

public abstract class ConvertingListIterator<OUT_T,IN_T> extends TransformingIterator<OUT_T,IN_T> implements ListIterator<OUT_T> {
    public ListIterator<IN_T> inner = null;

    public ConvertingListIterator(ListIterator<IN_T> inner, boolean readOnly) {
        super(inner,readOnly);
        this.inner = inner;
    }

    // Converts an outer element back to the wrapped iterator's element type.
    protected abstract IN_T toInner(OUT_T value);

    @Override
    public void add(OUT_T t) {
        inner.add(t == null ? null : toInner(t));
    }

    @Override
    public boolean hasPrevious() {
        return inner.hasPrevious();
    }

    @Override
    public int nextIndex() {
        return inner.nextIndex();
    }

    @Override
    public OUT_T previous() {
        IN_T prev = inner.previous();
        return prev == null ? null : convert(prev);
    }

    @Override
    public int previousIndex() {
        return inner.previousIndex();
    }

    @Override
    public void set(OUT_T t) {
        // set is refused when the iterator was built read-only.
        if (readOnly) throw new UnsupportedOperationException(IteratorStrings.packInts(150,46,119));
        inner.set(t == null ? null : toInner(t));
    }
}
