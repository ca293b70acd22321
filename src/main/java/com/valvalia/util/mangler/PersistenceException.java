/*
 * Checked exception that wraps the failure behind a ManglingPersister operation.
 */
package com.valvalia.util.mangler;

public class PersistenceException extends Exception
{
    private static final long serialVersionUID = -8494188610886124817L;

    public PersistenceException(Exception e)
    {
        super(e);
    }
}
