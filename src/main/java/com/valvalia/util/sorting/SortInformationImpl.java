/*
 * Holds a primary and a secondary sort detail fixed at construction; SortingManager.sort needs the
 * primary non-null but accepts a null secondary.
 */
package com.valvalia.util.sorting;

public class SortInformationImpl implements ISortInformation
{
    private ISortDetail primarySortDetail;
    private ISortDetail secondarySortDetail;

    public SortInformationImpl(ISortDetail primarySortDetail, ISortDetail secondarySortDetail)
    {
        this.primarySortDetail = primarySortDetail;
        this.secondarySortDetail = secondarySortDetail;
    }

    public ISortDetail getPrimarySortDetail()
    {
        return primarySortDetail;
    }

    public ISortDetail getSecondarySortDetail()
    {
        return secondarySortDetail;
    }
}
