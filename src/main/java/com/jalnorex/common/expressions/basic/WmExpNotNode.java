/*
 * Represents the logical negation of one subexpression, shown as "!". Its warp returns a new
 * negation around the warped operand and does not change this node.
 */
package com.jalnorex.common.expressions.basic;

import com.jalnorex.common.expressions.WmExpIdentifier;
import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmExpWriter;
import com.jalnorex.common.expressions.WmExpWriterNode;
import com.jalnorex.common.expressions.function.WmExpIsNullFunctionNode;

public class WmExpNotNode extends WmExpUnaryNode {
    public WmExpNotNode(WmExpNode n) { super(n,"!"); }
	
    public WmExpWriterNode write(WmExpWriter w) throws Exception { 
        // Comparisons, another negation and the is-null function are negated as they are. Any
        // other operand x is first rewritten as x != "0", so NOT never receives a bare value.
        WmExpNode node = (
                (_node instanceof WmExpLTNode)
                ||(_node instanceof WmExpLENode)
                ||(_node instanceof WmExpGTNode)
                ||(_node instanceof WmExpGENode)
                ||(_node instanceof WmExpEqualityNode)
                ||(_node instanceof WmExpInequalityNode)
                ||(_node instanceof WmExpNotNode)
                ||(_node instanceof WmExpIsNullFunctionNode)
            )
            ?(_node)
            :(new WmExpInequalityNode(_node,new WmExpLiteralAttrNode(new WmExpStringAttr("0"))));
        return w.NOT(node.write(w)); 
    }
    
    public WmExpNode warp(WmExpNode aggrFn, WmExpIdentifier relation, WmExpNode scaler) throws Exception {
    	WmExpNode node = _node.warp(aggrFn,relation,scaler);
        return new WmExpNotNode(node);
    }
}
