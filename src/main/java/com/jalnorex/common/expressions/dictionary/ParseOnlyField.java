package com.jalnorex.common.expressions.dictionary;

import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmExpStack;
import com.jalnorex.common.expressions.WmExpWriter;
import com.jalnorex.common.expressions.WmExpWriterNode;
import com.jalnorex.common.expressions.WmField;

/**
 * A field ParseOnlyDictionary makes for any name: nothing to resolve, and written as
 * Entity.field since no table is known.
 */
class ParseOnlyField implements WmField
{
    private final String _fieldName;
    private final WmEntity _entity;

    ParseOnlyField(String fieldName, WmEntity entity)
    {
        _fieldName = fieldName;
        _entity = entity;
    }

    public String fieldName()
    {
        return _fieldName;
    }

    public WmEntity entity()
    {
        return _entity;
    }

    /**
     * Always protected, so a constant compared with it stays comparable under an aggregation.
     */
    public boolean isProtected()
    {
        return true;
    }

    public void analyze(WmExpStack stackEntry)
    {
        // a parse-only field has no table or calculation to resolve
    }

    public WmExpWriterNode write(WmExpWriter w)
    {
        // The entity name takes the table's place, so every name writes as Entity.field.
        return w.column(_entity.entityName(), _fieldName);
    }
}
