package com.jalnorex.common.expressions;

import com.jalnorex.common.expressions.function.aggregation.WmEntityAggregationFunctionNode;
import com.jalnorex.common.expressions.function.aggregation.WmTimeAggregationFunctionNode;
import com.jalnorex.common.expressions.kpi.WmExpCacheParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a parsed expression. visitTemplate() gives a node's children, and stringTemplate()
 * the children and operator text in the order they print; the methods here walk the tree
 * through them, so a leaf (no children) and a node with operands need only say what is their
 * own. A node whose children can be replaced gets the new ones through setChildren.
 */
public abstract class WmExpNode implements Cloneable
{
    public WmExpNode()
    {
    }

    /**
     * A deep copy: each child is cloned too, so the copy shares no subtree with this node.
     */
    public Object clone()
    {
        WmExpNode copy;
        try
        {
            // Shallow at first: the copy still points to this node's children until they are
            // replaced below.
            copy = (WmExpNode)super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            // Cannot happen, since the class implements Cloneable.
            throw new IllegalStateException(ex);
        }
        Object[] children = copy.visitTemplate();
        for (int i = 0; i < children.length; ++i)
            if (children[i] != null)
                children[i] = ((WmExpNode)children[i]).clone();
        // A node with children must override setChildren as well as visitTemplate. Otherwise the
        // copy keeps the original's children.
        copy.setChildren(children);
        return copy;
    }

    public abstract WmExpWriterNode write(WmExpWriter w) throws Exception;

    public abstract Object[] stringTemplate();

    public Object[] visitTemplate()
    {
        return new Object[0];
    }

    /**
     * Takes the children in visitTemplate's order; a leaf has none to take.
     */
    protected void setChildren(Object[] children)
    {
    }

    /**
     * The operand leaves in order: a leaf gives itself, any other node its children's children.
     */
    public List getChildren()
    {
        List children = new ArrayList();
        Object[] nodes = visitTemplate();
        // Example: for '{a} * ({b} % 2)' the leaves are {a}, {b} and 2.
        if (nodes.length == 0)
            children.add(this);
        for (int i = 0; i < nodes.length; ++i)
            children.addAll(((WmExpNode)nodes[i]).getChildren());
        return children;
    }

    /**
     * The node as its source reads; an operand that has operands of its own is put in
     * parentheses.
     */
    public String expressionString()
    {
        return print(null, false);
    }

    public String printParsedExpression(WmExpCacheParser parser)
    {
        return print(parser, true);
    }

    private String print(WmExpCacheParser parser, boolean parsed)
    {
        StringBuffer s = new StringBuffer();
        Object[] template = stringTemplate();
        for (int i = 0; i < template.length; ++i)
        {
            if (i > 0)
                s.append(' ');
            if (!(template[i] instanceof WmExpNode))
            {
                // Operator text prints as it is, and all items are joined by single spaces.
                s.append(template[i]);
                continue;
            }
            WmExpNode node = (WmExpNode)template[i];
            String text = parsed ? node.printParsedExpression(parser) : node.expressionString();
            // Parentheses go on any operand with more than one template item, whether or not
            // precedence needs them. '{a} * {b} * {c}' prints as '({a} * {b}) * {c}'. Leaves and
            // function calls print bare.
            s.append(node.stringTemplate().length > 1 ? "(" + text + ")" : text);
        }
        return s.toString();
    }

    /**
     * The name WmBaseDbDictionary reads an operand by; for a leaf, its source text.
     */
    public String getNodeName(WmExpStack stack) throws WmDictionaryException
    {
        return expressionString();
    }

    /**
     * Resolves every identifier below this node; returns the node to keep in its place.
     */
    public WmExpNode analyze(WmExpStack stack) throws WmDictionaryException
    {
        Object[] children = visitTemplate();
        for (int i = 0; i < children.length; ++i)
            children[i] = ((WmExpNode)children[i]).analyze(stack);
        setChildren(children);
        return this;
    }

