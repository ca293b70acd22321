/*
 * Keeps an in-memory model that subclasses fill through the protected add methods: entities by
 * name, relations keyed by the relations themselves, and tables by name. A field lookup goes first
 * to the entity's own field cache and falls back to the subclass's getFieldFromDB. Both steps are
 * timed through the inherited statistics, and each field the database returns is cached on the
 * entity. Calculations are parsed as they are registered, and only addField and addDAField attach
 * them to an entity. Queries that need block, interval or KPI metadata throw, and the vendor and
 * entity-connection queries return fixed answers.
 */
package com.jalnorex.common.expressions.dictionary;

import com.caldazo.log.logger.GenericLogger;
import com.jalnorex.common.expressions.EntityConnection;
import com.jalnorex.common.expressions.WmCalcField;
import com.jalnorex.common.expressions.WmDictionaryException;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmEntityRelation;
import com.jalnorex.common.expressions.WmExpDictionary;
import com.jalnorex.common.expressions.WmExpFactory;
import com.jalnorex.common.expressions.WmField;
import com.jalnorex.common.expressions.WmTable;
import com.jalnorex.common.expressions.WmUDCField;
import com.jalnorex.common.expressions.exception.WmEntityNotFoundException;
import com.jalnorex.common.expressions.exception.WmFieldNotFoundException;
import com.jalnorex.common.expressions.exception.WmInvalidDictionaryException;
import com.jalnorex.common.expressions.kpi.KPIContext;
import com.jalnorex.common.expressions.kpi.ReportDefinitionContext;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * What the dictionaries that cache their model in memory share: the entities by name, the
 * relations, the tables, the field cache in front of getFieldFromDB, and the registration of
 * calculations, which are parsed when they are registered.
 */
public abstract class WmBaseDictionary extends DictionaryStats implements WmExpDictionary
{
    protected static final GenericLogger _logger = (GenericLogger)GenericLogger.getLogger(WmBaseDictionary.class);

    /**
     * Set by a database dictionary from the hierarchy type it reads.
     */
    boolean ncMode = false;

    /**
     * The factory receives this dictionary; in this class it is used only by addCalc.
     */
    protected final WmExpFactory _factory = new WmExpFactory(this);

    private final HashMap _entities = new HashMap();
    /**
     * Keyed by the relation object itself, so a lookup succeeds only when a probe relation is
     * equal to the stored one.
     */
    private final HashMap _entityRelations = new HashMap();
    private final HashMap _tables = new HashMap();
    private KPIContext _kpiContext;
    private ReportDefinitionContext _reportDefinitionContext;

    public WmBaseDictionary()
    {
    }

    /**
     * Null when the database has no such field.
     */
    protected abstract WmField getFieldFromDB(WmEntity entity, String fieldName) throws SQLException, WmDictionaryException;

    public WmEntity findEntity(String entityName) throws WmDictionaryException
    {
        WmEntity entity = findEntityUnchecked(entityName);
        if (entity == null)
            throw new WmEntityNotFoundException(entityName);
        return entity;
    }

    public WmEntity findEntityUnchecked(String entityName)
    {
        // Matches only the exact name given; returns null when there is no entity of that name.
        return (WmEntity)_entities.get(entityName);
    }

    protected void addEntity(WmEntity entity)
    {
        // A later entity with the same name replaces the earlier one.
        _entities.put(entity.entityName(), entity);
    }

    public WmEntity entityFromId(int entityId) throws WmDictionaryException
    {
        // Scans every entity in turn. If two entities share an id, which one comes back depends on
        // the map's iteration order.
        Iterator it = _entities.values().iterator();
        while (it.hasNext())
        {
            WmEntity entity = (WmEntity)it.next();
            if (entity.entityId() == entityId)
                return entity;
        }
        // The id is reported as text, so 42 gives "42".
        throw new WmEntityNotFoundException(Integer.toString(entityId));
    }

