package com.jalnorex.common.expressions;

import java.util.ArrayList;
import java.util.List;

/**
 * A named relation from one entity to another. Two relations are equal when they start at the
 * same entity and have the same name, so a fresh instance finds a stored one in a map.
 */
public class WmEntityRelation
{
    private final WmEntity _from;
    private final String _relationName;
    /**
     * _to and _isParent take no part in equals or hashCode, so they may be set after the relation
     * is stored in a map.
     */
    private WmEntity _to;
    private boolean _isParent;
    private final List _keys = new ArrayList();

    public WmEntityRelation(WmEntity from, String relationName)
    {
        _from = from;
        _relationName = relationName;
    }

    /**
     * A relation named after the entity it leads to; isParent is true for the 1:n side.
     */
    public static WmEntityRelation makeRelation(WmEntity from, WmEntity to, boolean isParent)
    {
        // The name is the target entity's name, so two relations from one entity to the same
        // target are equal.
        WmEntityRelation relation = new WmEntityRelation(from, to.entityName());
        relation.setDetails(to, isParent);
        return relation;
    }

    public void setDetails(WmEntity to, boolean isParent)
    {
        _to = to;
        _isParent = isParent;
    }

    public void addKey(String keyName)
    {
        _keys.add(keyName);
    }

    public WmEntity toEntity()
    {
        return _to;
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof WmEntityRelation))
            return false;
        WmEntityRelation that = (WmEntityRelation)other;
        // Neither _from nor _relationName may be null here.
        return _from.equals(that._from) && _relationName.equals(that._relationName);
    }

    public int hashCode()
    {
        return _from.hashCode() + 37 * _relationName.hashCode();
    }
}
