/*
 * Represents an equality test, shown as "=". It is written by writing the left operand, then the
 * right, and passing both to the writer's EQ.
 */
package com.jalnorex.common.expressions.basic;

import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmExpWriter;
import com.jalnorex.common.expressions.WmExpWriterNode;

public class WmExpEqualityNode extends WmExpLogicalNode {
	public WmExpEqualityNode(WmExpNode l, WmExpNode r) { super(l,r,"="); }

    public WmExpWriterNode write(WmExpWriter w) throws Exception { 
        return w.EQ(_left.write(w),_right.write(w)); 
    }
}
