/*
 * Adapts an untyped iterator, casting each element to the input type and handing it to the
 * subclass's convert method.
 */
package crypto;

public abstract class TransformingIterator<OUT_T, IN_T>
implements java.util.Iterator<OUT_T> {

    public java.util.Iterator delegate = null;
    public boolean readOnly = false;

    public TransformingIterator(
        java.util.Iterator baseIterator,
        boolean isReadOnly)
    {
        this.delegate = baseIterator;
        this.readOnly = isReadOnly;
    }

    @Override
    public boolean hasNext() {
        return this.delegate.hasNext();
    }

    @Override
    @SuppressWarnings("unchecked")
    public OUT_T next() {
        IN_T e = (IN_T)this.delegate.next();
        // Null elements pass through as null without calling convert.
        return (e == null)? null:convert(e);
    }

    @Override
    public void remove() {
        // Read-only iterators refuse removal; otherwise removal goes to the wrapped iterator.
        if (this.readOnly) throw 
            new UnsupportedOperationException(
                    IntTextJoiner.packInts(196, 46, 107));
        this.delegate.remove();
    }
    
    public abstract OUT_T convert(IN_T value);
    
}
