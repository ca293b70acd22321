package com.jalnorex.common.expressions.function;

import com.jalnorex.common.expressions.WmExpFunctionNode;
import com.jalnorex.common.expressions.WmExpIdentifier;
import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmExpNodeType;
import com.jalnorex.common.expressions.WmExpWriter;
import com.jalnorex.common.expressions.WmExpWriterNode;

/**
 * isnull(x): true where x has no value; written as x IS NULL.
 */
public class WmExpIsNullFunctionNode extends WmExpFunctionNode
{
    public WmExpIsNullFunctionNode()
    {
        // One required argument and no optional ones.
        super("isnull", WmExpNodeType.BOOLEAN, 1, 0);
    }

    public WmExpWriterNode write(WmExpWriter w) throws Exception
    {
        // Only the first argument is written, so isnull({a}) becomes TAB_CELL.COL_A IS NULL.
        return w.isNull(((WmExpNode)visitTemplate()[0]).write(w));
    }

    /**
     * A truth value, as a comparison is: its argument goes under the aggregation, and a new
     * isnull stays outside it.
     */
    public WmExpNode warp(WmExpNode aggrFn, WmExpIdentifier relation, WmExpNode scaler) throws Exception
    {
        // Only the first argument is warped; the new isnull is then built around the warped
        // argument.
        return cloneAggregator(relation, ((WmExpNode)visitTemplate()[0]).warp(aggrFn, relation, scaler));
    }
}
