package com.jalnorex.common.expressions.dictionary;

import com.jalnorex.common.expressions.WmDictionaryException;
import com.jalnorex.common.expressions.exception.WmInvalidDictionaryException;
import com.jalnorex.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the entity hierarchy type of the database dictionary from wmn_hierarchy_type.
 */
public final class EntityHierarchyTypeDAO
{
    public static final String NC_HIERARCHY = "NC";

    private static final String HIERARCHY_TYPE_SQL = "SELECT hierarchy_type FROM wmn_hierarchy_type";

    private EntityHierarchyTypeDAO() {}

    /**
     * True when the hierarchy type is NC; false when it is another or there is no row.
     */
    public static boolean getHierarchyMode(Connection connection) throws WmDictionaryException
    {
        PreparedStatement select = null;
        ResultSet rs = null;
        try
        {
            select = connection.prepareStatement(HIERARCHY_TYPE_SQL);
            rs = select.executeQuery();
            // Only the first row is read; the match is case-sensitive, and a NULL column gives
            // false.
            return rs.next() && NC_HIERARCHY.equals(rs.getString(1));
        }
        catch (SQLException ex)
        {
            // Any SQL failure is reported as an invalid dictionary.
            throw new WmInvalidDictionaryException(ex);
        }
        finally
        {
            // The result set is closed before its statement, and both are closed on the return
            // path too.
            WmSqlUtil.closeResultSet(rs);
            WmSqlUtil.closeStatement(select);
        }
    }
}
