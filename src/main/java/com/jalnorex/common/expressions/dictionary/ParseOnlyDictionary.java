/*
 * Resolves entity and field names by creating them the first time they are asked for, so
 * expressions can be parsed with no schema or database behind them. Entities are kept in _entities
 * under their upper-cased name, making lookups case-insensitive while each WmEntity keeps the
 * spelling first seen, and ids count up from 0. Fields are ParseOnlyField objects attached to
 * their entity on first lookup, and the checked and unchecked finders behave the same. Functions
 * go to a MockFunctionTable. KPI, vendor and bridge queries return null or 0, while block,
 * interval, frequency, data-availability, identifier and per-field KPI-context queries throw
 * WmDictionaryException.
 */
package com.jalnorex.common.expressions.dictionary;

import com.jalnorex.common.expressions.EntityConnection;
import com.jalnorex.common.expressions.WmCalcField;
import com.jalnorex.common.expressions.WmDictionaryException;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmExpDictionary;
import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmField;
import com.jalnorex.common.expressions.WmVendorIdField;
import com.jalnorex.common.expressions.kpi.KPIContext;
import com.jalnorex.common.expressions.kpi.ReportDefinitionContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Dictionary that supports only parsing and does not know anything
 * about entities, fields and so on.
 */
public class ParseOnlyDictionary extends DictionaryStats implements WmExpDictionary
{
	/**
	 * Target of makeFunction; requests are forwarded with their arguments unchanged.
	 */
	MockFunctionTable _functionTable;
	/**
	 * Upper-cased entity name to WmEntity; filled only by findEntity.
	 */
	private HashMap _entities;
	private HashMap _fields;
	/**
	 * Next entity id, post-incremented, so the first entity created gets id 0.
	 */
	private int _entityId;
	private int _fieldId;
	
	public ParseOnlyDictionary()
	{
		_functionTable = new MockFunctionTable();
		_entities = new HashMap();
		_fields = new HashMap();
		_entityId = 0;
		_fieldId = 0;
	}

	public void clearConnection()
	{
	}

	/**
	 * Uses the runtime class, so a subclass reports its own name.
	 */
	public String dictionaryName()
	{
		return getClass().getName();
	}

	public boolean userCalcsAreFresh() throws WmDictionaryException
	{
		return true;
	}

	public void setConnection(Connection pPooledConnection)
	{
	}

	/**
	 * findEntity("order") followed by findEntity("ORDER") returns the same object, named "order",
	 * with id 0; a null name throws NullPointerException from toUpperCase.
	 */
	public WmEntity findEntity(String entityName) throws WmDictionaryException
	{
		String s = entityName.toUpperCase();
		WmEntity e = (WmEntity)_entities.get(s);
		if (e == null)
		{
			e = new WmEntity(entityName, _entityId++);
			_entities.put(s, e);
		}
		return e;
	}

	/**
	 * Never creates anything; an unseen name gives null.
	 */
	public WmEntity findEntityUnchecked(String entityName)
	{
		String s = entityName.toUpperCase();		
		return (WmEntity)_entities.get(s);			
	}

	/**
	 * An unknown name gets a new ParseOnlyField that is added to the entity, which is asked first
	 * on every later lookup, so lookups succeed for any name.
	 */
	public WmField findField(WmEntity entity, String fieldName)
			throws WmDictionaryException
	{
		WmField f = entity.findField(fieldName);
		if (f == null)
		{
			f = new ParseOnlyField(fieldName, entity);
			entity.addField(f);
		}
		return f;
	}

	/**
	 * Order matters: once a name has been used as a field of e it yields null here, otherwise it
	 * is taken as an entity name and created if needed.
	 */
	public WmEntity findRelatedEntity(WmEntity e, String relationName)
			throws WmDictionaryException
	{
		WmField f = e.findField(relationName);
		if (f != null)
			return null;
		return findEntity(relationName);
	}

	/**
	 * Same as findField, so unchecked lookups also create missing fields.
	 */
	public WmField findFieldUnchecked(WmEntity entity, String fieldName)
			throws WmDictionaryException
	{
		return findField(entity, fieldName);
	}

	public WmField findField(String entityName, String fieldName)
			throws WmDictionaryException
	{
		// The entity is found or created first, so both name-based finders accept entity names
		// never seen before.
		return findField(findEntity(entityName), fieldName);
	}

	public WmField findFieldUnchecked(String entityName, String fieldName)
			throws WmDictionaryException
	{
		return findFieldUnchecked(findEntity(entityName), fieldName);
	}

	/**
	 * Ids are not indexed, so this returns null even for entities created by findEntity.
	 */
	public WmEntity entityFromId(int id)
	{
		return null;
	}

	/**
	 * No stored calcs exist to load.
	 */
	public WmField loadCalcFromDB(int fieldId) throws WmDictionaryException
	{
		return null;
	}

	public WmExpNode makeFunction(String functionName, Vector argList, boolean inUDC)
	{
		return _functionTable.makeFunction(functionName, argList, inUDC);
	}

	/**
	 * Every KPI field lookup reports no match by returning null.
	 */
	public WmCalcField findKPIField(WmEntity entity, String fieldName) throws WmDictionaryException
	{
		return null;
	}

	public WmCalcField findDAKPIField(WmEntity entity, String fieldName) throws WmDictionaryException
	{
		return null;
	}
	
