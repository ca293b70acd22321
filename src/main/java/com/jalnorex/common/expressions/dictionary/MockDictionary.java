/*
 * Builds an in-memory dictionary whose entities come from name lists and whose fields are made on
 * request instead of read from a database. mockEntities registers each new name and links
 * neighbouring names through mockRelation, which adds a pair of opposite relations unless
 * getEntityRelation already returns one. mockField records calc sources in _calcs, and
 * getFieldFromDB returns a WmUDCField for a recorded entity and field and a summed stored field on
 * a generated table otherwise. A calc source therefore has to be recorded before getFieldFromDB is
 * called for that field. Connection, KPI, vendor and bridge queries return fixed answers: null, 0,
 * true or the name passed in.
 */
package com.jalnorex.common.expressions.dictionary;

import com.jalnorex.common.expressions.AggregationType;
import com.jalnorex.common.expressions.EntityConnection;
import com.jalnorex.common.expressions.WmCalcField;
import com.jalnorex.common.expressions.WmDictionaryException;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmEntityRelation;
import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmField;
import com.jalnorex.common.expressions.WmStoredField;
import com.jalnorex.common.expressions.WmTable;
import com.jalnorex.common.expressions.WmUDCField;
import com.jalnorex.common.expressions.WmVendorIdField;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class MockDictionary extends WmBaseDictionary
{
	/**
	 * Target of makeFunction, which hands every function request to it unchanged.
	 */
	MockFunctionTable _functionTable;
	/**
	 * Raw list of MockField records (entity, fieldName, fieldCalc), searched front to back by
	 * lookupCalcSource.
	 */
	LinkedList _calcs;
	/**
	 * Last entity id handed out; mockEntities pre-increments it, so the first entity gets id 1.
	 */
	int _entityCount;
	
	public MockDictionary()
	{
		_functionTable = new MockFunctionTable();
		_calcs = new LinkedList();
		_entityCount = 0;
	}
	/**
	 * For {"A","B","C"} this registers ids 1, 2 and 3 and relation pairs between B and A and
	 * between C and B.
	 */
	public MockDictionary(String[] entities)
	{
		this();
		mockEntities( entities );
	}
	
	/**
	 * Any exception from either lookup or from mockRelation is swallowed, so a failed lookup adds
	 * nothing and reports nothing.
	 */
	protected void mockRelation(String fromName, String toName)
	{
		try
		{
			WmEntity from = findEntity(fromName);
			WmEntity to = findEntity(toName);
			mockRelation( from, to );
		}
		catch (Exception ex)
		{
		}		
	}
	/**
	 * The from-to relation is built with flag true (1:n) and the reverse with false (n:1); each is
	 * added only while getEntityRelation returns null for it, so repeated calls do not add
	 * duplicates.
	 */
	protected void mockRelation(WmEntity from, WmEntity to)
	{
		//1:n
		WmEntityRelation r1 = WmEntityRelation.makeRelation(from, to, true);
		if (getEntityRelation(r1) == null)
			addEntityRelation(r1);
		//n:1
		WmEntityRelation r2 = WmEntityRelation.makeRelation(to, from, false);
		if (getEntityRelation(r2) == null)
			addEntityRelation(r2);
	}
	
	/**
	 * Mock a calc field.
	 * @param entityName
	 * @param fieldName
	 * @param calc
	 */
	public void mockField(String entityName, String fieldName, String calc)
	{
		// A name the entity already knows is left alone; otherwise a record is appended, and a
		// second record for the same pair is never reached because lookupCalcSource returns the
		// first match.
		boolean found = false;
		// Exceptions are swallowed, so this call never fails and may record nothing.
		try
		{
			WmEntity entity = findEntity(entityName);
			if (entity != null)
				found = (entity.findField(fieldName) != null);
			if (! found)
			{
				MockField field = new MockField(findEntity(entityName), fieldName, calc);
				_calcs.add(field);
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Mock list of entities. The entity-relations will follow 
	 * the order of the entities.
	 * @param entities
	 */
	public void mockEntities(String[] entities)
	{
		WmEntity last = null;
		for (int i = 0; i < entities.length; ++i)
		{
			// A name already present keeps its entity and id; only unseen names consume a new id.
			WmEntity cur = findEntityUnchecked(entities[i]);
			if (cur == null)
			{
				cur = new WmEntity(entities[i], ++_entityCount);
				addEntity(cur);				
			}
			// The current entity is passed as from, so for {"A","B"} B to A becomes the 1:n
			// relation and A to B the n:1 one.
			if (last != null)
				mockRelation(cur, last);
			last = cur;			
		}
	}

	/**
	 * Derives physical names from logical ones: entity "Order" with field "qty" maps to table
	 * TAB_ORDER and column COL_QTY, and the field always aggregates by sum.
	 */
	private WmField generateField(WmEntity entity, String fieldName)
	{
		String tableName = "TAB_"+entity.entityName().toUpperCase();
		String columnName = "COL_"+fieldName.toUpperCase();
		WmTable table = findTable(tableName);
		// A table is created once per name and reused by later fields of the same entity.
		if (table == null)
		{
			table = new WmTable(tableName, true, 7);
			addTable(table);
		}
		return new WmStoredField(fieldName, entity, AggregationType.sum, table, columnName);
	}
	
	/**
	 * Entities match by identity, so a record only matches the very WmEntity object that
	 * findEntity gave mockField.
	 */
	private String lookupCalcSource(WmEntity entity, String fieldName)
	{
		Iterator it = _calcs.iterator();
		while (it.hasNext())
		{
			MockField f = (MockField)it.next();
			if (f.entity == entity && f.fieldName.equals(fieldName))
				return f.fieldCalc;
		}
		return null;
	}
	/**
	 * Chooses the field kind: a recorded calc source yields a user-defined calc field parsed from
	 * that source, anything else a stored column field, so this method never returns null.
	 */
	public WmField getFieldFromDB(WmEntity entity,
			String fieldName) throws SQLException, WmDictionaryException
	{
		WmField result = null;
		String calcSource = lookupCalcSource(entity, fieldName);
		if (calcSource == null)
			result = generateField(entity, fieldName);
		else
			result = new WmUDCField(fieldName, entity, calcSource, AggregationType.sum);
		return result;
	}
	public WmExpNode makeFunction(String functionName, Vector argList, boolean inUDC)
	{
		return _functionTable.makeFunction(functionName, argList, inUDC);
	}
	/**
	 * Always true, so callers never see user calcs as stale.
	 */
	public boolean userCalcsAreFresh() throws WmDictionaryException
	{
		return true;
	}
	public void setConnection(Connection pPooledConnection)
	{
		
	}
	public void clearConnection()
	{
		
	}
	/**
	 * No connection exists; setConnection and clearConnection ignore their calls.
	 */
	public Connection getConnection()
	{
	  return null;
	}
	
	/**
	 * The KPI lookups here all answer that no such field exists by returning null.
	 */
	public WmCalcField findKPIField(WmEntity entity, String fieldName) throws WmDictionaryException
	{
		return null;
	}
	
	public WmCalcField findKPIGroupField(WmEntity entity, String fieldName) throws WmDictionaryException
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

	@Override
	public WmCalcField findKPIGroupFieldForVerifyReportField(WmEntity entity, String fieldName) throws WmDictionaryException { return null; }

	@Override
	public void findCalendarKPIField(WmEntity entity, String fieldName,
			List tableNodesList, boolean groupKpi) throws WmDictionaryException {
	}

	@Override
	public WmCalcField findKPIGroupFieldUnchecked(WmEntity entity, String fieldName)
			throws WmDictionaryException {
		return null;
	}

	@Override
	public int[] getVendorFilter(WmEntity entity) {
		return null;
	}

	@Override
	public WmVendorIdField getVendorIdField(WmEntity entity) {
		return null;
	}

	/**
	 * The alias is simply the entity's own name.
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

	@Override
	public EntityConnection isEntityAbove(WmEntity parent, WmEntity child)
			throws WmDictionaryException {
		return null;
	}
	@Override
	public String getEntityIdentifier(String entityName) throws WmDictionaryException{
		return null;
	}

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
