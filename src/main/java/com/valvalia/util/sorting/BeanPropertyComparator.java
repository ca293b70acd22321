package com.valvalia.util.sorting;

import java.util.Comparator;

/**
 * Sorts beans by one named property read through BeanPropertyUtil; String values compare
 * case-insensitively and the sign is flipped for descending order.
 */
public class BeanPropertyComparator implements Comparator {

	public BeanPropertyComparator (String property) {
		this(property, null, true);
	}

	public BeanPropertyComparator (String property, boolean ascendingOrder) {
		this(property, null, ascendingOrder);
	}

	public BeanPropertyComparator (String property, Comparator comparator, boolean ascendingOrder) {
		this.property = property;
		this.comparator = comparator;
		this.ascendingOrder = ascendingOrder;
	}

	/**
	 * Throws IllegalArgumentException when either bean has no readable property of that name.
	 */
	public int compare (Object o1, Object o2) throws IllegalArgumentException{
		Object p1 = BeanPropertyUtil.getProperty(property, o1);
		Object p2 = BeanPropertyUtil.getProperty(property, o2);
		int outPut = 0;
		// With no comparator, Strings are lowercased first, so "Apple" and "apple" compare as
		// equal.
		if(comparator == null){
			if(p1 != null && p1 instanceof String)
				p1 = p1.toString().toLowerCase();
			if(p2 != null && p2 instanceof String)
					p2 = p2.toString().toLowerCase();
			if(p1 != null && p1 instanceof Comparable && p2 != null){
				outPut = ((Comparable)p1).compareTo(p2);
			}else if(p2 != null && p2 instanceof Comparable && p1 != null){
				// Compared from the second value, so the sign is turned back.
				outPut = -Integer.signum(((Comparable)p2).compareTo(p1));
			}else{
				// Neither value is Comparable, or one is null, so the String.valueOf forms are
				// compared; a null value becomes "null".
				String s1 = String.valueOf(p1);
				String s2 = String.valueOf(p2);
				outPut = s1.compareTo(s2);
			}
		}else{
			outPut = comparator.compare(p1, p2);
		}
		// Only the sign of the result matters to callers, so any negation that keeps the sign
		// reversed is enough.
		if(!ascendingOrder){
			// reverse the sign without overflowing on Integer.MIN_VALUE
			outPut = -((outPut) | (outPut >>> 1));
		}
		return outPut;
	}

	private boolean ascendingOrder = true;
	private String property;
	private Comparator comparator;
}