	public WmCalcField findDAKPIGroupField(WmEntity entity, String fieldName) throws WmDictionaryException
	{
		return null;
	}
	
	public WmCalcField findKPIGroupField(WmEntity entity, String fieldName) throws WmDictionaryException
	{
		return null;
	}

	/**
	 * Does nothing and leaves tableNodesList as it was.
	 */
	@Override
	public void findCalendarKPIField(WmEntity entity, String fieldName,
			List tableNodesList, boolean groupKpi) throws WmDictionaryException {
		
	}

	/**
	 * Every vendor name maps to id 0.
	 */
	public int findVendorId(String vendor) throws WmDictionaryException
	{
		return 0;
	}

	public WmCalcField findKPIFieldUnchecked(WmEntity entity, String fieldName) throws WmDictionaryException
	{
		return null;
	}

	public WmCalcField findKPIGroupFieldUnchecked(WmEntity entity, String fieldName) throws WmDictionaryException
	{
		return null;
	}
	
	@Override
	public WmCalcField findKPIGroupFieldForVerifyReportField(WmEntity entity, String fieldName) throws WmDictionaryException { return null; }

	@Override
	public int[] getVendorFilter(WmEntity entity) {
		return null;
	}

	@Override
	public WmVendorIdField getVendorIdField(WmEntity entity) {
		return null;
	}
	/**
	 * The alias is the entity name as first spelled.
	 */
	@Override
	public String getEntityAlias(WmEntity entity) {
		return entity.entityName();
	}

	/**
	 * No bridge or ancestry path is ever found; both methods return null.
	 */
	@Override
	public EntityConnection[] buildBridge(WmEntity from, WmEntity to)
			throws WmDictionaryException {
		return null;
	}
	
	/**
	 * Hierarchy mode is always off.
	 */
	@Override
	public boolean getHierarchyMode(){
		return false;
	}

	@Override
	public EntityConnection isEntityAbove(WmEntity parent, WmEntity child)
			throws WmDictionaryException {
		return null;
	}
	
	/**
	 * Block and interval queries need physical table data this class does not have, so each one
	 * fails with WmDictionaryException.
	 */
	@Override
	public String getBlockName(String tableName) throws WmDictionaryException{
		throw new WmDictionaryException("Method not supported");
	}
	
	@Override
	public int getBlockIdFromFieldName(String fieldName) throws WmDictionaryException{
		throw new WmDictionaryException("Method not supported");
	}
	
	@Override
	public int getBlockIdFromBlockName(String blockName) throws WmDictionaryException{
		throw new WmDictionaryException("Method not supported");
	}
	
	@Override
	public List getTableNamesFromBlock(String blockName) throws WmDictionaryException{
		throw new WmDictionaryException("Method not supported");
	}
	
	@Override
	public int getTableInterval(String tableName, Date startDate, Date endDate)
			throws WmDictionaryException{
		throw new WmDictionaryException("Method not supported");
	}
	
	@Override
	public int getFrequencyId(int interval) throws WmDictionaryException{
		throw new WmDictionaryException("Method not supported");
	}
	
	@Override
	public int getBlockInterval(String blockName, Date startDate, Date endDate)
			throws WmDictionaryException{
		throw new WmDictionaryException("Method not supported");
	}
	
	/**
	 * Availability cannot be known here, so the call throws instead of guessing true or false.
	 */
	@Override
	public boolean hasDataAvailability(WmEntity entity, String fieldName, boolean groupType)
			throws WmDictionaryException{
		throw new WmDictionaryException("Method not supported");
	}
	
	@Override
	public int getBlockInterval(int blockId, Date startDate, Date endDate)
			throws WmDictionaryException{
		throw new WmDictionaryException("Method not supported");
	}

	/**
	 * No connection is ever held; setConnection and clearConnection ignore their calls.
	 */
	public Connection getConnection()
	{
	  return null;
	}

  /**
   * The context is discarded, so getKPIContext() afterwards still returns null.
   */
  public void setKPIContext(KPIContext kpiCtx)
	{
  }

	public KPIContext getKPIContext()
	{
		return null;
	}

  /**
   * Same as the KPI context: the report context is dropped and the getter returns null.
   */
  @Override
  public void setReportDefinitionContext(ReportDefinitionContext reportContext) {
    
  }

  @Override
  public ReportDefinitionContext getReportDefinitionContext() {
    return null;
  }
  
  /**
   * Unlike getEntityAlias, identifiers are not available and the call always throws.
   */
  public String getEntityIdentifier(String entityName) throws WmDictionaryException{
    throw new WmDictionaryException("Method not supported");
  }
  
  /**
   * Throws for every entity and field, even ones created by this dictionary.
   */
  public KPIContext getKPIContext(WmEntity entity, String fieldName, boolean groupType) throws SQLException, WmDictionaryException{
    throw new WmDictionaryException("Method not supported");

  }
  
  /**
   * The aggregation-specific KPI lookups also return null for every input.
   */
  @Override
  public WmCalcField findKPIField(WmEntity entity, String fieldName, String aggregationType)
      throws WmDictionaryException {
    return null;
  }

	@Override
	public WmCalcField findKPIGroupField(WmEntity entity, String fieldName, String aggregationType)
			throws WmDictionaryException {
		return null;
	}

	/**
	 * Field names pass through unchanged.
	 */
	@Override
	public String getFieldnameAlias(String fieldname) {
		return fieldname;
	}
}
