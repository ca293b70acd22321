package com.jalnorex.common.expressions.exception;

import com.jalnorex.common.expressions.WmDictionaryException;

import java.sql.SQLException;

/**
 * The dictionary's tables could not be read; the SQLException is kept as the cause.
 */
public class WmInvalidDictionaryException extends WmDictionaryException
{
    private static final long serialVersionUID = 1L;

    public WmInvalidDictionaryException(SQLException cause)
    {
        // cause must not be null, as its message is read here; the full SQLException stays
        // reachable through getCause.
        super("Invalid dictionary: " + cause.getMessage());
        initCause(cause);
    }
}
