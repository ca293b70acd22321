package com.jalnorex.common.expressions;

/**
 * How one entity connects to another, as isEntityAbove and buildBridge answer it. No dictionary
 * here knows a hierarchy between entities, so none is ever made and it declares nothing.
 */
public interface EntityConnection
{
}
