/*
 * Checks AggregationType's lookups. Pairs, single names, tags and display names resolve to the
 * shared constants, unknown inputs give nilnil, and an empty name throws IllegalArgumentException.
 */
package com.jalnorex.common.expressions;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AggregationTypeTest
{
    @Test
    public void makesTypesByPairTagAndName()
    {
        assertSame(AggregationType.sumavg, AggregationType.make("SUM", "avg"));
        assertSame(AggregationType.nilnil, AggregationType.make("sum", "median"));
        assertSame(AggregationType.maxnil, AggregationType.makeByTag("L"));
        // Tags are case-sensitive: "L" gives maxnil, but "l" matches nothing. By contrast, make
        // accepted "SUM" in upper case.
        assertSame(AggregationType.nilnil, AggregationType.makeByTag("l"));
        assertSame(AggregationType.avg, AggregationType.makeByName("Average"));
        assertSame(AggregationType.maxsum, AggregationType.makeByName("maxsum"));
        assertSame(AggregationType.maxmax, AggregationType.make("C"));
        assertSame(AggregationType.minmin, AggregationType.make("min"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anEmptyNameIsRefused()
    {
        AggregationType.make("");
    }
}
