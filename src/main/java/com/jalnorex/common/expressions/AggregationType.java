/*
 * Defines a closed set of aggregation types, each pairing a function name for aggregating across
 * time with one for aggregating across elements, plus a coalescing function, and identified by a
 * one-letter tag. The private constructor means only the static constants exist, so callers obtain
 * instances through the make, makeByTag and makeByName factories. These search the valid array and
 * fall back to nilnil instead of throwing when nothing matches. Equality and hashing rest on the
 * tag alone, and aliases such as sum, qnt and lbl are further references to constants already in
 * that array.
 */
package com.jalnorex.common.expressions;

public final class AggregationType {

  	/**
  	 * Tag letter; the 26 constants use 26 distinct uppercase letters, so the tag alone identifies
  	 * a type.
  	 */
  	private char _id;
    private String _timeFunction;
    private String _elementFunction;
    private String _coalesceFunction;

    private AggregationType(char id, String time, String element,
    		String coalesce) {
    	_id = id;
    	_timeFunction = time;
    	_elementFunction = element;
    	_coalesceFunction = coalesce;
    }

    public char getId() {
    	return _id;
    }

    /**
     * Get the function name associated with this aggregation type: the
     * time function name followed by the element function name.
     *
     * @return a string containing the identifying name of the aggregation
     *     type
     */
    public String getName() {
    	// Plain concatenation, e.g. summax gives "summax" and cntcnt gives "countcount";
    	// makeByName matches against these strings.
    	return _timeFunction + _elementFunction;
    }

    /**
     * Get the function name used to aggregate values across time.
     *
     * @return a string containing the name of the time aggregation function
     */
    public String time() {
        return _timeFunction;
    }

    /**
     * Get the function name used to aggregate values across elements.
     *
     * @return a string containing the name of the element aggregation
     *     function
     */
    public String element() {
    	return _elementFunction;
    }

    /**
     * Get the function name used to coalesce aggregate values from multiple
     * elements into a single value
     *
     * @return a string containing the name of the element coalescing
     *     function
     */
    public String coalesce() {
        return _coalesceFunction;
    }

    public int hashCode() {
    	// Uses the tag's char code, e.g. 'S' hashes to 83, which keeps hashCode consistent with
    	// the id-only equals.
    	return _id;
    }

    public boolean equals( AggregationType o) {
     	return o._id == _id;
    }

    public boolean equals( Object o) {
     	return o instanceof AggregationType && equals((AggregationType)o);
    }

    /**
     * The coalesce name follows the element function: sum and avg use vsum, min uses vmin, max
     * uses vmax and nil uses coalesce, except that maxnil uses vlabel.
     */
    public static final AggregationType sumsum = new AggregationType(
            'S', "sum", "sum", "vsum" );
    public static final AggregationType summin = new AggregationType(
            'I', "sum", "min", "vmin" );
    public static final AggregationType sumavg = new AggregationType(
            'J', "sum", "avg", "vsum" );
    public static final AggregationType summax = new AggregationType(
            'K', "sum", "max", "vmax" );
    public static final AggregationType sumnil = new AggregationType(
            'B', "sum", "nil", "coalesce" );

    public static final AggregationType minmin = new AggregationType(
            'M', "min", "min", "vmin" );
    public static final AggregationType minsum = new AggregationType(
            'D', "min", "sum", "vsum" );
    public static final AggregationType minavg = new AggregationType(
            'E', "min", "avg", "vsum" );
    public static final AggregationType minmax = new AggregationType(
            'O', "min", "max", "vmax" );
    public static final AggregationType minnil = new AggregationType(
            'P', "min", "nil", "coalesce" );

    public static final AggregationType avgavg = new AggregationType(
            'A', "avg", "avg", "vsum" );
    public static final AggregationType avgsum = new AggregationType(
            'F', "avg", "sum", "vsum" );
    public static final AggregationType avgmin = new AggregationType(
            'R', "avg", "min", "vmin" );
    public static final AggregationType avgmax = new AggregationType(
            'G', "avg", "max", "vmax" );
    public static final AggregationType avgnil = new AggregationType(
            'T', "avg", "nil", "coalesce" );

    public static final AggregationType maxmax = new AggregationType(
            'C', "max", "max", "vmax" );
    public static final AggregationType maxsum = new AggregationType(
            'Q', "max", "sum", "vsum" );
    public static final AggregationType maxmin = new AggregationType(
            'H', "max", "min", "vmin" );
    public static final AggregationType maxavg = new AggregationType(
            'V', "max", "avg", "vsum" );
    public static final AggregationType maxnil = new AggregationType(
            'L', "max", "nil", "vlabel" );

