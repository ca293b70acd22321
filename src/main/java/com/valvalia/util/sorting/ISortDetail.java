/*
 * Names one bean property to sort on and its direction.
 */
package com.valvalia.util.sorting;

public interface ISortDetail
{
    public String getField();

    public boolean isAscending();
}
