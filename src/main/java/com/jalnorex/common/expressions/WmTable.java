/*
 * Holds a table's name, whether it is a time series, and its frequency id, all fixed at
 * construction. The dictionaries create one instance per table name and share it among all fields
 * stored there.
 */
package com.jalnorex.common.expressions;

/**
 * A table that stored fields are read from.
 */
public class WmTable
{
    private final String _name;
    private final boolean _timeSeries;
    private final int _frequencyId;

    public WmTable(String name, boolean timeSeries, int frequencyId)
    {
        _name = name;
        _timeSeries = timeSeries;
        _frequencyId = frequencyId;
    }

    public String name()
    {
        return _name;
    }

    public boolean isTimeSeries()
    {
        return _timeSeries;
    }

    public int frequencyId()
    {
        return _frequencyId;
    }
}
