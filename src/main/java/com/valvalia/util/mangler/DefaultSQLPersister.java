/*
 * Reads and writes mangler data over one JDBC connection supplied by the caller. Mappings are
 * stored per context in mangler_mapping: load adds a context's rows to a caller's map, save
 * replaces each entry by deleting and then inserting it, and clear removes the whole context. The
 * vendor and common-abbreviation tables are read whole into new maps with upper-cased keys. Each
 * method prepares its statements afresh and closes them before returning, and each SQLException is
 * rethrown wrapped in PersistenceException.
 */
package com.valvalia.util.mangler;

import com.jalnorex.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the manglers' data in the tables of schema/mangler.sql: the vendor abbreviations, the
 * common abbreviations, and the mappings of each context from fully qualified name to alias.
 */
public class DefaultSQLPersister implements ManglingPersister
{
    private static final String LOAD_SQL = "SELECT full_name, alias FROM mangler_mapping WHERE mangling_context = ?";
    private static final String DELETE_ONE_SQL = "DELETE FROM mangler_mapping WHERE mangling_context = ? AND full_name = ?";
    private static final String INSERT_SQL = "INSERT INTO mangler_mapping (mangling_context, full_name, alias) VALUES (?, ?, ?)";
    private static final String CLEAR_SQL = "DELETE FROM mangler_mapping WHERE mangling_context = ?";
    private static final String VENDORS_SQL = "SELECT vendor_name, abbreviation FROM mangler_vendor";
    private static final String ABBREVIATIONS_SQL = "SELECT word, abbreviation FROM mangler_abbreviation";

    /**
     * The caller owns this connection: nothing here commits, rolls back or closes it, so
     * transaction boundaries are the caller's to set.
     */
    private final Connection connection;

    public DefaultSQLPersister(Connection connection)
    {
        this.connection = connection;
    }

    public void load(String ctx, Map mapping) throws PersistenceException
    {
        PreparedStatement select = null;
        try
        {
            select = connection.prepareStatement(LOAD_SQL);
            select.setString(1, ctx);
            // Rows are added to the caller's map without clearing it first, so existing entries
            // survive unless a loaded name replaces them.
            readPairs(select, mapping, false);
        }
        catch (SQLException ex)
        {
            throw new PersistenceException(ex);
        }
        finally
        {
            WmSqlUtil.closeStatement(select);
        }
    }

    /**
     * An entry whose name is stored already replaces the stored one.
     */
    public void save(String ctx, Map mapping) throws PersistenceException
    {
        PreparedStatement delete = null;
        PreparedStatement insert = null;
        try
        {
            // Both statements are prepared once and rebound for each entry.
            delete = connection.prepareStatement(DELETE_ONE_SQL);
            insert = connection.prepareStatement(INSERT_SQL);
            Iterator it = mapping.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry entry = (Map.Entry)it.next();
                delete.setString(1, ctx);
                delete.setString(2, (String)entry.getKey());
                // The delete runs before the insert so that a name already stored for this context
                // is replaced rather than added alongside.
                delete.executeUpdate();
                insert.setString(1, ctx);
                insert.setString(2, (String)entry.getKey());
                insert.setString(3, (String)entry.getValue());
                // If a later entry fails, earlier entries have already been written; whether they
                // stay depends on the caller's transaction.
                insert.executeUpdate();
            }
        }
        catch (SQLException ex)
        {
            throw new PersistenceException(ex);
        }
        finally
        {
            WmSqlUtil.closeStatement(delete);
            WmSqlUtil.closeStatement(insert);
        }
    }

    public void clear(String ctx) throws PersistenceException
    {
        PreparedStatement delete = null;
        try
        {
            delete = connection.prepareStatement(CLEAR_SQL);
            delete.setString(1, ctx);
            delete.executeUpdate();
        }
        catch (SQLException ex)
        {
            throw new PersistenceException(ex);
        }
        finally
        {
            WmSqlUtil.closeStatement(delete);
        }
    }

    /**
     * Vendor name, upper-cased as FieldNameMangler looks it up, to abbreviation.
     */
    public Map loadVendors() throws PersistenceException
    {
        return loadUpperCased(VENDORS_SQL);
    }

    /**
     * Word, upper-cased as FieldNameMangler searches for it, to abbreviation.
     */
    public Map loadCommonAbbreviations() throws PersistenceException
    {
        return loadUpperCased(ABBREVIATIONS_SQL);
    }

    private Map loadUpperCased(String sql) throws PersistenceException
    {
        // A new map is made on each call, so the result never holds entries from an earlier load.
        Map result = new HashMap();
        PreparedStatement select = null;
        try
        {
            select = connection.prepareStatement(sql);
            readPairs(select, result, true);
        }
        catch (SQLException ex)
        {
            throw new PersistenceException(ex);
        }
        finally
        {
            WmSqlUtil.closeStatement(select);
        }
        return result;
    }

    private static void readPairs(PreparedStatement select, Map into, boolean upperCaseKeys) throws SQLException
    {
        ResultSet rs = null;
        try
        {
            rs = select.executeQuery();
            // Column 1 is the key and column 2 the value. With upper-casing on, a row ("Average",
            // "avg") is stored under "AVERAGE". Keys that differ only in case collapse into one
            // entry, and the later row wins.
            while (rs.next())
                into.put(upperCaseKeys ? rs.getString(1).toUpperCase() : rs.getString(1), rs.getString(2));
        }
        finally
        {
            // Only the result set is closed here; the statement belongs to the caller, which
            // closes it.
            WmSqlUtil.closeResultSet(rs);
        }
    }
}
