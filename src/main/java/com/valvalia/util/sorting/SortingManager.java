/*
 * Sorts a list in place by one or two bean properties, turning ISortInformation into a
 * CompositeComparator built from BeanPropertyComparators and passing it to Collections.sort.
 */
package com.valvalia.util.sorting;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortingManager {

	public static void sort(List result, ISortInformation sortInformation){
		final ISortDetail sortDetail = sortInformation.getPrimarySortDetail();
		final ISortDetail secondarySortDetail = sortInformation.getSecondarySortDetail();
		// Only the field of the secondary detail is used, and the primary's direction governs both
		// properties; a null secondary becomes a null field2.
		doSort(result, sortDetail.getField(), secondarySortDetail == null ? null : secondarySortDetail.getField(), sortDetail.isAscending());
	}

    static public void doSort( List searchBaseTos, String field, String field2, boolean ascending ) {
        if (searchBaseTos != null) {
            final Comparator comparator = new CompositeComparator(new BeanPropertyComparator(field, ascending),
                    field2 == null ? null : new BeanPropertyComparator(field2, ascending));
            Collections.sort(searchBaseTos, comparator);
        }
    }

}
