/*
 * Base for binary comparison and boolean nodes. Its warp rewrites the left operand and then the
 * right one in place, and returns this same node rather than a new one.
 */
package com.jalnorex.common.expressions.basic;

import com.jalnorex.common.expressions.WmExpIdentifier;
import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmWarpAssistant;

public abstract class WmExpLogicalNode extends WmExpBinaryNode {
	protected WmExpLogicalNode(WmExpNode l, WmExpNode r, String op) {
		super(l,r,op);
	}

    public WmExpNode warp(WmExpNode aggrFn, WmExpIdentifier relation, WmExpNode scaler) throws Exception {
        // A protected node does not warp a constant operand directly. It multiplies clones of the
        // constant and the scaler and warps that product, so the original nodes stay out of the
        // new subtree.
        if ((this.isProtected())&&(_left.isConstant())) {
            WmExpBinaryNode scale = new WmExpMultiplicationNode((WmExpNode)_left.clone(),(WmExpNode)scaler.clone());
            _left = WmWarpAssistant.warp(scale,aggrFn,relation,scaler);
        } else {
            _left = _left.warp(aggrFn,relation,scaler);
        }

        if ((this.isProtected())&&(_right.isConstant())) {
            WmExpBinaryNode scale = new WmExpMultiplicationNode((WmExpNode)_right.clone(),(WmExpNode)scaler.clone());
            _right = WmWarpAssistant.warp(scale,aggrFn,relation,scaler);
        } else {
            _right = _right.warp(aggrFn,relation,scaler);
        }

        return this;
    }
}
