/*
 * Loads the entity model through SQL queries. Entities must be loaded before keys and relations,
 * because those steps look their entities up by name and throw when a name is missing. Relations
 * are stored once per from-entity and name, each with its target, parent flag and keys, and the
 * keys come from a second query run for each relation. Stored fields are not preloaded:
 * getFieldFromDB queries one field at a time when the base dictionary's cache misses, creating
 * each table the first time it is seen and reusing it after that.
 */
package com.jalnorex.common.expressions.dictionary;

import com.jalnorex.common.expressions.AggregationType;
import com.jalnorex.common.expressions.WmDictionaryException;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmEntityRelation;
import com.jalnorex.common.expressions.WmField;
import com.jalnorex.common.expressions.WmStoredField;
import com.jalnorex.common.expressions.WmTable;
import com.jalnorex.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The KPI dictionary: entities, keys and relations from the wmn_ tables, stored fields from
 * wmd_dict_field and wmd_dict_table, and KPIs from the KPI cache that WmBaseDbDictionary reads.
 * Each query is prepared into its statement field, read and closed again.
 */
public class WmProspectDictionary extends WmBaseDbDictionary
{
    private static final String ENTITY_SQL =
        "SELECT entity_id, entity_name, entity_table_name, entity_view_name FROM wmn_entity";

    private static final String ENTITY_KEY_SQL =
        "SELECT e.entity_name, k.key_name FROM wmn_entity e, wmn_entity_key ek, wmn_key k "
        + "WHERE e.entity_id = ek.entity_id AND k.key_id = ek.key_id ORDER BY ek.entity_id, ek.ordinal";

    /**
     * Columns are read by position: relation id, name, from-entity name, to-entity name, then
     * is_parent.
     */
    private static final String RELATION_SQL =
        "SELECT er.relation_id, er.relation_name, ef.entity_name, e.entity_name, er.is_parent "
        + "FROM wmn_entity ef, wmn_entity_relation er, wmn_entity e "
        + "WHERE er.from_entity_id = ef.entity_id AND e.entity_id = er.to_entity_id";

    private static final String RELATION_KEY_SQL =
        "SELECT k.key_name FROM wmn_entity_relation_keys rks, wmn_key k "
        + "WHERE rks.relation_id = ? AND k.key_id = rks.key_id";

    /**
     * The name is matched case-insensitively, but the field keeps the caller's spelling. Asking
     * for cpu_load returns a field named cpu_load even when the stored name is CPU_LOAD.
     */
    private static final String FIELD_SQL =
        "SELECT df.table_column, t.table_name, t.is_time_series, t.frequency_id, fd.field_aggregator "
        + "FROM wmd_dict_field df, wmd_dict_table t, wmd_field_def fd "
        + "WHERE df.entity_id = ? AND UPPER(df.field_name) = UPPER(?) "
        + "AND t.table_id = df.table_id AND fd.field_id = df.field_id";

    public WmProspectDictionary(Connection pPooledConnection) throws WmDictionaryException
    {
        super(pPooledConnection);
        initialize();
    }

    protected void getEntitiesFromDB() throws SQLException, WmDictionaryException
    {
        // Each load prepares into its own statement field, then closes and clears it in finally,
        // so the field is null again afterwards whether or not the load fails.
        _entitySelect = _connection.prepareStatement(ENTITY_SQL);
        ResultSet rs = null;
        try
        {
            rs = _entitySelect.executeQuery();
            while (rs.next())
                addEntity(new WmEntity(rs.getString(2), rs.getInt(1), rs.getString(3), rs.getString(4), "", null, null));
        }
        finally
        {
            WmSqlUtil.closeResultSet(rs);
            WmSqlUtil.closeStatement(_entitySelect);
            _entitySelect = null;
        }
    }

