package com.valvalia.util.sorting;

/**
 * One sort key: the bean property name and its direction.
 */
public abstract interface ISortDetail
{
    public abstract String getField();

    public abstract boolean isAscending();
}
