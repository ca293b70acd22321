/*
 * Dictionary error for a missing field, named as entity.field. For entity Cell and field kpi, the
 * message is "Field not found: Cell.kpi".
 */
package com.jalnorex.common.expressions.exception;

import com.jalnorex.common.expressions.WmDictionaryException;
import com.jalnorex.common.expressions.WmEntity;

public class WmFieldNotFoundException extends WmDictionaryException
{
    private static final long serialVersionUID = 1L;

    public WmFieldNotFoundException(WmEntity entity, String fieldName)
    {
        super("Field not found: " + entity.entityName() + "." + fieldName);
    }
}