    /**
     * Adds each entity's keys in ordinal order.
     */
    protected void getEntityKeysFromDB() throws SQLException, WmDictionaryException
    {
        _entityKeySelect = _connection.prepareStatement(ENTITY_KEY_SQL);
        ResultSet rs = null;
        try
        {
            rs = _entityKeySelect.executeQuery();
            // findEntity throws for a name that has not been loaded yet, so a key row whose entity
            // is unknown aborts the whole load.
            while (rs.next())
                findEntity(rs.getString(1)).addKey(rs.getString(2));
        }
        finally
        {
            WmSqlUtil.closeResultSet(rs);
            WmSqlUtil.closeStatement(_entityKeySelect);
            _entityKeySelect = null;
        }
    }

    /**
     * Keeps the first row of each relation (from-entity and name) with its keys.
     */
    protected void getRelationsFromDB() throws SQLException, WmDictionaryException
    {
        _entityRelationSelect = _connection.prepareStatement(RELATION_SQL);
        ResultSet rs = null;
        try
        {
            rs = _entityRelationSelect.executeQuery();
            while (rs.next())
            {
                WmEntity from = findEntity(rs.getString(3));
                WmEntityRelation relation = new WmEntityRelation(from, rs.getString(2));
                // This check must come before addEntityRelation, which would otherwise replace the
                // stored relation with the later row's.
                if (getEntityRelation(relation) != null)
                    continue;
                // Only "Y" marks a parent relation; any other value, null included, does not.
                relation.setDetails(findEntity(rs.getString(4)), "Y".equals(rs.getString(5)));
                addEntityRelation(relation);
                from.addRelation(relation);
                // Runs a second query while this result set is still open on the same connection.
                getRelationKeysFromDB(relation, rs.getInt(1));
            }
        }
        finally
        {
            WmSqlUtil.closeResultSet(rs);
            WmSqlUtil.closeStatement(_entityRelationSelect);
            _entityRelationSelect = null;
        }
    }

    private void getRelationKeysFromDB(WmEntityRelation relation, int relationId) throws SQLException
    {
        // Prepared and closed once per relation, so n relations mean n prepares.
        _entityRelationKeysSelect = _connection.prepareStatement(RELATION_KEY_SQL);
        ResultSet rs = null;
        try
        {
            _entityRelationKeysSelect.setInt(1, relationId);
            rs = _entityRelationKeysSelect.executeQuery();
            while (rs.next())
                relation.addKey(rs.getString(1));
        }
        finally
        {
            WmSqlUtil.closeResultSet(rs);
            WmSqlUtil.closeStatement(_entityRelationKeysSelect);
            _entityRelationKeysSelect = null;
        }
    }

    /**
     * A stored field from the data dictionary, or null when the entity has none of that name.
     * Tables are shared by name, as WmLiteDictionary shares them.
     */
    protected WmField getFieldFromDB(WmEntity pEntity, String pFieldName) throws SQLException, WmDictionaryException
    {
        WmField result = null;
        _fieldSelect = _connection.prepareStatement(FIELD_SQL);
        ResultSet rs = null;
        try
        {
            _fieldSelect.setInt(1, pEntity.entityId());
            _fieldSelect.setString(2, pFieldName);
            rs = _fieldSelect.executeQuery();
            // When several rows match, each one overwrites result, so the last row read is
            // returned. No rows leaves null, which findField turns into WmFieldNotFoundException.
            while (rs.next())
            {
                String tableName = rs.getString(2);
                // The first row seen for a table fixes its time-series flag and frequency, and
                // later fields in that table share the same object.
                WmTable table = findTable(tableName);
                if (table == null)
                {
                    // Any value other than "Y", null included, means the table is not a time
                    // series.
                    table = new WmTable(tableName, "Y".equals(rs.getString(3)), rs.getInt(4));
                    addTable(table);
                }
                result = new WmStoredField(pFieldName, pEntity, AggregationType.make(rs.getString(5)), table, rs.getString(1));
            }
        }
        finally
        {
            WmSqlUtil.closeResultSet(rs);
            WmSqlUtil.closeStatement(_fieldSelect);
            _fieldSelect = null;
        }
        return result;
    }
}
