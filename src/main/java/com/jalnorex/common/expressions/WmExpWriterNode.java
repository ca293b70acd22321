package com.jalnorex.common.expressions;

/**
 * The SQL text of one written piece of an expression.
 */
public class WmExpWriterNode
{
    private final String _text;

    public WmExpWriterNode(String text)
    {
        _text = text;
    }

    /**
     * The built text itself, so a node concatenates straight into larger SQL.
     */
    public String toString()
    {
        return _text;
    }
}
