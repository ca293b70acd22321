package com.jalnorex.common.expressions;

/**
 * The column of an entity's table that holds each element's vendor id.
 */
public class WmVendorIdField extends WmFieldBase
{
    public WmVendorIdField(WmEntity entity, String name)
    {
        // A vendor id field is given no aggregation type.
        super(name, entity, null);
    }

    /**
     * Written as a plain table column, so the group's CASE tests compare it with each vendor
     * number.
     */
    public WmExpWriterNode write(WmExpWriter w) throws Exception
    {
        return w.column(tableName(), tableColumn());
    }
}
