/*
 * Keeps one child together with its operator text. visitTemplate exposes the child for traversal,
 * setChildren replaces it, and stringTemplate prints the operator before the operand.
 */
package com.jalnorex.common.expressions.basic;

import com.jalnorex.common.expressions.WmExpNode;

/**
 * A node with one operand after its operator text.
 */
public abstract class WmExpUnaryNode extends WmExpNode
{
    protected WmExpNode _node;
    private final String _op;

    protected WmExpUnaryNode(WmExpNode n, String op)
    {
        _node = n;
        _op = op;
    }

    public Object[] visitTemplate()
    {
        return new Object[] { _node };
    }

    protected void setChildren(Object[] children)
    {
        // Only slot 0 is read; any further slots are ignored.
        _node = (WmExpNode)children[0];
    }

    public Object[] stringTemplate()
    {
        return new Object[] { _op, _node };
    }
}
