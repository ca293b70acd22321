package com.valvalia.util.sorting;

/**
 * Supplies the sort keys for a result set.
 */
public abstract interface ISortMapper
{
    public abstract ISortInformation getSortingInformation();
}
