/*
 * Supplies a primary sort detail and an optional secondary one.
 */
package com.valvalia.util.sorting;

public interface ISortInformation
{
    public ISortDetail getPrimarySortDetail();

    public ISortDetail getSecondarySortDetail();
}
