package com.jalnorex.common.expressions;

/**
 * What an expression is analyzed against: the dictionary and the entity its plain identifiers
 * are fields of.
 */
public class WmExpStack
{
    private final WmExpDictionary _dictionary;
    private final WmEntity _entity;

    /**
     * Both values are kept as given; neither is checked for null here.
     */
    public WmExpStack(WmExpDictionary dictionary, WmEntity entity)
    {
        _dictionary = dictionary;
        _entity = entity;
    }

    public WmExpDictionary getDictionary()
    {
        return _dictionary;
    }

    public WmEntity getEntity()
    {
        return _entity;
    }
}
