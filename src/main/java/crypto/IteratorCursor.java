/*
 * Wraps an Iterator so callers advance with moveNext and read the element from current, which
 * keeps its last value once the iterator is exhausted.
 */
package crypto;

import java.util.Iterator;

public class IteratorCursor {
    public Iterator iterator = null;
    public Object current = null;

    public IteratorCursor(Iterator iterator) {
        this.iterator = iterator;
    }

    public boolean moveNext() {
        if (!this.iterator.hasNext()) {
            return false;
        }
        this.current = this.iterator.next();
        return true;
    }
}
