package com.jalnorex.common.expressions;

import com.jalnorex.common.expressions.exception.WmEntityNotFoundException;
import com.jalnorex.common.expressions.exception.WmFieldNotFoundException;

/**
 * An identifier in braces: {name} a field of the entity, {Rel.name} a field of the entity the
 * relation Rel leads to, {^name} a KPI and {*name} a KPI group. Analyzing it finds its field in
 * the dictionary; it then writes as that field.
 */
public class WmExpIdentifier extends WmExpNode
{
    /**
     * FIELD is char 0, which is distinct from both prefix characters. prefix() prints nothing for
     * it.
     */
    public static final char FIELD = 0;
    public static final char KPI = '^';
    public static final char KPI_GROUP = '*';

    private final String _entityName;
    private final String _relation;
    private final char _kind;
    private final String _name;
    /**
     * Set by analyze or analyzeDataAvailability. write needs it, and isProtected is false until it
     * is set.
     */
    private WmField _field;

    /**
     * entityName is the entity the field is read on: the related one when there is a relation.
     */
    public WmExpIdentifier(String entityName, String relation, char kind, String name)
    {
        _entityName = entityName;
        _relation = relation;
        _kind = kind;
        _name = name;
    }

    public String getEntity()
    {
        return _entityName;
    }

    private String prefix()
    {
        return _kind == FIELD ? "" : String.valueOf(_kind);
    }

    public Object[] stringTemplate()
    {
        // This prints the relation, e.g. '{Cust.name}', where getNodeName gives '{name}'.
        return new Object[] { "{" + prefix() + (_relation == null ? "" : _relation + ".") + _name + "}" };
    }

    /**
     * The braced name without the relation: a reader of the name is on the entity of getEntity.
     */
    public String getNodeName(WmExpStack stack)
    {
        return "{" + prefix() + _name + "}";
    }

    public WmExpNode analyze(WmExpStack stack) throws WmDictionaryException
    {
        // Resolved again on every call, so a field found earlier for data availability is replaced
        // by the plain one.
        _field = resolve(stack, false);
        _field.analyze(stack);
        return this;
    }

    public WmExpNode analyzeDataAvailability(WmExpStack stack) throws WmDictionaryException
    {
        _field = resolve(stack, true);
        _field.analyze(stack);
        return this;
    }

    private WmField resolve(WmExpStack stack, boolean dataAvailability) throws WmDictionaryException
    {
        WmExpDictionary dictionary = stack.getDictionary();
        WmEntity entity = stack.getEntity();
        // The relation is followed from the stack's entity. _entityName already names the related
        // entity and is not used to look it up.
        if (_relation != null)
        {
            entity = dictionary.findRelatedEntity(entity, _relation);
            if (entity == null)
                throw new WmEntityNotFoundException(_relation);
        }
        WmField field;
        if (_kind == KPI)
            field = dataAvailability ? dictionary.findDAKPIField(entity, _name) : dictionary.findKPIField(entity, _name);
        else if (_kind == KPI_GROUP)
            field = dataAvailability ? dictionary.findDAKPIGroupField(entity, _name) : dictionary.findKPIGroupField(entity, _name);
        else
            field = dictionary.findField(entity, _name);
        // A miss throws rather than leaving _field null, so a successful analyze always leaves
        // write usable.
        if (field == null)
            throw new WmFieldNotFoundException(entity, _name);
        return field;
    }

    public WmExpWriterNode write(WmExpWriter w) throws Exception
    {
        return _field.write(w);
    }

    public boolean isConstant()
    {
        return false;
    }

    public boolean isProtected()
    {
        return _field != null && _field.isProtected();
    }
}
