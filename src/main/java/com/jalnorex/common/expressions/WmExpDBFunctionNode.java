package com.jalnorex.common.expressions;

/**
 * A function the database evaluates, written as NAME(args).
 */
public class WmExpDBFunctionNode extends WmExpFunctionNode
{
    /**
     * This adds nothing to WmExpFunctionNode; the class alone tells the two apart.
     */
    public WmExpDBFunctionNode(String name, WmExpNodeType returnType, int minArgs, int optionalArgs)
    {
        super(name, returnType, minArgs, optionalArgs);
    }
}
