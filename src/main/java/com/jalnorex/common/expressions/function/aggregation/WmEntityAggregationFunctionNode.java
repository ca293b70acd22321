package com.jalnorex.common.expressions.function.aggregation;

import com.jalnorex.common.expressions.WmExpFunctionNode;
import com.jalnorex.common.expressions.WmExpNodeType;

/**
 * An aggregation that combines the values of several elements: vsum, vmin, vmax, vcount or
 * vlabel.
 */
public class WmEntityAggregationFunctionNode extends WmExpFunctionNode
{
    public WmEntityAggregationFunctionNode(String name, WmExpNodeType returnType)
    {
        // One argument, no optional ones; the return type comes from the signature row.
        super(name, returnType, 1, 0);
    }
}
