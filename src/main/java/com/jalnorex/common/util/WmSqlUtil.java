package com.jalnorex.common.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Closing helpers for finally blocks: null is ignored and a failure to close is swallowed, so
 * the exception that is already on its way out is not replaced.
 */
public final class WmSqlUtil
{
    private WmSqlUtil() {}

    public static void closeStatement(Statement statement)
    {
        // Null is accepted so a finally block can pass a statement that was never prepared.
        if (statement == null) return;
        try
        {
            // Only SQLException is swallowed; a runtime exception from close still propagates.
            statement.close();
        }
        catch (SQLException ex)
        {
        }
    }

    public static void closeResultSet(ResultSet resultSet)
    {
        if (resultSet == null) return;
        try
        {
            resultSet.close();
        }
        catch (SQLException ex)
        {
        }
    }
}