    /**
     * The stored relation equal to the one given (same entity, same name), or null.
     */
    protected WmEntityRelation getEntityRelation(WmEntityRelation relation)
    {
        return (WmEntityRelation)_entityRelations.get(relation);
    }

    protected void addEntityRelation(WmEntityRelation relation)
    {
        // Adding an equal relation replaces the stored one. getRelationsFromDB checks for an equal
        // relation first, so the first one read is kept.
        _entityRelations.put(relation, relation);
    }

    /**
     * Null when the entity has no relation of that name.
     */
    public WmEntity findRelatedEntity(WmEntity entity, String relationName) throws WmDictionaryException
    {
        // The probe carries only the entity and the name, which is enough to find the stored
        // relation and its target entity.
        WmEntityRelation relation = getEntityRelation(new WmEntityRelation(entity, relationName));
        return relation == null ? null : relation.toEntity();
    }

    protected WmTable findTable(String tableName)
    {
        return (WmTable)_tables.get(tableName);
    }

    protected void addTable(WmTable table)
    {
        // A later table with the same name replaces the earlier one.
        _tables.put(table.name(), table);
    }

    public WmField findField(String entityName, String fieldName) throws WmDictionaryException
    {
        // An unknown entity name throws WmEntityNotFoundException before any field is looked up.
        return findField(findEntity(entityName), fieldName);
    }

    /**
     * The entity's cached field, else the database's, which is then cached on the entity.
     */
    public WmField findField(WmEntity entity, String fieldName) throws WmDictionaryException
    {
        // The timer starts before the cache check, so the recorded access time includes any
        // database lookup.
        long start = System.nanoTime();
        WmField field = entity.findField(fieldName);
        // A miss means the entity had no cached field of this name. A name the database also lacks
        // is not cached, so every later lookup of that name goes to the database again.
        boolean cacheHit = field != null;
        if (!cacheHit)
        {
            long dbStart = System.nanoTime();
            try
            {
                field = getFieldFromDB(entity, fieldName);
            }
            catch (SQLException ex)
            {
                // On a database error the exception is logged and wrapped. Neither statistic is
                // recorded for this lookup, because both record calls come after this point.
                _logger.error(ex);
                throw new WmInvalidDictionaryException(ex);
            }
            // The database access counts toward the cache size only when a field was found, which
            // matches the addField call just below.
            recordFieldDBAccess(System.nanoTime() - dbStart, field != null);
            if (field != null)
                entity.addField(field);
        }
        // Recorded for hits and misses alike, before a missing field throws. So 3 hits in 4
        // lookups, one of them failed, give a hit ratio of 0.75.
        recordFieldAccess(System.nanoTime() - start, cacheHit);
        if (field == null)
            throw new WmFieldNotFoundException(entity, fieldName);
        return field;
    }

    public WmField findFieldUnchecked(String entityName, String fieldName) throws WmDictionaryException
    {
        // findEntity runs outside any try, so an unknown entity still throws here instead of
        // giving null.
        return findFieldUnchecked(findEntity(entityName), fieldName);
    }

    /**
     * As findField, with null for a field that is not found.
     */
    public WmField findFieldUnchecked(WmEntity entity, String fieldName) throws WmDictionaryException
    {
        try
        {
            // Only WmFieldNotFoundException is caught here; any other exception from findField
            // passes through.
            return findField(entity, fieldName);
        }
        catch (WmFieldNotFoundException ex)
        {
            return null;
        }
    }

    /**
     * Parses the calculation's source into its expression.
     */
    protected void addCalc(WmCalcField calc) throws WmDictionaryException
    {
        // The third argument tells the parser whether the source belongs to a WmUDCField or one of
        // its subclasses. If parsing throws, setExpression is never called and the expression
        // stays unset.
        calc.setExpression(_factory.parse(calc.entity(), calc.sqlExpression(), calc instanceof WmUDCField));
    }

    /**
     * A calculation read from the parsed KPI tables.
     */
    protected void addParsedCalc(WmCalcField calc) throws WmDictionaryException
    {
        addCalc(calc);
    }

