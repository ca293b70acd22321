package com.jalnorex.common.expressions.dictionary;

import com.jalnorex.common.expressions.WmExpDBFunctionNode;
import com.jalnorex.common.expressions.WmExpFunctionNode;
import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmExpNodeType;
import com.jalnorex.common.expressions.function.aggregation.WmExpAggregationFactory;

import java.util.HashMap;
import java.util.Vector;

/**
 * The functions of the dictionaries without a database: the language's own, the aggregations,
 * and any other name as a database function taking any number of arguments.
 */
class MockFunctionTable
{
    private final HashMap _prototypes = new HashMap();

    MockFunctionTable()
    {
        WmProspectFunctionTable.addBuiltIns(_prototypes);
    }

    /**
     * A fresh copy of the named function with argList attached.
     */
    WmExpNode makeFunction(String functionName, Vector argList, boolean inUDC)
    {
        // The cast assumes every entry in the table is a function node.
        WmExpFunctionNode prototype = (WmExpFunctionNode)_prototypes.get(functionName);
        if (prototype == null)
        {
            // An unknown name is tried as an aggregation first, else it becomes a NUMBER database
            // function. Either way it is cached, so the next lookup of that name skips this.
            prototype = WmExpAggregationFactory.make(functionName, WmExpNodeType.NUMBER);
            if (prototype == null)
                prototype = new WmExpDBFunctionNode(functionName, WmExpNodeType.NUMBER, 0, -1);
            _prototypes.put(functionName, prototype);
        }
        // Callers get a clone, never the cached prototype, and the argument list goes onto the
        // clone.
        WmExpFunctionNode result = prototype.cloneFunction();
        // With a null argList the clone keeps the arguments it was cloned with.
        if (argList != null)
            result.setArgList(argList);
        return result;
    }
}
