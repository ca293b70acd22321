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

    /**
     * A string that holds a single quote is printed in double quotes, so that it parses back.
     */
    public Object[] stringTemplate()
    {
        if (_string == null)
            return new Object[] { _number };
        // abc prints as 'abc', it's prints as "it's"; a value holding both quote kinds still gets
        // double quotes.
        String quote = _string.getValue().indexOf('\'') < 0 ? "'" : "\"";
        return new Object[] { quote + _string.getValue() + quote };
    }

    public WmExpWriterNode write(WmExpWriter w) throws Exception
    {
        // The SQL side always uses single quotes with inner ones doubled, whatever stringTemplate
        // chose.
        return _string == null ? w.number(_number) : w.string(_string.getValue());
    }

    public boolean isZeroLiteral()
    {
        // Compared by value, so 0, 0.00 and -0 all count as zero; number text BigDecimal cannot
        // read throws NumberFormatException.
        return _string == null && new BigDecimal(_number).signum() == 0;
    }
}