    /**
     * A calculation that becomes a field of the entity.
     */
    protected void addField(WmEntity entity, WmCalcField calc) throws WmDictionaryException
    {
        // Parsing comes first, so a calculation whose source fails to parse is never attached to
        // the entity.
        addCalc(calc);
        entity.addField(calc);
    }

    /**
     * A data availability calculation.
     */
    protected void addDACalc(WmCalcField calc) throws WmDictionaryException
    {
        addCalc(calc);
    }

    /**
     * A data availability calculation that becomes a field of the entity.
     */
    protected void addDAField(WmEntity entity, WmCalcField calc) throws WmDictionaryException
    {
        // Delegates to addField, so this also parses first and attaches the calculation only when
        // parsing succeeds.
        addField(entity, calc);
    }

    public void setKPIContext(KPIContext kpiContext)
    {
        // Stored as given. The no-argument getter returns null until this has been called.
        _kpiContext = kpiContext;
    }

    public KPIContext getKPIContext()
    {
        return _kpiContext;
    }

    public void setReportDefinitionContext(ReportDefinitionContext reportDefinitionContext)
    {
        _reportDefinitionContext = reportDefinitionContext;
    }

    public ReportDefinitionContext getReportDefinitionContext()
    {
        return _reportDefinitionContext;
    }

    public String dictionaryName()
    {
        // Gives the runtime class's full name, so each subclass reports its own name.
        return getClass().getName();
    }

    public boolean getHierarchyMode()
    {
        // False unless a subclass has set ncMode.
        return ncMode;
    }

    public int findVendorId(String vendorName) throws WmDictionaryException
    {
        // Every vendor name maps to 0, the vendor-neutral id that WmGroupField falls back to.
        return 0;
    }

    public EntityConnection isEntityAbove(WmEntity e1, WmEntity e2) throws WmDictionaryException
    {
        // Null: no connection between entities is known here.
        return null;
    }

    public EntityConnection[] buildBridge(WmEntity master, WmEntity snippet) throws WmDictionaryException
    {
        return null;
    }

    /**
     * The methods below need block, interval and KPI metadata that only a database dictionary
     * holds; here they throw, as in the other dictionaries that do not hold it.
     */
    public String getEntityIdentifier(String entityShortName) throws WmDictionaryException
    {
        throw new WmDictionaryException("Method not supported");
    }

    /**
     * Unlike the no-argument getter, which returns the stored context, this overload builds
     * nothing here and throws.
     */
    public KPIContext getKPIContext(WmEntity topEntity, String dialect, boolean englishAliases) throws SQLException, WmDictionaryException
    {
        throw new WmDictionaryException("Method not supported");
    }

    public boolean hasDataAvailability(WmEntity topEntity, String dialect, boolean englishAliases) throws WmDictionaryException
    {
        throw new WmDictionaryException("Method not supported");
    }

    public String getBlockName(String tableName) throws WmDictionaryException
    {
        throw new WmDictionaryException("Method not supported");
    }

    public int getBlockIdFromFieldName(String fieldName) throws WmDictionaryException
    {
        throw new WmDictionaryException("Method not supported");
    }

    public int getBlockIdFromBlockName(String blockName) throws WmDictionaryException
    {
        throw new WmDictionaryException("Method not supported");
    }

    public int getTableInterval(String tableName, Date date1, Date date2) throws WmDictionaryException
    {
        throw new WmDictionaryException("Method not supported");
    }

    public int getFrequencyId(int tableInterval) throws WmDictionaryException
    {
        throw new WmDictionaryException("Method not supported");
    }

    public List getTableNamesFromBlock(String blockName) throws WmDictionaryException
    {
        throw new WmDictionaryException("Method not supported");
    }

    public int getBlockInterval(String blockName, Date date1, Date date2) throws WmDictionaryException
    {
        throw new WmDictionaryException("Method not supported");
    }

    public int getBlockInterval(int blockId, Date date1, Date date2) throws WmDictionaryException
    {
        throw new WmDictionaryException("Method not supported");
    }
}
