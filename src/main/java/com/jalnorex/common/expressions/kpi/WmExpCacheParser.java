package com.jalnorex.common.expressions.kpi;

/**
 * The parser of the KPI cache that the nodes' cache methods are called for. The nodes hand it
 * on to their children and ask nothing of it, so it declares nothing.
 */
public interface WmExpCacheParser
{
}
