package com.jalnorex.common.expressions.basic;

/**
 * The value of a string literal.
 */
public class WmExpStringAttr
{
    private final String _value;

    /**
     * The raw value without quotes; quoting is left to the node that prints or writes it.
     */
    public WmExpStringAttr(String value)
    {
        _value = value;
    }

    public String getValue()
    {
        return _value;
    }
}
