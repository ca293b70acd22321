/*
 * Multiplies two subexpressions. The "*" text goes to the base class for printing, and write
 * passes both written operands to the writer's multiply.
 */
package com.jalnorex.common.expressions.basic;

import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmExpWriter;
import com.jalnorex.common.expressions.WmExpWriterNode;

/**
 * Binary "*" node.
 */
public class WmExpMultiplicationNode extends WmExpBinaryNode
{
    public WmExpMultiplicationNode(WmExpNode l, WmExpNode r) { super(l,r,"*"); }

    public WmExpWriterNode write(WmExpWriter w) throws Exception
    {
        return w.multiply(_left.write(w),_right.write(w));
    }
}
