/*
 * Dictionary error for an entity name that cannot be resolved; the message carries the name as
 * given.
 */
package com.jalnorex.common.expressions.exception;

import com.jalnorex.common.expressions.WmDictionaryException;

public class WmEntityNotFoundException extends WmDictionaryException
{
    private static final long serialVersionUID = 1L;

    public WmEntityNotFoundException(String entityName)
    {
        super("Entity not found: " + entityName);
    }
}
