/*
 * List over ConvertingList that stores KeyEntry records inside and hands out ConfigHolder
 * wrappers: convertIn unwraps a holder to its config and convertOut wraps an entry in a new
 * ConfigHolder on each call. addAll clones each incoming ConfigHolder before inserting it at
 * successive positions, and clone builds a new list from clones of every stored entry while
 * keeping the readOnly flag.
 */
package crypto;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class DeepCopyList extends ConvertingList implements Cloneable
{
    public DeepCopyList(List list, boolean readOnly)
    {
        super(list, readOnly);
    }

    @Override
    public boolean addAll(int index, Collection collection)
    {
        if (readOnly)
        {
            // Read-only lists reject bulk additions before anything is inserted.
            throw new UnsupportedOperationException(StringDecoder.xorDecode("", 0, 40, 120));
        }
        int position = index;
        boolean changed = false;
        Iterator iterator = collection.iterator();

        // The result is decided up front: true whenever the collection has at least one element.
        if (iterator.hasNext())
        {
            changed = true;
        }

        while (iterator.hasNext())
        {
            try
            {
                // the position advances before the copy is made
                add(position++, (ConfigHolder)((ConfigHolder)iterator.next()).clone());
            }
            catch (CloneNotSupportedException e)
            {
                Object next = iterator.next();
                add(position++, next);
            }
        }

        return changed;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        Vector copies = new Vector();

        // get returns a ConfigHolder here, which getRecord unwraps so the KeyEntry itself can be
        // cloned.
        for (int i = 0; i < super.size(); ++i)
        {
            KeyEntry entry = this.getRecord((ConfigHolder)get(i));
            copies.add(entry.clone());
        }

        return new DeepCopyList(copies, readOnly);
    }

    @Override
    public boolean addAll(Collection collection)
    {
        // Appending delegates to the indexed form with the current size as the insertion point.
        return addAll(super.size(), collection);
    }

    @Override
    public int size()
    {
        int count = super.size();
        return count;
    }

    @Override
    public Object convertIn(Object value)
    {
        KeyEntry entry = this.getRecord((ConfigHolder)value);
        Object result = entry;
        return result;
    }

    @Override
    public Object convertOut(Object value)
    {
        KeyEntry entry = (KeyEntry)value;
        ConfigHolder holder = new ConfigHolder(entry);
        ConfigHolder result = holder;
        return result;
    }

    public KeyEntry getRecord(ConfigHolder holder)
    {
        KeyEntry entry = holder.config;
        return entry;
    }
}