    public static final AggregationType nilnil = new AggregationType(
            'N', "nil", "nil", "coalesce" );
    public static final AggregationType nilsum = new AggregationType(
            'W', "nil", "sum", "vsum" );
    public static final AggregationType nilmin = new AggregationType(
            'X', "nil", "min", "vmin" );
    public static final AggregationType nilavg = new AggregationType(
            'Y', "nil", "avg", "vsum" );
    public static final AggregationType nilmax = new AggregationType(
            'Z', "nil", "max", "vmax" );

    /**
     * Count appears only paired with itself, so make("count", "sum") finds no entry.
     */
    public static final AggregationType cntcnt = new AggregationType(
    		'U', "count", "count", "vcount" );

    /**
     * Must stay below the constants: static fields initialize in textual order, so an array
     * declared earlier would hold nulls. Because tags and (time, element) pairs are all distinct,
     * array order never changes which entry a search finds.
     */
    private static final AggregationType[] valid = {
            sumsum, summin, sumavg, summax, sumnil,
            minmin, minsum, minavg, minmax, minnil,
            maxmin, maxsum, maxavg, maxmax, maxnil,
            avgmin, avgsum, avgavg, avgmax, avgnil,
            nilmin, nilsum, nilavg, nilmax, nilnil,
            cntcnt
            };


    /**
     * Aliases reuse existing instances and likewise must follow them; con and max are the same
     * object as maxmax, qnt is maxsum and lbl is maxnil.
     */
    public static final AggregationType lbl = maxnil;
    public static final AggregationType sum = sumsum;
    public static final AggregationType avg = avgavg;
    public static final AggregationType min = minmin;
    public static final AggregationType max = maxmax;
    public static final AggregationType nil = nilnil;

    public static final AggregationType qnt = maxsum;
    public static final AggregationType con = maxmax;
    public static final AggregationType cnt = cntcnt;

    public static final AggregationType make(String time, String element) {
        if (time == null || time.length() == 0)
            throw new IllegalArgumentException();
        if (element == null || element.length() == 0)
            throw new IllegalArgumentException();

        // Lowercasing makes the match case-insensitive, e.g. make("SUM", "Max") returns summax.
        time = time.toLowerCase();
        element = element.toLowerCase();

        // An unmatched pair returns nilnil rather than throwing, e.g. make("count", "sum").
        AggregationType result = nilnil;

        for (int i = 0; i < valid.length; i++) {
        	if (valid[i].time().equals(time) && valid[i].element().equals(element)) {
                result = valid[i];
                break;
            }
        }

        return result;
    }

    public static final AggregationType make(String name) {
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException();

        // Any one-character name is treated as a tag, so "S" yields sumsum and never reaches the
        // name lookup.
        if (name.length() == 1)	// id
        	return makeByTag(name);
        // text
        return makeByName(name);
   }

    public static final AggregationType makeByTag(String tag) {
        if (tag == null || tag.length() != 1)
            throw new IllegalArgumentException();

        AggregationType result = nilnil;
        char t = tag.charAt(0);

        for (int i = 0; i < valid.length; i++) {
        	// Comparison is case-sensitive and all tags are uppercase, so "s" falls through to
        	// nilnil.
        	if (t == valid[i].getId()) {
                result = valid[i];
                break;
            }
        }

        return result;
    }

    public static final AggregationType makeByName(String name) {
        if (name == null || name.length() < 1)
            throw new IllegalArgumentException();

        name = name.toLowerCase();

        //
        // Short forms of common aggregate names
        //

        if ("sum".equals(name))
        	return sum;
        // Short forms map to fixed constants: "average" and "avg" give avgavg, "quantity" maxsum,
        // "null" nilnil, "labels" maxnil and "constant" maxmax.
        if ("average".equals(name) || "avg".equals(name))
        	return avg;
        if ("min".equals(name))
        	return min;
        if ("max".equals(name))
        	return max;
        if ("quantity".equals(name))
        	return qnt;
        if ("null".equals(name))
        	return nil;
        if ("labels".equals(name))
        	return lbl;
        if ("constant".equals(name))
        	return con;
        // Otherwise the full concatenated name must match, e.g. "minavg" gives minavg; "count"
        // alone matches nothing because cntcnt's name is "countcount".
        for ( int i = 0; i < valid.length; ++i )
        	if ( valid[i].getName().equals(name) )
        		return valid[i];

        return nilnil;
	}

}
