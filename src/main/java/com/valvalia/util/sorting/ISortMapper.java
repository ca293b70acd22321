/*
 * Lets an object supply the ISortInformation that SortingManager.sort takes.
 */
package com.valvalia.util.sorting;

public interface ISortMapper
{
    public ISortInformation getSortingInformation();
}
