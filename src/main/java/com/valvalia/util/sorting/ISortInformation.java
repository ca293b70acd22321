package com.valvalia.util.sorting;

/**
 * The secondary detail may be null when only one key is used.
 */
public abstract interface ISortInformation
{
    public abstract ISortDetail getPrimarySortDetail();

    public abstract ISortDetail getSecondarySortDetail();
}
