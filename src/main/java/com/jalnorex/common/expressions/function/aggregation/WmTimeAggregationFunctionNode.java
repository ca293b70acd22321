package com.jalnorex.common.expressions.function.aggregation;

import com.jalnorex.common.expressions.WmExpFunctionNode;
import com.jalnorex.common.expressions.WmExpNodeType;

/**
 * An aggregation of one value across time: sum, min, max, avg or count.
 */
public class WmTimeAggregationFunctionNode extends WmExpFunctionNode
{
    public WmTimeAggregationFunctionNode(String name, WmExpNodeType returnType)
    {
        // One argument, no optional ones; the return type comes from the signature row.
        super(name, returnType, 1, 0);
    }
}