    /**
     * As analyze, with the KPIs resolved for data availability.
     */
    public WmExpNode analyzeDataAvailability(WmExpStack stack) throws WmDictionaryException
    {
        Object[] children = visitTemplate();
        for (int i = 0; i < children.length; ++i)
            children[i] = ((WmExpNode)children[i]).analyzeDataAvailability(stack);
        setChildren(children);
        return this;
    }

    /**
     * The node ready for the KPI cache; leaves stay as they are.
     */
    public WmExpNode prepareCache(WmExpCacheParser parser) throws WmDictionaryException
    {
        Object[] children = visitTemplate();
        for (int i = 0; i < children.length; ++i)
            children[i] = ((WmExpNode)children[i]).prepareCache(parser);
        setChildren(children);
        return this;
    }

    public WmExpNode optimize()
    {
        Object[] children = visitTemplate();
        for (int i = 0; i < children.length; ++i)
            children[i] = ((WmExpNode)children[i]).optimize();
        setChildren(children);
        return this;
    }

    public WmExpNode pushEntityAggregator(WmExpCacheParser parser, WmEntityAggregationFunctionNode entityAggregation)
    {
        return pushAggregator(parser, entityAggregation);
    }

    public WmExpNode pushTimeAggregator(WmExpCacheParser parser, WmTimeAggregationFunctionNode aggregation)
    {
        return pushAggregator(parser, aggregation);
    }

    /**
     * Applies the aggregation to each non-constant leaf below this node, handing it down through
     * the children's own push method.
     */
    private WmExpNode pushAggregator(WmExpCacheParser parser, WmExpNode aggregation)
    {
        Object[] children = visitTemplate();
        if (children.length == 0)
            return isConstant() ? this : aggregation.cloneAggregator(null, this);
        for (int i = 0; i < children.length; ++i)
        {
            WmExpNode child = (WmExpNode)children[i];
            // Dispatching through the public methods lets a subclass that overrides them handle
            // its own subtree. aggregation must be one of the two types, or the cast fails.
            children[i] = aggregation instanceof WmEntityAggregationFunctionNode
                ? child.pushEntityAggregator(parser, (WmEntityAggregationFunctionNode)aggregation)
                : child.pushTimeAggregator(parser, (WmTimeAggregationFunctionNode)aggregation);
        }
        setChildren(children);
        return this;
    }

    /**
     * A non-constant node goes under the aggregation as a whole; a constant one stays.
     */
    public WmExpNode warp(WmExpNode aggrFn, WmExpIdentifier relation, WmExpNode scaler) throws Exception
    {
        return isConstant() ? this : WmWarpAssistant.warp(this, aggrFn, relation, scaler);
    }

    /**
     * Only an aggregation function puts a node under itself; any other node applies nothing.
     */
    public WmExpNode cloneAggregator(WmExpIdentifier relation, WmExpNode node)
    {
        return node;
    }

    /**
     * Null when every function call below has a valid number of arguments, else the function's
     * name and the fault.
     */
    public String[] validateArguments(boolean checking, WmExpFactory factory)
    {
        Object[] children = visitTemplate();
        for (int i = 0; i < children.length; ++i)
        {
            String[] fault = ((WmExpNode)children[i]).validateArguments(checking, factory);
            // Stops at the first fault, depth first in child order.
            if (fault != null)
                return fault;
        }
        return null;
    }

    /**
     * True when every child is constant, and so for a leaf that does not say otherwise.
     */
    public boolean isConstant()
    {
        Object[] children = visitTemplate();
        for (int i = 0; i < children.length; ++i)
            if (!((WmExpNode)children[i]).isConstant())
                return false;
        return true;
    }

    /**
     * True when a child is protected; a leaf is protected only when its field is.
     */
    public boolean isProtected()
    {
        Object[] children = visitTemplate();
        for (int i = 0; i < children.length; ++i)
            if (((WmExpNode)children[i]).isProtected())
                return true;
        return false;
    }

    public boolean isZeroLiteral()
    {
        return false;
    }
}
