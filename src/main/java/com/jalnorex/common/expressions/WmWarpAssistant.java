package com.jalnorex.common.expressions;

/**
 * Puts one node under an aggregation function across a relation.
 */
public final class WmWarpAssistant
{
    private WmWarpAssistant() {}

    /**
     * A copy of aggrFn applied to node; node itself when there is no aggregation or no relation.
     */
    public static WmExpNode warp(WmExpNode node, WmExpNode aggrFn, WmExpIdentifier relation, WmExpNode scaler)
    {
        // Either one missing leaves the node unwarped, even when the other is given.
        if (aggrFn == null || relation == null)
            return node;
        // The relation and node are handed to the copy made from aggrFn.
        return aggrFn.cloneAggregator(relation, node);
    }
}
