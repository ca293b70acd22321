package com.jalnorex.common.expressions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An entity of the dictionary: its name and id, its table and view, and the fields, relations
 * and keys known for it so far. Field names are looked up without regard to case, as
 * WmFieldBase compares them.
 */
public class WmEntity
{
    private final String _entityName;
    private final int _entityId;
    private final String _entTable;
    private final String _entView;
    private final String _shortName;
    private final List _keys;
    private final List _relations;
    /**
     * Keyed by the upper-cased field name, so {amount} and {AMOUNT} find the same field.
     */
    private final HashMap _fields = new HashMap();

    public WmEntity(String entityName, int entityId)
    {
        // Has no table, view, keys or relations, and an empty short name.
        this(entityName, entityId, null, null, "", null, null);
    }

    /**
     * Null keys or relations start empty lists.
     */
    public WmEntity(String entityName, int entityId, String entTable, String entView,
                    String shortName, List keys, List relations)
    {
        _entityName = entityName;
        _entityId = entityId;
        _entTable = entTable;
        _entView = entView;
        _shortName = shortName;
        // A given list is kept, not copied, so addKey and addRelation also change the caller's
        // list.
        _keys = keys == null ? new ArrayList() : keys;
        _relations = relations == null ? new ArrayList() : relations;
    }

    public String entityName()
    {
        return _entityName;
    }

    public int entityId()
    {
        return _entityId;
    }

    public String getEntTable()
    {
        return _entTable;
    }

    /**
     * Null when the entity has no field of that name yet.
     */
    public WmField findField(String fieldName)
    {
        // fieldName must not be null. Both this and addField upper-case in the default locale, so
        // their keys agree.
        return (WmField)_fields.get(fieldName.toUpperCase());
    }

    /**
     * A field of the same name replaces the one held before.
     */
    public void addField(WmField field)
    {
        _fields.put(field.fieldName().toUpperCase(), field);
    }

    public void addRelation(WmEntityRelation relation)
    {
        _relations.add(relation);
    }

    public void addKey(String keyName)
    {
        _keys.add(keyName);
    }
}
