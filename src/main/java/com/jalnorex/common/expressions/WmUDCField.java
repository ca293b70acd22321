/*
 * Marks a calculation as user-defined. When the base dictionary's addCalc parses the source, it
 * tests for this type.
 */
package com.jalnorex.common.expressions;

/**
 * A calculation that a user defined.
 */
public class WmUDCField extends WmCalcField
{
    public WmUDCField(String name, WmEntity entity, String calcSource, AggregationType aggregationType)
    {
        // With no vendor given, the calculation gets vendor 0, the vendor-neutral one.
        this(name, entity, calcSource, aggregationType, 0);
    }

    public WmUDCField(String name, WmEntity entity, String calcSource,
                      AggregationType aggregationType, int vendor)
    {
        super(name, entity, calcSource, aggregationType, vendor);
    }

    boolean isUDC()
    {
        return true;
    }
}
