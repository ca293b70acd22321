/*
 * Binds a field name to one table and one column. The time-series flag and the frequency are read
 * from the table each time they are asked for, not copied into the field.
 */
package com.jalnorex.common.expressions;

/**
 * A field kept in a column of a table; it writes as TABLE.COLUMN.
 */
public class WmStoredField extends WmFieldBase
{
    private final WmTable _table;
    private final String _column;

    public WmStoredField(String name, WmEntity entity, AggregationType aggregationType,
                         WmTable table, String column)
    {
        super(name, entity, aggregationType);
        _table = table;
        _column = column;
    }

    public String tableName()
    {
        return _table.name();
    }

    public String tableColumn()
    {
        return _column;
    }

    public boolean isTimeSeries()
    {
        return _table.isTimeSeries();
    }

    public int frequencyId()
    {
        return _table.frequencyId();
    }

    public WmExpWriterNode write(WmExpWriter w) throws Exception
    {
        // The table's name comes before the column, so table T and column C give T.C. The field's
        // own name does not appear in the SQL.
        return w.column(tableName(), tableColumn());
    }
}
