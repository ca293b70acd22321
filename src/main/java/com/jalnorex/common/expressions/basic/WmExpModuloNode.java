/*
 * Represents a remainder operation, shown as "%". It is written through the writer's mod call,
 * with the left operand written before the right.
 */
package com.jalnorex.common.expressions.basic;

import com.jalnorex.common.expressions.WmExpIdentifier;
import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmExpWriter;
import com.jalnorex.common.expressions.WmExpWriterNode;

public class WmExpModuloNode extends WmExpBinaryNode {
    public WmExpModuloNode(WmExpNode l, WmExpNode r) { super(l,r,"%"); }

    public WmExpWriterNode write(WmExpWriter w) throws Exception { 
        return w.mod(_left.write(w),_right.write(w)); 
    }

    /**
     * Builds a new modulo node and leaves this one unchanged. A constant operand is only cloned
     * and never scaled, while any other operand is warped.
     */
    public WmExpNode warp(WmExpNode aggrFn, WmExpIdentifier relation, WmExpNode scaler) throws Exception {
        WmExpNode op1 = (_left.isConstant()) 
            ? (WmExpNode)_left.clone()
            : _left.warp(aggrFn,relation,scaler);
        WmExpNode op2 = (_right.isConstant()) 
            ? (WmExpNode)_right.clone()
            : _right.warp(aggrFn,relation,scaler);

        return new WmExpModuloNode(op1,op2);
    }
}
