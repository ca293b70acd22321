/*
 * Wraps an identifier as a leaf node and forwards naming, analysis, writing and the protected flag
 * to it. In a calculation, the node therefore behaves as the identifier itself would, while still
 * exposing the identifier through getIdentifier.
 */
package com.jalnorex.common.expressions.udc;

import com.jalnorex.common.expressions.WmDictionaryException;
import com.jalnorex.common.expressions.WmExpIdentifier;
import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmExpStack;
import com.jalnorex.common.expressions.WmExpWriter;
import com.jalnorex.common.expressions.WmExpWriterNode;

/**
 * An identifier of a user-defined calculation. It stands for the identifier it wraps and is a
 * leaf, so readers of a calculation's operands can ask it for that identifier.
 */
public class WmUDCIdentifierAttrNode extends WmExpNode
{
    private final WmExpIdentifier _identifier;

    public WmUDCIdentifierAttrNode(WmExpIdentifier identifier)
    {
        _identifier = identifier;
    }

    public WmExpIdentifier getIdentifier()
    {
        return _identifier;
    }

    public Object[] stringTemplate()
    {
        return _identifier.stringTemplate();
    }

    public String getNodeName(WmExpStack stack)
    {
        return _identifier.getNodeName(stack);
    }

    public WmExpNode analyze(WmExpStack stack) throws WmDictionaryException
    {
        // Analysis runs on the wrapped identifier for its checks, but its return value is not
        // used. This node stays in the tree, so getIdentifier keeps returning the same object
        // after analysis.
        _identifier.analyze(stack);
        return this;
    }

    public WmExpNode analyzeDataAvailability(WmExpStack stack) throws WmDictionaryException
    {
        _identifier.analyzeDataAvailability(stack);
        return this;
    }

    public WmExpWriterNode write(WmExpWriter w) throws Exception
    {
        // Written exactly as the wrapped identifier is, so a wrapped and a bare identifier produce
        // the same SQL.
        return _identifier.write(w);
    }

    public boolean isConstant()
    {
        return false;
    }

    public boolean isProtected()
    {
        return _identifier.isProtected();
    }
}
