package com.jalnorex.common.expressions.function;

import com.jalnorex.common.expressions.WmExpFunctionNode;
import com.jalnorex.common.expressions.WmExpNodeType;

/**
 * dataAvailBlock(...): the data availability of blocks. A KPI whose expression is this function
 * has data availability.
 */
public class WmExpDataAvailBlock extends WmExpFunctionNode
{
    public WmExpDataAvailBlock()
    {
        // At least one argument; the optional count is -1, the same value a NULL optional_args
        // gives database functions.
        super("dataAvailBlock", WmExpNodeType.NUMBER, 1, -1);
    }
}
