package com.jalnorex.common.expressions.dictionary;

import com.jalnorex.common.expressions.AggregationType;
import com.jalnorex.common.expressions.WmDictionaryException;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmEntityRelation;
import com.jalnorex.common.expressions.WmField;
import com.jalnorex.common.expressions.WmStoredField;
import com.jalnorex.common.expressions.WmTable;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The KPI dictionary: entities, keys and relations from the wmn_ tables, stored fields from
 * wmd_dict_field and wmd_dict_table, and KPIs from the KPI cache that WmBaseDbDictionary reads.
 * Each query is prepared, read and closed again.
 */
public class WmProspectDictionary extends WmBaseDbDictionary
{
    private static final String ENTITY_SQL =
        "SELECT entity_id, entity_name, entity_table_name, entity_view_name FROM wmn_entity";

    private static final String ENTITY_KEY_SQL =
        "SELECT e.entity_name, k.key_name FROM wmn_entity e, wmn_entity_key ek, wmn_key k "
        + "WHERE e.entity_id = ek.entity_id AND k.key_id = ek.key_id ORDER BY ek.entity_id, ek.ordinal";

    private static final String RELATION_SQL =
        "SELECT er.relation_id, er.relation_name, ef.entity_name, e.entity_name, er.is_parent "
        + "FROM wmn_entity ef, wmn_entity_relation er, wmn_entity e "
        + "WHERE er.from_entity_id = ef.entity_id AND e.entity_id = er.to_entity_id";

    private static final String RELATION_KEY_SQL =
        "SELECT k.key_name FROM wmn_entity_relation_keys rks, wmn_key k "
        + "WHERE rks.relation_id = ? AND k.key_id = rks.key_id";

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
        readRows(ENTITY_SQL, new Object[0], rs ->
            addEntity(new WmEntity(rs.getString(2), rs.getInt(1), rs.getString(3), rs.getString(4), "", null, null)));
    }

    /**
     * Adds each entity's keys in ordinal order.
     */
    protected void getEntityKeysFromDB() throws SQLException, WmDictionaryException
    {
        readRows(ENTITY_KEY_SQL, new Object[0], rs -> findEntity(rs.getString(1)).addKey(rs.getString(2)));
    }

    /**
     * Keeps the first row of each relation (from-entity and name) with its keys.
     */
    protected void getRelationsFromDB() throws SQLException, WmDictionaryException
    {
        readRows(RELATION_SQL, new Object[0], rs -> {
            WmEntity from = findEntity(rs.getString(3));
            WmEntityRelation relation = new WmEntityRelation(from, rs.getString(2));
            if (getEntityRelation(relation) != null)
                return;
            relation.setDetails(findEntity(rs.getString(4)), "Y".equals(rs.getString(5)));
            addEntityRelation(relation);
            from.addRelation(relation);
            readRows(RELATION_KEY_SQL, new Object[] { Integer.valueOf(rs.getInt(1)) }, keys -> relation.addKey(keys.getString(1)));
        });
    }

    /**
     * A stored field from the data dictionary, or null when the entity has none of that name.
     * Tables are shared by name, as WmLiteDictionary shares them.
     */
    protected WmField getFieldFromDB(WmEntity pEntity, String pFieldName) throws SQLException, WmDictionaryException
    {
        WmField[] result = new WmField[1];
        readRows(FIELD_SQL, new Object[] { Integer.valueOf(pEntity.entityId()), pFieldName }, rs -> {
            String tableName = rs.getString(2);
            WmTable table = findTable(tableName);
            if (table == null)
            {
                table = new WmTable(tableName, "Y".equals(rs.getString(3)), rs.getInt(4));
                addTable(table);
            }
            result[0] = new WmStoredField(pFieldName, pEntity, AggregationType.make(rs.getString(5)), table, rs.getString(1));
        });
        return result[0];
    }

    private interface RowReader
    {
        void read(ResultSet rs) throws SQLException, WmDictionaryException;
    }

    /**
     * Runs the query with its parameters and hands each row to the reader; the statement is
     * closed again before it returns.
     */
    private void readRows(String sql, Object[] parameters, RowReader reader) throws SQLException, WmDictionaryException
    {
        try (PreparedStatement select = _connection.prepareStatement(sql))
        {
            for (int i = 0; i < parameters.length; ++i)
                select.setObject(i + 1, parameters[i]);
            try (ResultSet rs = select.executeQuery())
            {
                while (rs.next())
                    reader.read(rs);
            }
        }
    }
}
