package com.jalnorex.common.expressions.basic;

import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmExpWriter;
import com.jalnorex.common.expressions.WmExpWriterNode;

import java.math.BigDecimal;

/**
 * A constant: a string, written quoted, or a number, written as its source reads.
 */
public class WmExpLiteralAttrNode extends WmExpNode
{
    private final WmExpStringAttr _string;
    private final String _number;

    public WmExpLiteralAttrNode(WmExpStringAttr string)
    {
        _string = string;
        _number = null;
    }

    public WmExpLiteralAttrNode(String number)
    {
        _string = null;
        _number = number;
    }

    public Object[] stringTemplate()
    {
        return new Object[] { _string == null ? _number : "'" + _string.getValue() + "'" };
    }

    public WmExpWriterNode write(WmExpWriter w) throws Exception
    {
        return _string == null ? w.number(_number) : w.string(_string.getValue());
    }

    public boolean isZeroLiteral()
    {
        return _string == null && new BigDecimal(_number).signum() == 0;
    }
}
