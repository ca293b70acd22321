package com.jalnorex.common.expressions.dictionary;

/**
 * Counts a dictionary's field lookups: how long they take, how long the database part takes,
 * how many the field cache answers and how many fields it holds. Times are in milliseconds.
 */
public abstract class DictionaryStats
{
    private long fieldAccesses;
    private long fieldAccessNanos;
    private long fieldDBAccesses;
    private long fieldDBAccessNanos;
    private long fieldCacheHits;
    private long fieldsCached;

    /**
     * Called once per lookup, hit or miss; a miss's time includes the database time also recorded
     * on its own.
     */
    protected void recordFieldAccess(long nanos, boolean cacheHit)
    {
        ++fieldAccesses;
        fieldAccessNanos += nanos;
        if (cacheHit)
            ++fieldCacheHits;
    }

    /**
     * A field the database found goes into the cache.
     */
    protected void recordFieldDBAccess(long nanos, boolean found)
    {
        // Every read counts, including those that find nothing.
        ++fieldDBAccesses;
        fieldDBAccessNanos += nanos;
        if (found)
            ++fieldsCached;
    }

    public double averageFieldAccessTime()
    {
        // Nanoseconds to milliseconds: 3,000,000 ns over 2 lookups gives 1.5 ms. Zero before any
        // lookup.
        return fieldAccesses == 0 ? 0.0 : fieldAccessNanos / 1e6 / fieldAccesses;
    }

    public double averageFieldDBAccessTime()
    {
        return fieldDBAccesses == 0 ? 0.0 : fieldDBAccessNanos / 1e6 / fieldDBAccesses;
    }

    public double fieldCacheHitRatio()
    {
        // Hits over all lookups, from 0.0 to 1.0: 3 hits in 4 lookups give 0.75.
        return fieldAccesses == 0 ? 0.0 : (double)fieldCacheHits / fieldAccesses;
    }

    public long fieldCacheSize()
    {
        // The count of database reads that found a field; it only grows.
        return fieldsCached;
    }
}
