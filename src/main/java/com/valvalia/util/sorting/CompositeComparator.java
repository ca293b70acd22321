package com.valvalia.util.sorting;

import java.util.Comparator;

/**
 * Orders by the primary comparator and, where it finds two items equal, by the secondary one.
 * A null secondary leaves such ties as they are.
 */
public class CompositeComparator implements Comparator
{
    private final Comparator primary;
    private final Comparator secondary;

    /**
     * primary must not be null; secondary may be.
     */
    public CompositeComparator(Comparator primary, Comparator secondary)
    {
        this.primary = primary;
        this.secondary = secondary;
    }

    public int compare(Object o1, Object o2)
    {
        // The secondary only breaks primary ties. For example, by length then alphabetically: "b"
        // < "ab" < "ba".
        int result = primary.compare(o1, o2);
        if (result == 0 && secondary != null)
            result = secondary.compare(o1, o2);
        return result;
    }
}
