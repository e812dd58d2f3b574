package com.solvenix.pdf;

import java.util.ArrayList;

/**
 * A list of the items of a view or document that remembers whether an item was ever added to it.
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
     * True once an item was added with add(item).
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
}
