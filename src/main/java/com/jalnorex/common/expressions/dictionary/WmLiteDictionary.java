/*
 * Builds a lightweight metadata dictionary from database tables. Entities, their keys and the
 * relations between entities are loaded eagerly in the constructor. Fields are fetched lazily on
 * first lookup and then registered on their entity. Each loader prepares its statement only when
 * the field holding it is null, and always hands it to WmSqlUtil.closeStatement and nulls the
 * field in a finally block, so no statement outlives a single call. Function lookups go to a
 * WmProspectFunctionTable that shares the connection. Most KPI, block and hierarchy methods of the
 * interface return null, zero or a fixed value, or throw "Method not supported".
 */
package com.jalnorex.common.expressions.dictionary;

import com.jalnorex.common.expressions.AggregationType;
import com.jalnorex.common.expressions.EntityConnection;
import com.jalnorex.common.expressions.WmCalcField;
import com.jalnorex.common.expressions.WmDictionaryException;
import com.jalnorex.common.expressions.WmEntity;
import com.jalnorex.common.expressions.WmEntityRelation;
import com.jalnorex.common.expressions.WmExpDictionary;
import com.jalnorex.common.expressions.WmExpFunctionNode;
import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmField;
import com.jalnorex.common.expressions.WmStoredField;
import com.jalnorex.common.expressions.WmTable;
import com.jalnorex.common.expressions.WmVendorIdField;
import com.jalnorex.common.expressions.exception.WmEntityNotFoundException;
import com.jalnorex.common.expressions.exception.WmFieldNotFoundException;
import com.jalnorex.common.expressions.exception.WmInvalidDictionaryException;
import com.jalnorex.common.expressions.kpi.KPIContext;
import com.jalnorex.common.expressions.kpi.ReportDefinitionContext;
import com.jalnorex.common.util.WmSqlUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class WmLiteDictionary implements WmExpDictionary
{
   /**
    * Entities keyed by exact, case-sensitive entity name. The constructor fills this map, and it
    * is not reloaded afterwards.
    */
   HashMap _entities = new HashMap();
   /**
    * Maps each calculated field built by getFieldFromDB to the node returned by processCalc for
    * its source.
    */
   HashMap _calculations = new HashMap();
   /**
    * Tables keyed by table name. An entry is created the first time a stored field references that
    * table and is then shared by later fields.
    */
   HashMap _tables = new HashMap();
   /**
    * Each WmEntityRelation is stored as both key and value. Lookups build a fresh
    * WmEntityRelation(entity, name) as the probe, so a match depends on how WmEntityRelation
    * compares instances.
    */
   HashMap _entityRelations = new HashMap();
   WmProspectFunctionTable _functionTable;
   Connection  _connection = null;
   /**
    * These statements are non-null only while a loader is running, or if it failed before reaching
    * its finally block.
    */
   PreparedStatement _entitySelect = null;
   PreparedStatement _fieldSelect = null;
   PreparedStatement _entityRelationSelect = null;
   PreparedStatement _entityRelationKeysSelect = null;
   PreparedStatement _entityKeySelect = null;

   /**
    * The load order matters because key and relation rows resolve entity names through findEntity,
    * so entities must already be in _entities. An SQLException releases the statements and is
    * wrapped as WmInvalidDictionaryException. A WmDictionaryException thrown by findEntity
    * propagates without that cleanup.
    */
   public WmLiteDictionary( Connection pPooledConnection ) throws WmDictionaryException
   {
      _connection = pPooledConnection;
      _functionTable = new WmProspectFunctionTable( pPooledConnection );
      try
      {
         getEntitiesFromDB();
		   getEntityKeysFromDB();
         getRelationsFromDB();
      }
      catch (SQLException ex ) {
         clearConnection();
         throw new WmInvalidDictionaryException( ex );
      }
   }

   /**
    * The statement fields need no reset here, because every loader nulls its statement after use
    * and the next call prepares again on this connection.
    */
   public void setConnection( Connection pPooledConnection )
   {
       _connection = pPooledConnection;
       _functionTable.setConnection( pPooledConnection );
   }

   /**
    * After this, a lookup of a field not yet registered on its entity calls prepareStatement on a
    * null connection, so call setConnection before such lookups.
    */
   public void clearConnection()
   {
      _connection = null;
      WmSqlUtil.closeStatement( _entitySelect );
      WmSqlUtil.closeStatement( _fieldSelect );
      WmSqlUtil.closeStatement( _entityRelationSelect );
      WmSqlUtil.closeStatement( _entityRelationKeysSelect );
	  WmSqlUtil.closeStatement( _entityKeySelect );
      _functionTable.clearConnection();
      _entitySelect = null;
      _fieldSelect = null;
      _entityRelationSelect = null;
      _entityRelationKeysSelect = null;
	  _entityKeySelect = null;
   }

   public String dictionaryName()
   {
      return "Lite";
   }

   /**
    * An unknown entity name throws WmEntityNotFoundException before any field lookup happens.
    */
   public WmField findField( String entityName, String fieldName ) throws WmDictionaryException
   {
      WmEntity entity = findEntity( entityName );
      return findField(  entity, fieldName );
   }

   /**
    * Checks the fields already registered on the entity first, and queries only on a miss. An
    * SQLException is treated like a missing row, so both cases end in WmFieldNotFoundException.
    */
   public WmField findField( WmEntity entity, String fieldName ) throws WmDictionaryException
   {
      WmField result = entity.findField( fieldName );

      try
      {
         if (result == null)
         {
            result = getFieldFromDB( entity, fieldName );
         }
      }
      catch( SQLException ex )
      {
    	  result = null;
      }

      if (result == null)
         throw new WmFieldNotFoundException( entity, fieldName );

      return result;
   }

   /**
    * Delegates to the checked findField(WmEntity, String), so an unknown entity or field still
    * throws here, unlike the WmEntity overload below.
    */
   public WmField findFieldUnchecked(String entityName, String fieldName) throws
      WmDictionaryException {
      WmEntity entity = findEntity( entityName );
      return findField(  entity, fieldName );
   }

   /**
    * Same lookup as findField, but returns null when neither the entity nor the database has the
    * field or when the query fails.
    */
   public WmField findFieldUnchecked(WmEntity entity, String fieldName) throws
      WmDictionaryException {
      WmField result = entity.findField( fieldName );

      try
      {
         if (result == null)
         {
            result = getFieldFromDB( entity, fieldName );
         }
      }
      catch( SQLException ex )
      {
    	  result = null;
      }

      return result;
   }

   public WmEntity findEntity( String entityName ) throws WmDictionaryException
   {
      WmEntity entity = findEntityUnchecked( entityName );
      if ( entity == null )
         throw new WmEntityNotFoundException( entityName );

      return entity;
   }

   /**
    * Returns null for unknown names. lookupEntity below performs the same map read.
    */
   public WmEntity findEntityUnchecked(String entityName)
   {
      return (WmEntity)_entities.get( entityName );

   }

   public WmEntity lookupEntity(String entityName)
   { 
      return (WmEntity)_entities.get( entityName );
   }

   /**
    * Uses only the first row returned. The calc and column joins are Oracle-style (+) outer joins,
    * so one field row can carry calculation data, column data or both. Whether calc_id is null
    * decides which kind of field is built. The new field is added to the entity so the next
    * findField finds it without querying.
    */
   public WmField getFieldFromDB( WmEntity e, String fieldName ) throws SQLException, WmDictionaryException
   {
      WmField result = null;

      if (_fieldSelect == null) {
         String sql = "SELECT c.calc_id, c.calc_source, tc.column_name, t.table_name, t.is_time_series,"
            + "        f.time_aggregator, f.entity_aggregator, t.frequency_id "
            + "  FROM wm_entity e, wm_field f, wm_calc c, wm_table_column tc, wm_table t "
            + " WHERE e.entity_name = ? "
            + "   AND f.field_name = ? "
            + "   AND f.entity_id = e.entity_id "
            + "   AND f.calc_id = c.calc_id (+) "
            + "   AND f.column_id = tc.column_id (+) "
            + "   AND tc.table_id = t.table_id";


         _fieldSelect = _connection.prepareStatement( sql );
      }

      _fieldSelect.setString( 1, e.entityName() );
      _fieldSelect.setString( 2, fieldName );

      ResultSet rs = null;
      try
      {
         rs = _fieldSelect.executeQuery();
         if (rs.next())
         {
            int index = 1;
            // calc id is only read to check for NULL
            rs.getInt( index++ );
            // A NULL calc_id means the field is stored in a table column rather than calculated.
            boolean isCalc = !rs.wasNull();
            String calcSource = rs.getString( index++ );
            String columnName = rs.getString( index++ );
            String tableName = rs.getString( index++ );
            // Only the exact value "Y" marks a time-series table. NULL or any other value yields
            // false.
            boolean timeSeries = "Y".equals( rs.getString( index++ ) );
            // time_aggregator is read only to advance the column index. Its value is not used.
            rs.getString( index++ );
            String entityAggregator = rs.getString( index++ );
            // JDBC getInt returns 0 for a NULL frequency_id.
            int frequencyId = rs.getInt( index++ );

            AggregationType ag = AggregationType.make( entityAggregator );

            if (isCalc)
            {
               // processCalc returns null for every source, so the calculated field gets a null
               // expression and a null value in _calculations.
               WmExpNode calcNode = processCalc( e, calcSource );
               WmCalcField calc = new WmCalcField( fieldName, e, calcSource, ag, 0 );
               calc.setExpression( calcNode );
               result = calc;
               _calculations.put( result, calcNode );
            }
            else
            {
               WmTable table = findTable( tableName );
               // The first field that names a table fixes its time-series flag and frequency.
               // Later fields on the same table reuse that object unchanged.
               if (table == null)
               {
                  table = new WmTable( tableName, timeSeries, frequencyId );
                  _tables.put( tableName, table );
               }
               result = new WmStoredField( fieldName, e, ag, table, columnName );
            }
            e.addField( result );
         }
      }
      finally
      {
         if (rs != null)
            rs.close();
         // The statement is released after each call, so every database field lookup prepares it
         // again.
         WmSqlUtil.closeStatement( _fieldSelect );
         _fieldSelect = null;
      }

      // Stays null when no row matches, which findField turns into WmFieldNotFoundException.
      return result;
   }


   /**
    * Reads every wm_entity row without a filter. If two rows share a name, the later row replaces
    * the earlier one in _entities.
    */
   public void getEntitiesFromDB() throws SQLException, WmDictionaryException
   {
      WmEntity result = null;

      if (_entitySelect == null) {
		  String sql = "SELECT entity_id, entity_name, entity_table_name, entity_view_name "
            + "FROM wm_entity ";

         _entitySelect = _connection.prepareStatement( sql );
      }
      ResultSet rs = null;
      try
      {
         rs = _entitySelect.executeQuery();
         while (rs.next())
         {
            int entityId = rs.getInt( 1 );
            String entityName = rs.getString( 2 );

			String entTable = rs.getString( 3 );
			String entView = rs.getString( 4 );

            // The empty string and two nulls are passed unchanged for the remaining constructor
            // arguments.
            result = new WmEntity( entityName, entityId , entTable, entView, "",null, null );
            _entities.put( entityName, result );
         }
      }
      finally
      {
         if (rs != null)
            rs.close();
         WmSqlUtil.closeStatement( _entitySelect );
         _entitySelect = null;
      }
   }

   /**
    * A relation is identified by its source entity and relation name. When rows repeat that pair,
    * only the first is registered and gets keys loaded. Cardinality is read only to advance the
    * index.
    */
   public void getRelationsFromDB() throws SQLException, WmDictionaryException
   {
      if (_entityRelationSelect == null) {
         String sql = 
             "SELECT er.relation_id, er.relation_name, "
           + "       ef.entity_name, e.entity_name, er.cardinality, er.is_parent "
           + "  FROM wm_entity ef, wm_entity_relation er, wm_entity e "
           + " WHERE er.from_entity_id = ef.entity_id "
           + "   AND e.entity_id = er.to_entity_id";
           
         _entityRelationSelect = _connection.prepareStatement( sql );
      }

      ResultSet relations = null;
      try
      {
         relations = _entityRelationSelect.executeQuery();
         while (relations.next())
         {
            int index = 1;
            int relationId = relations.getInt(index++);
            String relationName = relations.getString(index++);
            String fromName = relations.getString(index++);
            String toName = relations.getString(index++);
            relations.getInt(index++);
            String parent = relations.getString(index++);

            WmEntity e = findEntity( fromName );
            WmEntityRelation key = new  WmEntityRelation( e, relationName );
            WmEntityRelation er = (WmEntityRelation)_entityRelations.get( key );
            if ( er == null )
            {
               WmEntity toEntity = findEntity( toName );
               // Only the exact value "Y" in is_parent marks the relation as a parent relation.
               key.setDetails( toEntity, parent.equals("Y"));
               _entityRelations.put( key, key );
               e.addRelation(key);
               // Runs while the relations result set is still open, using a separate statement. It
               // is re-prepared for each new relation because that method releases it each time.
               getRelationKeysFromDB( key, relationId );
            }
         }
      }
      finally
      {
         if (relations != null)
            relations.close();
         WmSqlUtil.closeStatement( _entityRelationSelect );
         _entityRelationSelect = null;
      }
   }

   /**
    * Appends key names to the relation in whatever order the database returns them, since the
    * query has no ORDER BY. A relation with no key rows gets no keys.
    */
   public void getRelationKeysFromDB(WmEntityRelation er, int relationId) throws SQLException
   {
      if (_entityRelationKeysSelect == null) {
         String sql = 
             "SELECT k.key_name "
           + "  FROM wm_entity_relation_keys rks, wm_key k "
           + " WHERE rks.relation_id = ? "
           + "   AND k.key_id = rks.key_id";
         _entityRelationKeysSelect = _connection.prepareStatement( sql );
      }

      ResultSet keys = null;
      try
      {
         _entityRelationKeysSelect.setInt( 1, relationId );
         keys = _entityRelationKeysSelect.executeQuery();
         while (keys.next())
         {
            int index = 1;
            String keyName = keys.getString( index++ );
            er.addKey( keyName );
         }
      }
      finally
      {
         if (keys != null)
            keys.close();
         WmSqlUtil.closeStatement( _entityRelationKeysSelect );
         _entityRelationKeysSelect = null;
      }
   }

    	  /**
    	   * The ORDER BY on entity id and ordinal adds each entity's keys in ordinal order. The
    	   * join restricts rows to entities present in wm_entity, and findEntity throws if such a
    	   * name is missing from _entities.
    	   */
    	  public void getEntityKeysFromDB() throws SQLException, WmDictionaryException
          {
			  if (_entityKeySelect == null) {
				  String sql =
					  "SELECT e.entity_name, k.key_name "
					  + "  FROM wm_entity e, wm_entity_key ek, wm_key k "
					  + " WHERE e.entity_id = ek.entity_id "
					  + "   AND k.key_id = ek.key_id ORDER BY ek.entity_id, ek.ordinal";
				  _entityKeySelect = _connection.prepareStatement( sql );
			  }
			  ResultSet keys = null;
			  try
			  {
				  keys = _entityKeySelect.executeQuery();
				  WmEntity e = null;
				  while (keys.next())
				  {
					  int index = 1;
					  String entityName = keys.getString(index++);
					  String keyName = keys.getString( index++ );
					  e = findEntity( entityName );
					  e.addKey( keyName );
				  }
			  }
			  finally
			  {
				  if (keys != null)
					  keys.close();
				  WmSqlUtil.closeStatement( _entityKeySelect );
				  _entityKeySelect = null;
			  }
		  }


   public WmExpNode processCalc( WmEntity e, String calcSource )
   {
      // calculations are not parsed by this dictionary
      return null;
   }

   /**
    * Returns null until getFieldFromDB has created the table for a stored field.
    */
   public WmTable findTable(String tableName)
   {
      return (WmTable)_tables.get( tableName );
   }

   /**
    * Function signatures are read and kept by the function table, which WmBaseDbDictionary
    * uses as well.
    */
   public WmExpNode makeFunction(String functionName, Vector argList, boolean inUDC) {
      return _functionTable.makeFunction( functionName, argList, inUDC );
   }

   /**
    * Delegates directly to the shared function table. SQL errors from it propagate to the caller.
    */
   public WmExpFunctionNode getFunctionFromDB(String functionName) throws SQLException, WmDictionaryException
   {
      return _functionTable.getFunctionFromDB( functionName );
   }

   /**
    * Returns null when the entity has no relation of that name, rather than throwing.
    */
   public WmEntity findRelatedEntity(WmEntity from, String relationName) throws
      WmDictionaryException {
      WmEntity result = null;
      WmEntityRelation key = new  WmEntityRelation( from, relationName );
      WmEntityRelation er = (WmEntityRelation)_entityRelations.get( key );
      if ( er != null ) {
         result = er.toEntity();
      }
      return result;
   }

    /**
     * Every id throws, and the id text is passed where an entity name is expected.
     */
    public WmEntity entityFromId(int id) throws WmDictionaryException {
        throw new WmEntityNotFoundException( Integer.toString( id ) );
    }

    /**
     * Calculations are not cached here, so they are always reported as fresh.
     */
    public boolean userCalcsAreFresh() throws WmDictionaryException {
        return true;
    }

    /**
     * No timing or cache statistics are kept. The four statistics methods return zero.
     */
    public double averageFieldAccessTime() {
        return 0.0;
    }

    public double averageFieldDBAccessTime() {
        return 0.0;
    }

    public double fieldCacheHitRatio() {
        return 0.0;
    }

    public long fieldCacheSize() {
        return 0L;
    }

   /**
    * None of the KPI field lookups is supported in this dictionary, and each one returns null.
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

  /**
   * Does nothing, so the caller's tableNodesList is left unchanged.
   */
  public void findCalendarKPIField(WmEntity entity, String fieldName, List tableNodesList, boolean groupKpi) throws
      WmDictionaryException {

  }

   public WmCalcField findKPIGroupField(WmEntity entity, String fieldName) throws WmDictionaryException
   {
     return null;
   }

  public WmCalcField findKPIFieldUnchecked(WmEntity entity, String fieldName) throws WmDictionaryException {
     return null;
  }
  public WmCalcField findKPIGroupFieldUnchecked(WmEntity entity, String fieldName) throws WmDictionaryException {
     return null;
  }

  public WmCalcField findKPIGroupFieldForVerifyReportField(WmEntity entity, String fieldName) throws WmDictionaryException {
    return null;
 }

    /**
     * Returns 0 for every vendor name. The vendor filter and vendor id field methods below return
     * null.
     */
    public int findVendorId(String vendor) throws WmDictionaryException {
        return 0;
    }

    public int[] getVendorFilter(WmEntity entity) {
        return null;
    }

    public WmVendorIdField getVendorIdField(WmEntity entity) {
        return null;
    }

    public String getEntityAlias(WmEntity entity)
    {
       //for 'Lite' the entity name we were passed is returned unchanged
       return entity.entityName();
    }

    /**
     * No bridge or hierarchy information is kept, so callers receive null or false.
     */
    public EntityConnection[] buildBridge(WmEntity from, WmEntity to) throws WmDictionaryException
    {
       return null;
    }

    public boolean getHierarchyMode() {
       return false;
    }

    public EntityConnection isEntityAbove(WmEntity parent, WmEntity child) throws WmDictionaryException {
       return null;
    }
    
       /**
        * The block, interval and availability methods all throw WmDictionaryException, whatever
        * their arguments.
        */
       public String getBlockName(String tableName) throws WmDictionaryException {
	   throw new WmDictionaryException("Method not supported");
    }

    public int getBlockIdFromFieldName(String fieldName) throws WmDictionaryException {
	   throw new WmDictionaryException("Method not supported");
    }

    public int getBlockIdFromBlockName(String blockName) throws WmDictionaryException {
	   throw new WmDictionaryException("Method not supported");
    }

    public int getTableInterval(String tableName, Date startDate, Date endDate)
           throws WmDictionaryException {
	   throw new WmDictionaryException("Method not supported");
    }

    public int getFrequencyId(int interval) throws WmDictionaryException {
	   throw new WmDictionaryException("Method not supported");
    }

    public List getTableNamesFromBlock(String blockName) throws WmDictionaryException {
	   throw new WmDictionaryException("Method not supported");
    }

    public int getBlockInterval(String blockName, Date startDate, Date endDate)
           throws WmDictionaryException {
	   throw new WmDictionaryException("Method not supported");
    }

    public boolean hasDataAvailability(WmEntity entity, String fieldName,boolean groupType) throws WmDictionaryException {
	   throw new WmDictionaryException("Method not supported");
    }

    public int getBlockInterval(int blockId, Date startDate, Date endDate)
          throws WmDictionaryException {
	   throw new WmDictionaryException("Method not supported");
    }
    
        public Connection getConnection(){
            return null;
    }
    
        /**
         * The context setters discard their argument, and the matching getters always return null.
         */
        public void setKPIContext(KPIContext kpiCtx){
        }
    
        public KPIContext  getKPIContext(){
            return null;
        }
    
        public void setReportDefinitionContext(ReportDefinitionContext reportContext){
        }

        public ReportDefinitionContext getReportDefinitionContext(){
            return null;
        }
	/**
	 * Entity identifiers and KPI contexts are not supported. Both methods throw
	 * WmDictionaryException.
	 */
	public String getEntityIdentifier(String entityName) throws WmDictionaryException{
		throw new WmDictionaryException("Method not supported");
	}
	public KPIContext  getKPIContext(WmEntity entity, String fieldName ,boolean groupType) throws SQLException,WmDictionaryException {
		throw new WmDictionaryException("Method not supported");
	}
    /**
     * The aggregation-type overloads also return null without using aggregationType.
     */
    public WmCalcField findKPIField(WmEntity entity, String fieldName, String aggregationType)
            throws WmDictionaryException {
        return null;
    }

    public WmCalcField findKPIGroupField(WmEntity entity, String fieldName, String aggregationType)
            throws WmDictionaryException {
        return null;
    }
	
	/**
	 * Field names have no aliases here, so the input is returned as is.
	 */
	public String getFieldnameAlias(String fieldname) {
        return fieldname;
    } 
}
