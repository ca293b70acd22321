/*
 * Maps an aggregation name to its function node. Names in the time list give time aggregations,
 * names in the v-prefixed list give entity aggregations, and any other name gives null.
 */
package com.jalnorex.common.expressions.function.aggregation;

import com.jalnorex.common.expressions.WmExpFunctionNode;
import com.jalnorex.common.expressions.WmExpNodeType;

import java.util.Arrays;
import java.util.List;

/**
 * Makes the aggregation functions that AggregationType names.
 */
public final class WmExpAggregationFactory
{
    private static final List TIME_FUNCTIONS = Arrays.asList(new String[] { "sum", "min", "max", "avg", "count" });
    private static final List ENTITY_FUNCTIONS = Arrays.asList(new String[] { "vsum", "vmin", "vmax", "vcount", "vlabel" });

    private WmExpAggregationFactory() {}

    /**
     * Null for a name that is no aggregation.
     */
    public static WmExpFunctionNode make(String functionName, WmExpNodeType returnType)
    {
        // Matching uses List.contains, so it is exact and case-sensitive: "SUM" is no time
        // aggregation and yields null.
        if (TIME_FUNCTIONS.contains(functionName))
            return new WmTimeAggregationFunctionNode(functionName, returnType);
        if (ENTITY_FUNCTIONS.contains(functionName))
            return new WmEntityAggregationFunctionNode(functionName, returnType);
        return null;
    }
}
