/*
 * Represents a logical OR of two subexpressions, shown as "||". It is written by writing the left
 * operand, then the right, and passing both to the writer's OR.
 */
package com.jalnorex.common.expressions.basic;

import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmExpWriter;
import com.jalnorex.common.expressions.WmExpWriterNode;

public class WmExpOrNode extends WmExpLogicalNode {
	public WmExpOrNode(WmExpNode l, WmExpNode r) { super(l,r,"||"); }
	
    public WmExpWriterNode write(WmExpWriter w) throws Exception { 
        return w.OR(_left.write(w),_right.write(w)); 
    }
}
