package com.solvenix.pdf;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of the items of a view or document that remembers whether it was ever changed.
 */
public class ItemList<T> extends ArrayList<T>
{
    private boolean modified;

    public ItemList()
    {
    }

    public ItemList(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * @return the first item, or null when the list is empty
     */
    public T getFirst()
    {
        return isEmpty() ? null : get(0);
    }

    /**
     * @return the last item, or null when the list is empty
     */
    public T getLast()
    {
        return isEmpty() ? null : get(size() - 1);
    }

    /**
     * True once an item was added, set or removed.
     */
    public boolean isModified()
    {
        return modified;
    }

    @Override
    public boolean add(T item)
    {
        modified = true;
        return super.add(item);
    }

    @Override
    public void add(int index, T item)
    {
        modified = true;
        super.add(index, item);
    }

    @Override
    public boolean addAll(Collection<? extends T> items)
    {
        modified = true;
        return super.addAll(items);
    }

    @Override
    public T set(int index, T item)
    {
        modified = true;
        return super.set(index, item);
    }

    @Override
    public T remove(int index)
    {
        modified = true;
        return super.remove(index);
    }

    @Override
    public boolean remove(Object item)
    {
        modified = true;
        return super.remove(item);
    }

    @Override
    public void clear()
    {
        modified = true;
        super.clear();
    }
}
