package com.jalnorex.common.expressions;

import java.util.Arrays;
import java.util.Vector;

/**
 * A function call: name(arg, ...). A dictionary keeps one of each function as a prototype and
 * hands out copies through cloneFunction. It takes minArgs arguments and up to optionalArgs
 * more; -1 optional arguments means no upper bound.
 */
public abstract class WmExpFunctionNode extends WmExpNode
{
    private final String _name;
    private final WmExpNodeType _returnType;
    private final int _minArgs;
    private final int _optionalArgs;
    /**
     * Not final: cloneFunction and setChildren replace the vector, so a copy does not share the
     * prototype's list.
     */
    private Vector _args = new Vector();

    protected WmExpFunctionNode(String name, WmExpNodeType returnType, int minArgs, int optionalArgs)
    {
        _name = name;
        _returnType = returnType;
        _minArgs = minArgs;
        _optionalArgs = optionalArgs;
    }

    public String getName()
    {
        return _name;
    }

    /**
     * A copy of this function with no arguments.
     */
    public WmExpFunctionNode cloneFunction()
    {
        // WmExpNode.clone deep-copies the prototype's arguments, which are then dropped for an
        // empty list.
        WmExpFunctionNode copy = (WmExpFunctionNode)clone();
        copy._args = new Vector();
        return copy;
    }

    public void setArgList(Vector args)
    {
        // The vector is kept, not copied; later changes to it show in this node.
        _args = args;
    }

    public Object[] visitTemplate()
    {
        return _args.toArray();
    }

    protected void setChildren(Object[] children)
    {
        _args = new Vector(Arrays.asList(children));
    }

    public Object[] stringTemplate()
    {
        StringBuffer s = new StringBuffer(_name).append('(');
        for (int i = 0; i < _args.size(); ++i)
            s.append(i == 0 ? "" : ", ").append(((WmExpNode)_args.get(i)).expressionString());
        // One element, so a call used as an operand is never put in parentheses. Example: 'f({a},
        // 1)'.
        return new Object[] { s.append(')').toString() };
    }

    public WmExpWriterNode write(WmExpWriter w) throws Exception
    {
        WmExpWriterNode[] args = new WmExpWriterNode[_args.size()];
        for (int i = 0; i < args.length; ++i)
            args[i] = ((WmExpNode)_args.get(i)).write(w);
        return w.function(_name, args);
    }

    /**
     * A copy of this function applied to node alone.
     */
    public WmExpNode cloneAggregator(WmExpIdentifier relation, WmExpNode node)
    {
        WmExpFunctionNode copy = cloneFunction();
        // The copy has node as its only argument.
        copy._args.add(node);
        return copy;
    }

    public String[] validateArguments(boolean checking, WmExpFactory factory)
    {
        int count = _args.size();
        // Example: minArgs 1 with optionalArgs 2 accepts 1 to 3 arguments. With -1, any count from
        // 1 up is accepted.
        if (count < _minArgs)
            return new String[] { _name, "too few arguments: " + count + ", at least " + _minArgs };
        if (_optionalArgs >= 0 && count > _minArgs + _optionalArgs)
            return new String[] { _name, "too many arguments: " + count + ", at most " + (_minArgs + _optionalArgs) };
        // The arguments themselves are checked only when this call's count is valid.
        return super.validateArguments(checking, factory);
    }
}
