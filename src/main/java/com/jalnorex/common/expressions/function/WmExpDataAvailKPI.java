package com.jalnorex.common.expressions.function;

import com.jalnorex.common.expressions.WmExpFunctionNode;
import com.jalnorex.common.expressions.WmExpNodeType;

/**
 * dataAvailKPI(...): the data availability of KPIs. A KPI whose expression is this function
 * has data availability.
 */
public class WmExpDataAvailKPI extends WmExpFunctionNode
{
    public WmExpDataAvailKPI()
    {
        // One required argument and -1 optional ones, matching a NULL optional_args from the
        // database.
        super("dataAvailKPI", WmExpNodeType.NUMBER, 1, -1);
    }
}
