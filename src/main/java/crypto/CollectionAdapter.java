/*
 * Presents a raw Collection as a Collection of OUT_T by converting each element on the way in with
 * convertIn and on the way out with convertOut, which subclasses supply. Null passes through
 * unconverted in both directions. add, clear, remove, removeAll and retainAll throw
 * UnsupportedOperationException when readOnly is set, and addAll throws a RuntimeException
 * whatever the flag. Reads and iteration go straight to the wrapped collection, so they reflect
 * its current contents.
 */
package crypto;

import java.util.Collection;
import java.util.Iterator;

public abstract class CollectionAdapter<OUT_T, IN_T> implements Collection<OUT_T>
{
	public Collection collection = null;
	public boolean readOnly = false;
	public abstract IN_T convertIn(OUT_T value);
	public abstract OUT_T convertOut(IN_T value);
	public CollectionAdapter(Collection collection, boolean readOnly)
	{
		this.collection = null;
		this.readOnly = false;
		this.collection = collection;
		this.readOnly = readOnly;
		return;
	}
	public boolean add(OUT_T o)
	{
		boolean flag = false;
		if (readOnly)
		{
			throw new UnsupportedOperationException(IntTextJoiner.concatInts(0, 40, 87));
		}
		// The element is stored in converted form, so the wrapped collection holds IN_T values.
		flag = collection.add(toInner(o));
		return flag;
	}
	public boolean addAll(Collection<? extends OUT_T> c)
	{
		RuntimeException e = new RuntimeException(IntTextJoiner.concatInts(40, 30, 74));
		throw e;
	}
	public void clear()
	{
		if (readOnly)
		{
			throw new UnsupportedOperationException(IntTextJoiner.concatInts(70, 40, 22));
		}
		collection.clear();
		return;
	}
	public boolean contains(Object o)
	{
		return collection.contains(toInner((OUT_T)o));
	}
	public boolean containsAll(Collection c)
	{
		for (Object item : c)
		{
			if (!contains(item))
			{
				return false;
			}
		}
		return true;
	}
	public boolean isEmpty()
	{
		return collection.isEmpty();
	}
	public Iterator<OUT_T> iterator()
	{
		return new TransformingIterator<OUT_T, IN_T>(collection.iterator(), readOnly)
		{
			public OUT_T convert(IN_T value)
			{
				return convertOut(value);
			}
		};
	}
	public boolean remove(Object o)
	{
		boolean flag = false;
		if (readOnly)
		{
			throw new UnsupportedOperationException(IntTextJoiner.concatInts(110, 40, 29));
		}
		flag = collection.remove(toInner((OUT_T)o));
		return flag;
	}
	public boolean removeAll(Collection c)
	{
		boolean flag = false;
		if (readOnly)
		{
			throw new UnsupportedOperationException(IntTextJoiner.concatInts(150, 40, 24));
		}
		for (Object item : c)
		{
			// Returns true if at least one element was removed, false if none matched.
			if (remove(item))
			{
				flag = true;
			}
		}
		return flag;
	}
	/**
	 * Removes through the iterator of the wrapped collection while iterating over it.
	 */
	public boolean retainAll(Collection c)
	{
		boolean flag = false;
		if (readOnly)
		{
			throw new UnsupportedOperationException(IntTextJoiner.concatInts(190, 40, 103));
		}
		Iterator it = collection.iterator();
		while (it.hasNext())
		{
			// Each wrapped element is converted out, so membership in c is tested in OUT_T form.
			OUT_T item = toOuter((IN_T)it.next());
			if (!c.contains(item))
			{
				it.remove();
				flag = true;
			}
		}
		return flag;
	}
	public int size()
	{
		return collection.size();
	}
	public Object[] toArray()
	{
		return toArray(new Object[size()]);
	}
	public final OUT_T toOuter(IN_T value)
	{
		return (value == null) ? null : convertOut(value);
	}
	public final IN_T toInner(OUT_T value)
	{
		return (value == null) ? null : convertIn(value);
	}
	public <T> T[] toArray(T[] data)
	{
		// A too-small array is replaced by a new Object[] of exact size, not one of the caller's
		// component type.
		if (data.length < size())
		{
			data = (T[])new Object[size()];
		}
		int i = 0;
		Iterator<OUT_T> it = iterator();
		while (it.hasNext())
		{
			data[i] = (T)it.next();
			i = i + 1;
		}
		// When the array has spare room, the slot after the last element is set to null, e.g. size
		// 2 into length 5 nulls index 2.
		if (data.length > size())
		{
			data[size()] = null;
		}
		return data;
	}
}
