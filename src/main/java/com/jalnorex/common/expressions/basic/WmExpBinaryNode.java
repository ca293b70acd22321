package com.jalnorex.common.expressions.basic;

import com.jalnorex.common.expressions.WmExpNode;

/**
 * A node with a left and a right operand and the operator text between them.
 */
public abstract class WmExpBinaryNode extends WmExpNode
{
    protected WmExpNode _left;
    protected WmExpNode _right;
    private final String _op;

    protected WmExpBinaryNode(WmExpNode l, WmExpNode r, String op)
    {
        _left = l;
        _right = r;
        _op = op;
    }

    /**
     * Children in left, right order; setChildren reads them back in the same order.
     */
    public Object[] visitTemplate()
    {
        return new Object[] { _left, _right };
    }

    /**
     * Expects at least two elements, first the left operand and then the right.
     */
    protected void setChildren(Object[] children)
    {
        _left = (WmExpNode)children[0];
        _right = (WmExpNode)children[1];
    }

    /**
     * Infix order: left operand, operator text, right operand.
     */
    public Object[] stringTemplate()
    {
        return new Object[] { _left, _op, _right };
    }
}
